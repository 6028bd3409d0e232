/*
 * Main menu drawn as a background bitmap fitted to the screen width plus a centred title, with
 * taps resolved against rectangles in hitAreas rather than button objects. The constructor sets up
 * a 360-unit design scale, then registers four areas that open screen 3, a bottom-left area that
 * toggles sound and a bottom-right area that exits. onTouchUp finds the first rectangle containing
 * the point and passes its id, or 0, to onItemClick.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import com.jalvivex.android.base.BaseScreen;
import com.jalvivex.android.base.Game;
import com.jalvivex.android.base.Sound;
import com.jalvivex.android.base.Utils;

import org.brironor.wei.zuman.R;

public final class MainMenuScreen extends BaseScreen {
	
	protected int designWidth = 360;
	
	protected int scaledHeight;
	
	private Bitmap background;
	
	private Bitmap closeIcon = Utils.loadBitmap("ui/x.png");

	private Bitmap titleIcon = Utils.loadBitmap("ui/title.png");

	// five ints per area: id, left, top, right, bottom
	private int[] hitAreas;

	public MainMenuScreen(Game game) {
		super(game);
		Bitmap bg = Utils.loadBitmap("ui/main.png");
		// Keeps the aspect ratio: new height = original height × screenWidth / original width.
		background = Utils.scaleBitmap(bg, screenWidth, bg.getHeight() * screenWidth / bg.getWidth());
		scaled = true;
		
		designWidth = 360;
		scaleY = scaleX = (float) screenWidth / designWidth;
		scaledHeight = (int) Math.ceil(screenHeight / scaleX);
		
		matrix = new Matrix();
		matrix.setScale(scaleX, scaleY);
		
		// Room for six areas; an id of 0 marks a free slot, so ids given to addHitArea must be
		// nonzero.
		hitAreas = new int[5 * 6];
		addHitArea(1, 50, scaledHeight - 202, 60, 70);
		addHitArea(2, 100, scaledHeight - 192, 50, 72);
		addHitArea(3, 135, scaledHeight - 180, 60, 75);
		addHitArea(4, 180, scaledHeight - 160, 70, 75);
		
		addHitArea(5, 0, scaledHeight - 49, 54, 49);
		addHitArea(6, designWidth - 54, scaledHeight - 49, 54, 49);

		if (Sound.enabled)
			Sound.playMusic(R.raw.s0);
	}
	
	/**
	 * Stores right and bottom edges, not width and height, in the first free slot, enlarging the
	 * array and copying the old entries when every slot is used.
	 */
	private void addHitArea(int id, int x, int y, int width, int height) {
		int offset = hitAreas.length;
		for (int i = 0; i < hitAreas.length; i += 5) {
			if (hitAreas[i] == 0) {
				offset = i;
				break;
			}
		}
		
		if (offset >= hitAreas.length) {
			int[] oldAreas = hitAreas;
			hitAreas = new int[ offset * 5 ];
			System.arraycopy(oldAreas, 0, hitAreas, 0, oldAreas.length);
		}
		
		hitAreas[offset] = id;
		hitAreas[offset + 1] = x;
		hitAreas[offset + 2] = y;
		hitAreas[offset + 3] = x + width;
		hitAreas[offset + 4] = y + height;
	}
	
	@Override
	public void onBack() {
		Sound.release();
		System.exit(0);
	}

	@Override
	public void onTouchUp(int x, int y) {
		Log.e("aaa", x + " , " + y);
		int type = 0;
		for (int i = 0; i < hitAreas.length; i += 5) {
			// Strict comparisons, so a point on an edge misses; the first matching area wins.
			if (x > hitAreas[i + 1] 
			    && y > hitAreas[i + 2] 
			    && x < hitAreas[i + 3] 
			    && y < hitAreas[i + 4]) {
					type = hitAreas[i];
					break;
			}
		}
		// With no match type stays 0, which matches no case in onItemClick.
		onItemClick(type);
	}

	@Override
	public void onItemClick(int id) {
		switch (id) {
		case 1:
		case 2:
		case 3:
		case 4:
			showScreen(3);
			break;
		case 5:
			Sound.toggle();
			break;
		case 6:
			Sound.release();
			System.exit(0);
			break;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawn in screen pixels before the matrix is set, aligned to the bottom edge.
		canvas.drawBitmap(background, 0, screenHeight - background.getHeight(), null);
		canvas.setMatrix(matrix);
		
		canvas.setDrawFilter(Utils.drawFilter);
		// Subtraction binds before the shift, so this is (360 - width) / 2 and the title is
		// centred.
		canvas.drawBitmap(titleIcon, designWidth - titleIcon.getWidth() >> 1, 124f, null);
		if (!Sound.enabled)
			canvas.drawBitmap(closeIcon, 24f, scaledHeight - 32, null);
	}

	@Override
	public void onPause() {
		Sound.pauseMusic();
	}

}
