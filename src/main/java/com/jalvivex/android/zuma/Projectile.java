/*
 * Holds a fired ball's colour and position and moves it 4 pixels per move along a fixed angle in
 * radians; BallChain.hit reads its truncated int position.
 */
package com.jalvivex.android.zuma;

import android.graphics.Canvas;

/**
 * A ball fired by the Shooter, moving a short step at a time in a straight line.
 */
final class Projectile {

	private static final float STEP = 4f;

	private final SpriteSet sprites;
	private final int color;
	private float x;
	private float y;
	private final float dx;
	private final float dy;

	Projectile(SpriteSet sprites, float x, float y, double angle, int color) {
		this.sprites = sprites;
		this.x = x;
		this.y = y;
		this.color = color;
		// The step is split once into x and y parts, so each move is two additions.
		dx = (float) (Math.cos(angle) * STEP);
		dy = (float) (Math.sin(angle) * STEP);
	}

	void move() {
		x += dx;
		y += dy;
	}

	int getX() {
		return (int) x;
	}

	int getY() {
		return (int) y;
	}

	int getColor() {
		return color;
	}

	void draw(Canvas canvas) {
		SpriteSet.drawCentered(canvas, sprites.balls[color], x, y, null);
	}

}
