/*
 * Base for the game's Robolectric tests. Each test starts with sound on, level 1 and a fresh
 * GameActivity from Play.start, on a 360x640dp xhdpi screen. Helpers open a level through the
 * level select, run frames until the title clears, tap in the screen's own units, and read or
 * write private fields by reflection.
 */
package com.jalvivex.android.zuma;

import com.jalvivex.android.base.BaseScreen;
import com.jalvivex.android.base.Game;
import com.jalvivex.android.base.Prefs;
import com.jalvivex.android.base.Sound;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

/** Starts GameActivity as Play does, and reads the game's private state. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class GameHarness {

	ActivityController<GameActivity> controller;
	GameActivity activity;

	@Before
	public void startGame() {
		// These statics outlive a single test, so each test resets them.
		Sound.enabled = true;
		GameScreen.levelNumber = 1;
		controller = Play.start();
		activity = controller.get();
	}

	BaseScreen screen() {
		// getDeclaredField only sees fields of the exact class given, so the screen field is
		// looked up on Game.
		return (BaseScreen) get(activity, Game.class, "screen");
	}

	/** Opens a level through the level select, with levels up to it unlocked. */
	GameScreen openLevel(int level) {
		Prefs.putInt("lv", level);
		activity.showScreen(3);
		screen().onItemClick(level);
		return (GameScreen) screen();
	}

	/** Runs frames until play has begun and the opening rush is over. */
	GameScreen play(int level) {
		GameScreen game = openLevel(level);
		// Gives up after 400 frames (16 seconds at 40 ms) and returns the screen as it is.
		for (int i = 0; i < 400 && get(game, "title") != null; i++)
			Play.frames(1);
		return game;
	}

	/** Taps a point given in the screen's own units. */
	void tapAt(BaseScreen screen, float x, float y) {
		float scaleX = (float) get(screen, BaseScreen.class, "scaleX");
		float scaleY = (float) get(screen, BaseScreen.class, "scaleY");
		// The scale turns game units into window pixels, and rounding picks the nearest pixel.
		Play.tap(activity, Math.round(x * scaleX), Math.round(y * scaleY));
	}

	static Object get(Object target, String name) {
		return get(target, target.getClass(), name);
	}

	static Object get(Object target, Class<?> type, String name) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A null target reads a static field, as MenuTest does for Sound's music.
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			// A misspelt field name fails the test instead of forcing checked exceptions onto
			// every caller.
			throw new AssertionError(e);
		}
	}

	static void set(Object target, String name, Object value) {
		set(target, target.getClass(), name, value);
	}

	static void set(Object target, Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			field.set(target, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

}
