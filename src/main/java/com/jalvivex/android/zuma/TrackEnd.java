/*
 * Draws the hole where a track ends, turned to the track's angle, and fades the warning bitmap
 * over it according to the distance the caller passes in.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalvivex.android.base.Utils;

/**
 * The hole at the end of a track. The warning look fades in as the chain's head comes within
 * WARNING pixels of it.
 */
final class TrackEnd {

	private static final int WARNING = 120;

	private final Bitmap hole = Utils.loadBitmap("lv/end.png");
	private final Bitmap warning = Utils.loadBitmap("lv/end2.png");
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final int x;
	private final int y;
	private final float angle;

	TrackEnd(Point point, double angle) {
		x = point.x;
		y = point.y;
		this.angle = (float) angle;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	/** distance is how many pixels the chain's head still has to go. */
	void draw(Canvas canvas, int distance) {
		canvas.save();
		// Rotating about the hole's own centre keeps it at x, y whatever the angle.
		canvas.rotate(angle, x, y);
		SpriteSet.drawCentered(canvas, hole, x, y, null);
		if (distance < WARNING) {
			// Multiplies before dividing so the integer maths keeps precision: distance 60 gives
			// 255·60/120 = 127, and any negative distance counts as 0 for full strength.
			paint.setAlpha(255 * (WARNING - Math.max(distance, 0)) / WARNING);
			SpriteSet.drawCentered(canvas, warning, x, y, paint);
		}
		canvas.restore();
	}

}
