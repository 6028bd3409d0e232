/*
 * Lays out and hit-tests the items from fixed offsets inside the dialog's box and routes touches
 * to them. touchDown and touchMove only track the item under the finger for the highlight; touchUp
 * picks the action from where the finger lifts, whatever was touched first. Labels and actions are
 * parallel arrays, matched by index.
 */
package com.jalvivex.android.base;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A dialog on a DialogFrame: a title, lines of text, and either a row of buttons or a column of
 * menu items. The item under the finger is highlighted, and lifting the finger over it sends its
 * action to the listener.
 */
public final class Dialog {

	private static final int ITEM_HEIGHT = 44;
	private static final int GAP = 12;

	private final DialogFrame frame;
	private final int x;
	private final int y;
	private final int width;
	private final int height;
	private final BitmapFont titleFont;
	private final BitmapFont textFont;
	private final String title;
	private final int type;

	private String[] lines = new String[0];
	private String[] labels = new String[0];
	private int[] actions = new int[0];
	private boolean column;
	/**
	 * -1 means no item is highlighted.
	 */
	private int selected = -1;
	private ActionListener listener;

	private final Paint itemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect rect = new Rect();

	public Dialog(DialogFrame frame, int x, int y, int width, int height, BitmapFont titleFont,
			BitmapFont textFont, String title, int type) {
		this.frame = frame;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.titleFont = titleFont;
		this.textFont = textFont;
		this.title = title;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	public void setLines(String[] lines) {
		this.lines = lines;
	}

	/** A row of buttons along the bottom of the dialog. */
	public void setButtons(String[] labels, int[] actions) {
		this.labels = labels;
		this.actions = actions;
		column = false;
	}

	/** A column of items below the title. */
	public void setMenu(String[] labels, int[] actions) {
		this.labels = labels;
		this.actions = actions;
		column = true;
	}

	/**
	 * Renames every item with that action; the label array is the one the caller passed in, so the
	 * change shows there too.
	 */
	public void setItemText(int action, String text) {
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] == action)
				labels[i] = text;
		}
	}

	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/**
	 * Writes into out, which callers pass as the shared rect, so each call overwrites the last
	 * result. Only loops over labels call it, so labels.length is at least 1 where the row width
	 * divides by it.
	 */
	private void itemRect(int i, Rect out) {
		if (column) {
			// Items are 44 high with 12 between: item 1 of a menu starts at y + 70 + 56 = y + 126.
			int top = y + 70 + i * (ITEM_HEIGHT + GAP);
			out.set(x + 30, top, x + width - 30, top + ITEM_HEIGHT);
		} else {
			// Row buttons share the width left after gaps of 24 at both ends and between: width
			// 300 with 2 buttons gives w = (300 - 72) / 2 = 114, at x + 24 and x + 162.
			int w = (width - GAP * 2 * (labels.length + 1)) / labels.length;
			int left = x + GAP * 2 + i * (w + GAP * 2);
			int top = y + height - GAP * 2 - ITEM_HEIGHT;
			out.set(left, top, left + w, top + ITEM_HEIGHT);
		}
	}

	private int itemAt(int px, int py) {
		for (int i = 0; i < labels.length; i++) {
			itemRect(i, rect);
			if (rect.contains(px, py))
				return i;
		}
		return -1;
	}

	public void touchDown(int px, int py) {
		selected = itemAt(px, py);
	}

	public void touchMove(int px, int py) {
		selected = itemAt(px, py);
	}

	public void touchUp(int px, int py) {
		int item = itemAt(px, py);
		// The highlight is cleared before the listener runs, and a lift outside every item sends
		// nothing.
		selected = -1;
		if (item >= 0 && listener != null)
			listener.onAction(actions[item]);
	}

	public void draw(Canvas canvas) {
		frame.draw(canvas, x, y, width, height);
		titleFont.draw(canvas, title, x + (width - titleFont.width(title, 0)) / 2, y + 16);
		int lineY = y + 70;
		for (String line : lines) {
			textFont.draw(canvas, line, x + (width - textFont.width(line, 0)) / 2, lineY);
			lineY += textFont.height() + 6;
		}
		for (int i = 0; i < labels.length; i++) {
			itemRect(i, rect);
			itemPaint.setColor(i == selected ? 0xffe8d080 : 0xff3f6f9f);
			canvas.drawRect(rect, itemPaint);
			textFont.draw(canvas, labels[i], rect.centerX() - textFont.width(labels[i], 0) / 2,
					rect.centerY() - textFont.height() / 2);
		}
	}

}
