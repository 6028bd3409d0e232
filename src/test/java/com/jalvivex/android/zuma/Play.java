/*
 * Stands in for the device under Robolectric. start builds GameActivity with media stubbed, frames
 * steps the main looper 40 ms at a time, and touch, tap, back and shot inject input or render the
 * window. The play test splits the -Dplay script on ';' and runs each step in order, printing it
 * when done. GameHarness and the other tests reuse the same helpers.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric stands in for the device. It does the device's part (media, a 720x1280
 * screen, touches, the back key, pausing) and runs the steps of -Dplay on GameActivity, e.g.
 * "wait 40; shot menu.png; tap 300 1000; wait 10; shot levels.png".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Play {

	static ActivityController<GameActivity> start() {
		// Robolectric's log goes to standard output, so app logging shows with the run.
		ShadowLog.stream = System.out;
		// Every media source gets an empty MediaInfo, so the shadow MediaPlayer accepts whatever
		// file the game plays.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		return Robolectric.buildActivity(GameActivity.class).setup();
	}

	/** Runs n frames of the main looper. */
	static void frames(int n) {
		for (int i = 0; i < n; i++)
			ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
	}

	static void touch(GameActivity activity, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.dispatchTouchEvent(event);
		// Returned to the pool after dispatch, and not used again.
		event.recycle();
	}

	static void tap(GameActivity activity, int x, int y) {
		touch(activity, MotionEvent.ACTION_DOWN, x, y);
		touch(activity, MotionEvent.ACTION_UP, x, y);
	}

	static void back(GameActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Draws the window as the screen shows it. */
	static Bitmap shot(GameActivity activity) {
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Test
	public void play() throws Exception {
		ActivityController<GameActivity> controller = start();
		GameActivity activity = controller.get();
		for (String step : System.getProperty("play", "wait 40; shot menu.png").split(";")) {
			String[] word = step.trim().split("\\s+");
			// Only steps of three or more words carry coordinates. wait and shot read word[1]
			// instead, and back or pause leave x and y at 0.
			int x = word.length > 2 ? Integer.parseInt(word[1]) : 0;
			int y = word.length > 2 ? Integer.parseInt(word[2]) : 0;
			switch (word[0]) {
			case "wait":
				frames(Integer.parseInt(word[1]));
				break;
			case "down":
				touch(activity, MotionEvent.ACTION_DOWN, x, y);
				break;
			case "move":
				touch(activity, MotionEvent.ACTION_MOVE, x, y);
				break;
			case "up":
				touch(activity, MotionEvent.ACTION_UP, x, y);
				break;
			case "tap":
				tap(activity, x, y);
				break;
			case "back":
				back(activity);
				break;
			case "pause":
				// Pause and resume back to back, so the game goes through the pause path and comes
				// back.
				controller.pause().resume();
				break;
			case "shot":
				// The file path is relative to the working directory, and the stream closes even
				// if compress throws.
				try (FileOutputStream out = new FileOutputStream(word[1])) {
					shot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				break;
			default:
				// A misspelt step aborts the run rather than being skipped.
				throw new IllegalArgumentException("unknown step: " + step);
			}
			System.out.println("done: " + step.trim());
		}
	}

}
