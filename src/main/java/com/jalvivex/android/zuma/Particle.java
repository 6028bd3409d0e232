/*
 * Draws a ball image shrinking about its centre over 8 frames; update says when it is over.
 */
package com.jalvivex.android.zuma;

import android.graphics.Canvas;

/**
 * A cleared ball shrinking away in its colour.
 */
final class Particle {

	private static final int LIFE = 8;

	private final SpriteSet sprites;
	private final int x;
	private final int y;
	private final int color;
	private int tick;

	Particle(SpriteSet sprites, int x, int y, int color) {
		this.sprites = sprites;
		this.x = x;
		this.y = y;
		this.color = color;
	}

	/** True once it is over. */
	boolean update() {
		return ++tick >= LIFE;
	}

	void draw(Canvas canvas) {
		// Full size at tick 0, a quarter at tick 6.
		float scale = (LIFE - tick) / (float) LIFE;
		canvas.save();
		// Scaling about x, y keeps the shrinking ball centred on its spot.
		canvas.scale(scale, scale, x, y);
		SpriteSet.drawCentered(canvas, sprites.balls[color], x, y, null);
		canvas.restore();
	}

}
