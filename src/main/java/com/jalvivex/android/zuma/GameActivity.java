/*
 * Starts on screen 1 and makes screens by id: 2 is the game, 3 the level select, and any other id
 * the main menu.
 */
package com.jalvivex.android.zuma;

import android.os.Bundle;

import com.jalvivex.android.base.BaseScreen;
import com.jalvivex.android.base.Game;

/**
 * The launcher activity: it opens on the main menu and makes the screens by id.
 */
public final class GameActivity extends Game {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after Game.onCreate has set up the view and helpers.
		showScreen(1);
	}

	@Override
	protected BaseScreen createScreen(int id) {
		switch (id) {
		case 2:
			return new GameScreen(this);
		case 3:
			return new LevelSelectScreen(this);
		default:
			return new MainMenuScreen(this);
		}
	}

}
