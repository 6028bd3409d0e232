/*
 * Draws text in a typeface read from the assets through Utils.assets, so Utils.init must have run
 * first. Each draw paints the dark 3-pixel stroke and then the white fill at the same baseline,
 * which leaves an outline around the letters.
 */
package com.jalvivex.android.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * A font read from a font file in the assets, drawn in white with a dark outline so it stays
 * readable on any background. Sizes are in the units of the canvas it is drawn on.
 */
public final class BitmapFont {

	private static final float SIZE = 20f;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BitmapFont(String path) {
		Typeface face = Typeface.createFromAsset(Utils.assets, path);
		paint.setTypeface(face);
		paint.setTextSize(SIZE);
		paint.setColor(0xffffffff);
		outline.set(paint);
		outline.setColor(0xff202020);
		outline.setStyle(Paint.Style.STROKE);
		outline.setStrokeWidth(3f);
	}

	/** The width of text with spacing added between its letters. */
	public int width(String text, int spacing) {
		// Spacing goes between letters only: a 30.2-wide "abc" with spacing 2 gives 31 + 2 * 2 =
		// 35, and empty text gets none.
		return (int) Math.ceil(paint.measureText(text)) + spacing * Math.max(text.length() - 1, 0);
	}

	/** Draws text with its top left corner at x, y. */
	public void draw(Canvas canvas, String text, int x, int y) {
		// ascent() is negative, so the baseline lands below y and the text top sits at y.
		float baseline = y - paint.ascent();
		canvas.drawText(text, x, baseline, outline);
		canvas.drawText(text, x, baseline, paint);
	}

	public int height() {
		return (int) Math.ceil(paint.descent() - paint.ascent());
	}

}
