/*
 * Keeps the player's launcher: where it sits, which way it faces, the current and next ball
 * colours, and what stops it from firing. setup must run first for each level. It rolls both
 * colours and, for type 1, places the shooter mid-line, facing across the line toward the game
 * area's centre. Touches go through aim, which turns a type 0 shooter and slides a type 1 shooter
 * without turning it. fire aims, spawns a Projectile at the muzzle and moves the next colour up,
 * while the update methods advance the per-frame counters that draw reads.
 */
package com.jalvivex.android.zuma;

import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Point;

import com.jalvivex.android.base.Utils;

/**
 * Fires balls at the chains. Type 0 stands still and turns to face the finger; type 1 slides
 * along a line to the spot nearest the finger and fires straight across it, toward the tracks.
 */
final class Shooter {

	/**
	 * After takeHit, fire refuses until update has run this many times: 24 updates leave stun at
	 * 1, and the 25th clears it.
	 */
	private static final int STUN_FRAMES = 25;
	private static final int INTRO_FRAMES = 10;
	// how far in front of the centre a shot starts, and the next ball is shown behind it
	private static final int MUZZLE = 22;

	private final SpriteSet sprites;
	private final Paint stunPaint = new Paint();
	private int type;
	private float x;
	private float y;
	private Point lineStart;
	private Point lineEnd;
	/** Facing, in radians. */
	private double angle;
	private int color;
	private int nextColor;
	private boolean enabled;
	private boolean lost;
	private int stun;
	private int intro;

	Shooter(SpriteSet sprites) {
		this.sprites = sprites;
		// Used by draw for the shooter and both balls, and only while stun is above zero.
		stunPaint.setColorFilter(new LightingColorFilter(0xffff4040, 0x00400000));
	}

	void setup(Point[] points, int type) {
		this.type = type;
		lost = false;
		stun = 0;
		intro = 0;
		color = Utils.randomInt(5);
		nextColor = Utils.randomInt(5);
		x = points[0].x;
		y = points[0].y;
		angle = -Math.PI / 2;
		if (type == 1) {
			lineStart = points[0];
			lineEnd = points[1];
			x = (lineStart.x + lineEnd.x) / 2f;
			y = (lineStart.y + lineEnd.y) / 2f;
			// across the line, on the side of the game area's centre
			double nx = -(lineEnd.y - lineStart.y);
			double ny = lineEnd.x - lineStart.x;
			if (nx * (GameScreen.gameWidth / 2f - x) + ny * (GameScreen.gameHeight / 2f - y) < 0) {
				nx = -nx;
				ny = -ny;
			}
			angle = Math.atan2(ny, nx);
		}
	}

	void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	private void aim(int tx, int ty) {
		if (lost)
			return;
		if (type == 0) {
			angle = Math.atan2(ty - y, tx - x);
			return;
		}
		float dx = lineEnd.x - lineStart.x;
		float dy = lineEnd.y - lineStart.y;
		// Projects the finger onto the line, so t is 0 at lineStart and 1 at lineEnd. Finger
		// (100,100) on (50,520)–(310,520) gives t = 50·260/260² ≈ 0.19, so x becomes 100; the
		// clamp keeps the shooter on the segment.
		float t = ((tx - lineStart.x) * dx + (ty - lineStart.y) * dy) / (dx * dx + dy * dy);
		t = Math.max(0f, Math.min(1f, t));
		x = lineStart.x + dx * t;
		y = lineStart.y + dy * t;
	}

	void touchDown(int tx, int ty) {
		aim(tx, ty);
	}

	void touchMove(int tx, int ty) {
		aim(tx, ty);
	}

	/** Fires the current ball toward the finger, or returns null while it cannot fire. */
	Projectile fire(int tx, int ty) {
		// Checked before aim, so a refused call neither turns nor slides the shooter.
		if (!enabled || lost || stun > 0)
			return null;
		aim(tx, ty);
		Projectile shot = new Projectile(sprites, (float) (x + Math.cos(angle) * MUZZLE),
				(float) (y + Math.sin(angle) * MUZZLE), angle, color);
		color = nextColor;
		nextColor = Utils.randomInt(5);
		return shot;
	}

	void setNextBall(Ball ball) {
		nextColor = ball.color;
	}

	void update() {
		if (stun > 0)
			stun--;
	}

	/** The balls grow in while the opening rows run. */
	void updateIntro() {
		if (intro < INTRO_FRAMES)
			intro++;
	}

	void lose() {
		lost = true;
	}

	/** After a loss the shooter spins. */
	void updateLost() {
		angle += 0.3;
	}

	/** The monster's throw stuns it for about a second. */
	void takeHit() {
		stun = STUN_FRAMES;
	}

	int getX() {
		return (int) x;
	}

	int getY() {
		return (int) y;
	}

	void draw(Canvas canvas) {
		canvas.save();
		// a stunned shooter shakes and turns red
		float shake = stun > 0 ? (stun % 2 == 0 ? 2 : -2) : 0;
		canvas.translate(x + shake, y);
		canvas.rotate((float) Math.toDegrees(angle));
		Paint paint = stun > 0 ? stunPaint : null;
		SpriteSet.drawCentered(canvas, sprites.shooter, 0, 0, paint);
		if (!lost) {
			float grow = intro / (float) INTRO_FRAMES;
			canvas.save();
			canvas.scale(grow, grow, MUZZLE - 8, 0);
			SpriteSet.drawCentered(canvas, sprites.balls[color], MUZZLE - 8, 0, paint);
			canvas.restore();
			canvas.scale(0.6f * grow, 0.6f * grow, -12, 0);
			SpriteSet.drawCentered(canvas, sprites.balls[nextColor], -12, 0, paint);
		}
		canvas.restore();
	}

}
