/*
 * Steps and draws a frame animation at a movable point; BallChain moves x and y along with a ball.
 * draw shows nothing once tick reaches life.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * An animation at a point. It lasts life frames, its images spread evenly over them; a mirrored
 * effect runs to its last image and back again.
 */
final class Effect {

	private final Bitmap[] frames;
	int x;
	int y;
	private final int life;
	private final boolean mirrored;
	private int tick;

	Effect(Bitmap[] frames, int x, int y, int life, boolean mirrored) {
		this.frames = frames;
		this.x = x;
		this.y = y;
		this.life = life;
		this.mirrored = mirrored;
	}

	/** Steps the animation; true once it is over. */
	boolean update() {
		return ++tick >= life;
	}

	void draw(Canvas canvas) {
		if (tick >= life)
			return;
		int image;
		if (mirrored) {
			int half = Math.max((life - 1) / 2, 1);
			int step = tick <= half ? tick : life - 1 - tick;
			// Life 7 gives half 3: ticks 0 to 3 climb to the last image and ticks 4 to 6 step back
			// to the first.
			image = step * (frames.length - 1) / half;
		} else {
			image = tick * frames.length / life;
		}
		SpriteSet.drawCentered(canvas, frames[image], x, y, null);
	}

}
