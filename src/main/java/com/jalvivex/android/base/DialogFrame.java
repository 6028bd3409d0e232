/*
 * Draws the panel behind a Dialog: a nearly opaque fill, then a 3-pixel stroke over the same
 * rounded box with 12-pixel corner radii. rect is reused between calls.
 */
package com.jalvivex.android.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The plain panel behind a dialog: a filled rounded box with a light border.
 */
public final class DialogFrame {

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public DialogFrame() {
		fill.setColor(0xf0203a5c);
		border.setColor(0xffe8d080);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(3f);
	}

	public void draw(Canvas canvas, int x, int y, int width, int height) {
		rect.set(x, y, x + width, y + height);
		// The stroke is drawn second so the border lies over the fill.
		canvas.drawRoundRect(rect, 12f, 12f, fill);
		canvas.drawRoundRect(rect, 12f, 12f, border);
	}

}
