/*
 * Loads the game screen's fonts and bitmaps once into shared fields, and centres bitmaps for
 * Shooter and TrackEnd through drawCentered.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.jalvivex.android.base.BitmapFont;
import com.jalvivex.android.base.Utils;

/**
 * The fonts and images the game screen draws, loaded once. fonts[5] is for text and fonts[6]
 * for titles.
 */
final class SpriteSet {

	BitmapFont[] fonts;
	Bitmap[] explosion;
	Bitmap[] sparkle;
	Bitmap[] balls;
	Bitmap shooter;

	void load() {
		// A non-null fonts array marks the whole set as loaded, so a repeat call does nothing.
		if (fonts != null)
			return;
		// Seven slots, of which only 5 and 6 are filled; the rest stay null.
		fonts = new BitmapFont[7];
		fonts[5] = new BitmapFont("font/5.fnt");
		fonts[6] = new BitmapFont("font/6.fnt");
		explosion = frames("fx/e", 5);
		sparkle = frames("fx/s", 4);
		balls = frames("ball/b", 5);
		shooter = Utils.loadBitmap("shooter.png");
	}

	private static Bitmap[] frames(String prefix, int count) {
		Bitmap[] frames = new Bitmap[count];
		for (int i = 0; i < count; i++)
			frames[i] = Utils.loadBitmap(prefix + i + ".png");
		return frames;
	}

	/** Draws a bitmap centred on x, y. */
	static void drawCentered(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint) {
		canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, paint);
	}

}
