/*
 * Base for the screens a Game shows. Game calls onCreate once the screen is current, update every
 * frame, draw on each redraw, the touch hooks, and onPause and onBack from the activity. Game
 * draws the buttons list, and dispatchTouch uses the same list to press buttons and turn a release
 * into onItemClick.
 */
package com.jalvivex.android.base;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of a Game. Touches arrive in screen pixels, or divided by scaleX and scaleY when the
 * screen is scaled. Buttons are drawn by the Game after draw(), under the matrix the screen left.
 */
public abstract class BaseScreen {

	protected Game game;
	protected Context context;
	protected int screenWidth;
	protected int screenHeight;
	protected boolean scaled;
	protected float scaleX = 1f;
	protected float scaleY = 1f;
	protected Matrix matrix;
	protected int viewWidth;
	protected int viewHeight;
	protected List<MenuButton> buttons = new ArrayList<MenuButton>();

	public BaseScreen(Game game) {
		this.game = game;
		// Game is an Activity, so it also serves as the context.
		this.context = game;
		DisplayMetrics metrics = game.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
	}

	public void addButton(MenuButton button) {
		buttons.add(button);
	}

	public void showScreen(int id) {
		game.showScreen(id);
	}

	/**
	 * Presses the visible button under the finger; on up, releases it and calls onItemClick with
	 * its id. Returns whether a button was under the finger.
	 */
	public boolean dispatchTouch(int x, int y, boolean up) {
		MenuButton hit = null;
		for (int i = 0; i < buttons.size(); i++) {
			MenuButton button = buttons.get(i);
			// Only the first visible button in list order under the finger counts; every other
			// button ends up unpressed.
			boolean over = hit == null && button.isVisible() && button.contains(x, y);
			// On up nothing stays pressed, so the release both clears the highlight and fires the
			// click.
			button.pressed = over && !up;
			if (over)
				hit = button;
		}
		if (hit != null && up)
			onItemClick(hit.getId());
		return hit != null;
	}

	public abstract void draw(Canvas canvas);

	public void onCreate() {
	}

	public void update() {
	}

	public void onPause() {
	}

	public void onBack() {
	}

	public void onTouchDown(int x, int y) {
	}

	public void onTouchMove(int x, int y) {
	}

	public void onTouchUp(int x, int y) {
	}

	public void onItemClick(int id) {
	}

}
