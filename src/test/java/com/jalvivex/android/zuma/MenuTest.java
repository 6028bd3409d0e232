/*
 * Drives the main menu and level select with raw taps in window pixels of the 720x1280 screen. It
 * checks which screen shows, whether music plays, and which level buttons are visible on each
 * page.
 */
package com.jalvivex.android.zuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.jalvivex.android.base.BaseScreen;
import com.jalvivex.android.base.MenuButton;
import com.jalvivex.android.base.Prefs;
import com.jalvivex.android.base.Sound;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MenuTest extends GameHarness {

	private boolean musicPlaying() {
		// music is a static field on Sound, so it is read with a null target.
		MediaPlayer music = (MediaPlayer) get(null, Sound.class, "music");
		return music != null && music.isPlaying();
	}

	private List<MenuButton> visibleLevels() {
		// Copies the list so removeIf leaves the screen's own buttons alone; dropping ids above 60
		// leaves the 30 level buttons of a page.
		List<MenuButton> buttons = new ArrayList<MenuButton>(
				(List<MenuButton>) get(screen(), BaseScreen.class, "buttons"));
		buttons.removeIf(b -> !b.isVisible() || b.getId() > 60);
		return buttons;
	}

	@Test
	public void startsOnTheMainMenuWithMusic() {
		Play.frames(3);
		assertTrue(screen() instanceof MainMenuScreen);
		assertTrue(musicPlaying());
	}

	@Test
	public void mainMenuOpensLevelSelectAndTogglesSound() {
		// The same spot turns sound off and back on, and the music stops and restarts with it.
		Play.tap(activity, 50, 1230);
		assertFalse(Sound.enabled);
		assertFalse(musicPlaying());
		Play.tap(activity, 50, 1230);
		assertTrue(Sound.enabled);
		assertTrue(musicPlaying());

		Play.tap(activity, 600, 400); // no hit area there
		assertTrue(screen() instanceof MainMenuScreen);
		Play.tap(activity, 300, 1000);
		assertTrue(screen() instanceof LevelSelectScreen);
	}

	@Test
	public void levelSelectPagesLocksAndBack() {
		Play.tap(activity, 300, 1000);
		List<MenuButton> page = visibleLevels();
		assertEquals(30, page.size());
		assertEquals(1, page.get(0).getId());

		Play.tap(activity, 450, 1220); // NEXT
		assertEquals(31, visibleLevels().get(0).getId());
		// With 60 levels at 30 a page, page two is the last, so NEXT leaves it in place.
		Play.tap(activity, 450, 1220); // stays on the last page
		assertEquals(31, visibleLevels().get(0).getId());
		Play.tap(activity, 270, 1220); // PREV
		assertEquals(1, visibleLevels().get(0).getId());

		Play.tap(activity, 410, 300); // level 4 is locked
		assertTrue(screen() instanceof LevelSelectScreen);
		// Back from the level select returns to the main menu, as BACK does below.
		Play.back(activity);
		assertTrue(screen() instanceof MainMenuScreen);

		Play.tap(activity, 300, 1000);
		Play.tap(activity, 40, 1230); // BACK
		assertTrue(screen() instanceof MainMenuScreen);

		Play.tap(activity, 300, 1000);
		Play.tap(activity, 300, 300); // level 3
		assertTrue(screen() instanceof GameScreen);
		assertEquals(3, GameScreen.levelNumber);
	}

	@Test
	public void unlockedLevelsComeFromPrefs() {
		Prefs.putInt("lv", 40);
		Play.tap(activity, 300, 1000);
		// past 30 unlocked levels the second page opens first
		assertEquals(31, visibleLevels().get(0).getId());
		// 41 is past the 40 unlocked levels, so the click is ignored and the level select stays.
		screen().onItemClick(41);
		assertTrue(screen() instanceof LevelSelectScreen);
		screen().onItemClick(40);
		assertEquals(40, GameScreen.levelNumber);
		// A shooter field shows that the screen is now a GameScreen.
		assertNotNull(get(screen(), "shooter"));
	}

}
