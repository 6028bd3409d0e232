/*
 * An enemy that slides back and forth along a straight two-point path, throws a spinning
 * projectile at a Shooter and dies after four hits. update is the per-tick state machine: resting,
 * moving and throwing pick their next state from random draws timed by delay, and it also moves
 * the projectile and calls takeHit on the target when it lands. draw renders the mirrored body,
 * the throw pose for throwStep, the hp bar and the shot, and counts down cooldown. setPath is
 * expected first, since updatePosition divides by length.
 */
package com.jalvivex.android.zuma;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;

import com.jalvivex.android.base.Utils;

public final class Monster {
	
	private int x;
	private int y;
	
	private Shooter target;
	private Bitmap[] frames;
	
	private byte state = 4; // 1, 2 throwing; 3 moving; 4 resting; 5 dead
	
	private int angle;
	private Bitmap body;
	private Bitmap hpBar;
	
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	private byte throwStep;
	/**
	 * Path units moved per tick in state 3.
	 */
	private int speed = 8;
	private int shotX;
	private int shotY;
	private boolean flying;
	private int stepX;
	private int stepY;
	private int spin;
	private int progress;
	private byte direction;
	private int length;
	private int delay;
	/**
	 * Each hit removes 4, so four hits kill, and draw shows one bar segment per 4 points.
	 */
	private int hp = 16;
	/**
	 * Percent chance to throw when a resting or moving turn ends; each non-throwing choice raises
	 * it by a fifth (25, 30, 36, 43...), and a throw resets it to 25.
	 */
	private int chance = 25;
	private byte actionStreak;
	/**
	 * Set to 8 by a hit and decremented once per draw; while above 0 the hurt frame shows, and
	 * onHit ignores hits until it drops below 4.
	 */
	private byte cooldown;
	
	private Matrix matrix = new Matrix();
	
	public Monster(Shooter shooter) {
		target = shooter;
		frames = new Bitmap[5];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = Utils.loadBitmap("monster/b0_" + i + ".png");
		}
		body = Utils.loadBitmap("monster/s0.png");
		hpBar = Utils.loadBitmap("monster/hp.png");
	}
	
	public void draw(Canvas canvas) {
		Bitmap bmp;
		if (cooldown > 0) {
			--cooldown;
			bmp = frames[1];
		} else {
			bmp = frames[0];
		}
		// The frame is drawn twice, first mirrored about the y line, so the copies cover
		// y-1..y+h-1 and y-h..y, overlapping by one row at the pivot.
		drawPart(canvas, bmp, -(bmp.getWidth() / 2), -bmp.getHeight() + 1, 0, true);
		drawPart(canvas,  bmp, -(bmp.getWidth() / 2), -bmp.getHeight(), 0, false);
		
		// Throw state 1 animates the unmirrored arm and state 2 the mirrored one; other states
		// hold both at pose 0.
		switch (state) {
		case 1:
			drawPose(canvas, throwStep, false);
			drawPose(canvas, 0, true);
			break;
		case 2:
			drawPose(canvas, 0, false);
			drawPose(canvas, throwStep, true);
			break;
		default:
			drawPose(canvas, 0, false);
			drawPose(canvas, 0, true);
			break;
		}
		
		// With hp 16 the segments sit at x offsets 40, 24, 8 and -8.
		for (int i = 0; i < hp; i += 4) {
			drawPart(canvas, hpBar, 40 - i * 4, -56, 0, false);
		}
		
		if (flying) {
			matrix.setTranslate(shotX - (body.getWidth() / 2), shotY - (body.getHeight() / 2));
			matrix.postRotate(angle + spin, shotX, shotY);
			canvas.drawBitmap(body, matrix, null);
		}
	}
	
	/**
	 * Offsets are relative to (x, y), and the flip and rotation both pivot on (x, y), so the parts
	 * turn together.
	 */
	private void drawPart(Canvas canvas, Bitmap bmp, int dx, int dy, int da, boolean flipY) {
		matrix.setTranslate(x + dx, y + dy);
		if (flipY)
			matrix.postScale(1, -1, x, y);
		matrix.postRotate(angle + da, x, y);
		canvas.drawBitmap(bmp, matrix, null);
	}
	
	private void drawPose(Canvas canvas, int pose, boolean flipY) {
		switch (pose) {
		case 0:
			drawPart(canvas, body, -54, 36, 0, flipY);
			drawPart(canvas, frames[2], -27, 36, 0, flipY);
			break;
		case 1:
			drawPart(canvas, body, -58, 42, flipY ? -16 : 16, flipY);
			drawPart(canvas, frames[3], -48, 34, 0, flipY);
			break;
		case 2:
			drawPart(canvas, body, -58, 28, flipY ? -26 : 26, flipY);
			drawPart(canvas, frames[4], -54, 19, 0, flipY);
			break;
		// The last throw pose leaves out the body bitmap, the same bitmap the flying shot uses.
		case 3:
			drawPart(canvas, frames[4], -54, 19, 0, flipY);
			drawPart(canvas, frames[4], -54, 19, 0, flipY);
			break;
		default:
			break;
		}
	}

	public void setPath(Point[] path) {
		startX = path[0].x;
		startY = path[0].y;
		endX = path[1].x;
		endY = path[1].y;
		// atan2 gives -180..180 degrees, so minus 90, then +360 mod 360, yields 0..359, with 0
		// pointing along +y, e.g. (100,100) to (100,300).
		int rotation = (int) (Math.atan2(endY - startY, endX - startX) * 180d / Math.PI - 90);
		rotation = (rotation + 360) % 360;
		
		// turn the monster around depending on where its path lies
		boolean flip = false;
		
		// Fixed x 180 and y 290 split the cases; e.g. that downward path at x 100 has rotation 0 <
		// 180, so it flips to angle -180.
		if (startX > 180 && endX > 180) {
			if (rotation > 180)
				flip = true;
		} else if (startX < 180 && endX < 180) {
			if (rotation < 180)
				flip = true;
		} else if (startY < 290 && endY < 290) {
			if (rotation > 90 && rotation < 270)
				flip = true;
		} else {
			if (rotation < 90 || rotation > 270)
				flip = true;
		}
		
		angle = flip ? rotation - 180 : rotation;
		
		int dx = endX - startX;
		int dy = endY - startY;
		length = (int) Math.sqrt(dx * dx + dy * dy);

		// Starts halfway along the path.
		progress = length / 2;
		updatePosition();
	}
	
	public boolean update() {
		// delay counts down before the switch and stays at 0 once there.
		if (delay > 0)
			--delay;
		switch(state) {
		case 5:
			// Dead: returns true once the 36-tick delay set in onHit runs out.
			if (delay <= 0)
				return true;
			break;
		case 4:
			// With delay held at 0 this runs every tick; aimAtTarget leaves the state unchanged
			// while a shot still flies, so the monster retries next tick.
			if (delay == 0) {
				actionStreak = 0;
				if (Utils.randomInt(100) >= chance) {
					chance += chance / 5;
					chooseMove();
				} else {
					aimAtTarget();
				}
			}
			break;
		case 2:
		case 1:
			// The throw shows poses for three ticks and launches on the fourth, then a
			// one-in-three draw rests, otherwise it moves.
			++throwStep;
			if (throwStep > 3) {
				flying = true;
				if (Utils.randomInt(3) == 0) {
					rest();
				} else {
					chooseMove();
				}
			}
			break;
		case 3:
			if (delay == 0) {
				// The odds of acting again fall as 1/(2 + actionStreak); otherwise the monster rests,
				// and resting clears actionStreak on its next turn.
				if (Utils.randomInt(2 + actionStreak) == 0) {
					actionStreak++;
					if (Utils.randomInt(100) < chance) {
						aimAtTarget();
					} else {
						chance += chance / 5;
						chooseMove();
					}
				} else {
					rest();
				}
			} else {
				// direction is +1 or -1, so progress moves 8 units per tick until delay runs out.
				progress += direction * speed;
				updatePosition();
			}
			break;
		}
		
		if (flying) {
			spin += 30;
			shotX += stepX;
			shotY += stepY;
			// Leaving the game area by more than 32 units ends the shot without a hit.
			if (shotX < -32 || shotX > GameScreen.gameWidth + 32 || shotY < -32 || shotY > GameScreen.gameHeight + 32) {
				flying = false;
				return false;
			}
			
			int dx = shotX - target.getX();
			int dy = shotY - target.getY();
			
			// Cheap box test on |dx| and |dy| first, then the exact circle test: 2916 is 54
			// squared.
			int dis = dx > 0 ? dx : -dx;
			if (dis < 54) {
				dis = dy > 0 ? dy : -dy;
				if (dis < 54) {
					dis = dx * dx + dy * dy;
					if (dis < 2916) {
						target.takeHit();
						flying = false;
					}
				}
			}
		}
		
		return false;
	}
	
	private void chooseMove() {
		state = 3;
		// Random distance of a quarter to half the path, either way; if it would leave 0..length
		// it is reversed, which lands inside because it is at most half, e.g. length 400, progress
		// 350, +100 becomes -100.
		int dis = Utils.randomRange(length / 4, length / 2) * (Utils.randomInt(2) == 0 ? -1 : 1);
		
		if (progress + dis > length || progress + dis < 0) {
			dis = -dis;
		}
		// Ticks to cover it at speed 8, rounded down: 150 gives 18 ticks and 144 units.
		delay = (dis > 0 ? dis : -dis) / speed;
		direction = (byte) (dis > 0 ? 1 : -1);
	}
	
	private void aimAtTarget() {
		if (flying)
			return;
		
		chance = 25;
		
		// Opposite of the facing angle, in radians; the two release points sit 72 units out at π/7
		// on either side.
		double backAngle = Math.PI * angle / 180 + Math.PI;
		double angle1 = backAngle + Math.PI / 7;
		double angle2 = backAngle - Math.PI / 7;
		
		int x1 = (int) (x + 72 * Math.cos(angle1));
		int y1 = (int) (y + 72 * Math.sin(angle1));
		int x2 = (int) (x + 72 * Math.cos(angle2));
		int y2 = (int) (y + 72 * Math.sin(angle2));
		
		int tx = target.getX();
		int ty = target.getY();
		
		int dis1 = (x1 - tx) * (x1 - tx) + (y1 - ty) * (y1 - ty);
		int dis2 = (x2 - tx) * (x2 - tx) + (y2 - ty) * (y2 - ty);
		
		// throw from the side that lies farther from the target
		if (dis1 > dis2) {
			shotX = x1;
			shotY = y1;
			state = 2;
		} else {
			shotX = x2;
			shotY = y2;
			state = 1;
		}
		
		throwStep = 0;
		int dx = tx - shotX;
		int dy = ty - shotY;
		// The +1 keeps the divisor above 0; steps are about 15 units per tick, e.g. offset (300,
		// 400) gives dis 501 and step (8, 11).
		int dis = (int) Math.sqrt(dx * dx + dy * dy) + 1;
		stepX = dx * 15 / dis;
		stepY = dy * 15 / dis;
		
		spin = 0;
	}
	
	public boolean onHit(int x, int y) {
		boolean taken = false;
		// Hits are ignored once dead and during the first four draws after a previous hit.
		if (state != 5 && cooldown < 4) {
			int dx = this.x - x;
			int dy = this.y - y;
			int dis = dx > 0 ? dx : -dx;
			if (dis < 54) {
				dis = dy > 0 ? dy : -dy;
				if (dis < 54) {
					dis = dx * dx + dy * dy;
					if (dis < 2916) {
						taken = true;
						cooldown = 8;
						// A hit also cancels the monster's own shot in flight.
						flying = false;
						hp -= 4;
						if (hp <= 0) {
							hp = 0;
							state = 5;
							// 36 ticks pass before update returns true.
							delay = 36;
						} else {
							chooseMove();
						}
					}
				}
			}
		}
		return taken;
	}

	private void rest() {
		state = 4;
		delay = Utils.randomRange(16, 32);
	}
	
	private void updatePosition() {
		// Linear interpolation in integer math, with progress kept within 0..length by chooseMove.
		x = startX + (endX - startX) * progress / length;
		y = startY + (endY - startY) * progress / length;
	}

	public boolean isDead() {
		return state == 5;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

}
