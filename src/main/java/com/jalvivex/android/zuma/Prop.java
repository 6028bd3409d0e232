/*
 * Draws one bitmap at a fixed top-left corner, with no paint of its own.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A level's decoration, placed and drawn in screen pixels.
 */
final class Prop {

	private final Bitmap bitmap;
	private final int x;
	private final int y;

	Prop(Bitmap bitmap, int x, int y) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
	}

	void draw(Canvas canvas) {
		canvas.drawBitmap(bitmap, x, y, null);
	}

}
