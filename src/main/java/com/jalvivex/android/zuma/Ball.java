/*
 * Keeps one ball's colour image, track position, and the screen point and angle its chain places
 * it at, plus two drawing states set from outside: a slide from the hit point and a one-draw rear
 * clip.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * One coloured ball on a track. Its chain sets its position and its point on screen.
 */
final class Ball {

	/** Diameter in game units. */
	static final int SIZE = 20;
	/** Frames a fired ball takes to slide from where it hit into its place. */
	static final int SLIDE = 5;

	final int color;
	private final Bitmap image;
	int pos;
	float x;
	float y;
	float angle;
	boolean released;
	int slide;
	float fromX;
	float fromY;
	Effect overlay;
	private boolean visible = true;
	private int inset;

	Ball(SpriteSet sprites, int color) {
		this.color = color;
		image = sprites.balls[color];
	}

	int position() {
		return pos;
	}

	/** Hides that much of the ball's rear for the next draw. */
	void setInset(int px) {
		inset = px;
	}

	void setVisible(boolean visible) {
		this.visible = visible;
	}

	boolean isVisible() {
		return visible;
	}

	Effect overlay() {
		return overlay;
	}

	void draw(Canvas canvas) {
		int hidden = inset;
		// The inset lasts one draw, so it must be set again each frame; an inset of SIZE or more
		// skips the ball.
		inset = 0;
		if (hidden >= SIZE)
			return;
		// At slide 5 the ball is drawn where the shot hit, at 0 on the track; at 2 it sits two
		// fifths of the way back toward the hit point.
		float drawX = x + (fromX - x) * slide / SLIDE;
		float drawY = y + (fromY - y) * slide / SLIDE;
		canvas.save();
		canvas.translate(drawX, drawY);
		canvas.rotate(angle);
		if (hidden > 0)
			canvas.clipRect(-SIZE / 2 + hidden, -SIZE / 2, SIZE / 2, SIZE / 2);
		SpriteSet.drawCentered(canvas, image, 0, 0, null);
		canvas.restore();
	}

}
