/*
 * Holds a button's bitmap, fixed top-left corner and label; BaseScreen.dispatchTouch sets the
 * package-visible pressed flag and Game draws the button. Its hit area is the image's size, so a
 * button without an image is never hit or drawn. mode is only stored here.
 */
package com.jalvivex.android.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

/**
 * An image button with an optional centred label. It is drawn darker while pressed.
 */
public final class MenuButton {

	/**
	 * One paint shared by all buttons; the filter multiplies each colour channel by 0x80/0xff,
	 * about half, to darken a pressed image.
	 */
	private static final Paint pressedPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	static {
		pressedPaint.setColorFilter(new LightingColorFilter(0xff808080, 0));
	}

	private final int id;
	private Bitmap image;
	private final String text;
	private final int x;
	private final int y;
	private final BitmapFont font;
	private boolean visible = true;
	boolean pressed;
	private int mode;

	public MenuButton(int id, Bitmap image, String text, int x, int y, BitmapFont font) {
		this.id = id;
		this.image = image;
		this.text = text;
		this.x = x;
		this.y = y;
		this.font = font;
	}

	public int getId() {
		return id;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
		// Clearing pressed keeps a hidden button from showing up pressed when it is shown again.
		pressed = false;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	boolean contains(int px, int py) {
		return image != null && px >= x && py >= y && px < x + image.getWidth() && py < y + image.getHeight();
	}

	public void draw(Canvas canvas) {
		if (image == null)
			return;
		canvas.drawBitmap(image, x, y, pressed ? pressedPaint : null);
		if (text != null && font != null) {
			// Centres the label on the image in both directions.
			font.draw(canvas, text, x + (image.getWidth() - font.width(text, 0)) / 2,
					y + (image.getHeight() - font.height()) / 2);
		}
	}

}
