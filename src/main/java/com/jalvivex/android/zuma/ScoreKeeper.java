/*
 * Tallies the scoring events BallChain reports and draws the score, the quota bar and floating
 * bonus labels. Points are multiplied by the chain count; the shown score trails the points until
 * it catches up or finish sets it.
 */
package com.jalvivex.android.zuma;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Points, the balls released against the level's quota, and the best combo and chain. A chain
 * counts the matches one shot sets off; a combo counts shots in a row that each clear balls.
 */
final class ScoreKeeper {

	private static final int BALL_POINTS = 10;
	private static final int BONUS = 100;
	private static final int BONUS_FRAMES = 25;

	private final SpriteSet sprites;
	private final Paint barPaint = new Paint();
	// x, y, frames shown
	private final List<int[]> bonuses = new ArrayList<int[]>();

	int quota;
	int released;
	int points;
	int maxCombo;
	int maxChain;
	private int combo;
	private int chain;
	private int shown;

	ScoreKeeper(SpriteSet sprites) {
		this.sprites = sprites;
	}

	void reset() {
		quota = released = points = maxCombo = maxChain = combo = chain = shown = 0;
		bonuses.clear();
	}

	/** Balls cleared by a shot, or by the chain reaction that followed it. */
	void cleared(int count, boolean reaction) {
		if (reaction) {
			// A reaction raises the multiplier: a shot clearing 3 gives 3 * 10 * 1 = 30, and a
			// reaction clearing 4 after it gives 4 * 10 * 2 = 80.
			chain++;
		} else {
			chain = 1;
			combo++;
		}
		points += count * BALL_POINTS * chain;
		maxCombo = Math.max(maxCombo, combo);
		maxChain = Math.max(maxChain, chain);
	}

	/** A shot that cleared nothing ends the combo. */
	void missed() {
		combo = 0;
	}

	void addBonus(int x, int y) {
		points += BONUS;
		bonuses.add(new int[] { x, y, 0 });
	}

	/** The shown score counts up to the points; finish() makes it final. */
	void update() {
		shown = Math.min(points, shown + 7);
		// Walking backwards lets remove drop an entry without skipping the next; each label shows
		// for 25 frames.
		for (int i = bonuses.size() - 1; i >= 0; i--) {
			if (++bonuses.get(i)[2] >= BONUS_FRAMES)
				bonuses.remove(i);
		}
	}

	void finish() {
		shown = points;
		bonuses.clear();
	}

	void draw(Canvas canvas) {
		sprites.fonts[5].draw(canvas, "score " + shown, 8, 4);
		barPaint.setColor(0xff303030);
		canvas.drawRect(230, 10, 350, 22, barPaint);
		barPaint.setColor(0xff40c040);
		// The bar is 120 pixels at full quota: 30 released of 80 fills 45, and the max keeps quota
		// 0 from dividing by zero.
		canvas.drawRect(230, 10, 230 + 120 * Math.min(released, quota) / Math.max(quota, 1), 22, barPaint);
		// Each label rises one pixel per frame it has been shown.
		for (int[] bonus : bonuses)
			sprites.fonts[5].draw(canvas, "+" + BONUS, bonus[0] - 16, bonus[1] - bonus[2]);
	}

}
