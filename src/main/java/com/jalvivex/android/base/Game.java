/*
 * Runs the frame loop and passes input to the current screen. onCreate prepares Utils, Prefs and
 * Sound before the view exists, so a subclass can call showScreen after super.onCreate and its
 * screens can use them. The frame Runnable reposts itself every 40 ms while resumed; onResume
 * removes any pending post first so only one loop runs, and onPause stops it. Frames, drawing and
 * touches all run on the main thread, so they never overlap.
 */
package com.jalvivex.android.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.brironor.wei.zuman.R;

/**
 * The activity that hosts the screens. A Handler on the main looper runs about 25 frames a
 * second: the current screen's update(), then a redraw.
 */
public abstract class Game extends Activity {

	private static final int FRAME_MS = 40;

	private BaseScreen screen;
	private View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (screen != null)
				screen.update();
			// Redraws even with no screen; onDraw then returns at once.
			view.invalidate();
			handler.postDelayed(this, FRAME_MS);
		}
	};

	/** Makes the screen for an id. */
	protected abstract BaseScreen createScreen(int id);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.init(this);
		Prefs.init(this);
		Sound.init(this);
		setContentView(R.layout.main);
		view = new GameView(this);
		((ViewGroup) findViewById(R.id.mainLayout)).addView(view);
	}

	public void showScreen(int id) {
		// The new screen becomes current before its onCreate runs, and the previous one gets no
		// further calls from here.
		screen = createScreen(id);
		screen.onCreate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.removeCallbacks(frame);
		handler.postDelayed(frame, FRAME_MS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(frame);
		if (screen != null)
			screen.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (screen != null)
				screen.onBack();
			// Back is always consumed here; the screen decides what it does.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private final class GameView extends View {

		GameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (screen == null)
				return;
			BaseScreen current = screen;
			canvas.save();
			current.draw(canvas);
			for (int i = 0; i < current.buttons.size(); i++) {
				MenuButton button = current.buttons.get(i);
				if (button.isVisible())
					button.draw(canvas);
			}
			// Restores the matrix the screen left, which the buttons were drawn under.
			canvas.restore();
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (screen == null)
				return true;
			BaseScreen current = screen;
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (current.scaled) {
				// A scaled screen gets touches in its own units: 480 with scaleX 1.5 becomes 320.
				x = (int) (event.getX() / current.scaleX);
				y = (int) (event.getY() / current.scaleY);
			}
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				current.onTouchDown(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				current.onTouchMove(x, y);
				break;
			case MotionEvent.ACTION_UP:
				current.onTouchUp(x, y);
				break;
			}
			// Claims every event so the view keeps getting the rest of the gesture; actions other
			// than down, move and up are dropped.
			return true;
		}

	}

}
