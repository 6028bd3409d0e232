/*
 * Moves, fills and clears one run each frame, with positions as ints in 1/64 pixel that grow along
 * the track; place turns a position into the ball's screen point and angle. Runs are linked
 * through next toward the front, and each update registers this run as the one behind next. update
 * moves the run, settles fired balls and checks them with match, then joins the run ahead when
 * they touch; hit inserts shots and match clears groups, possibly splitting off a new run as next.
 */
package com.jalvivex.android.zuma;

import android.graphics.Canvas;

import com.jalvivex.android.base.Sound;
import com.jalvivex.android.base.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * One run of touching balls on a track; next is the run ahead of it, toward the end. Balls are
 * kept from the front (index 0) to the rear, one ball's width apart. Only the rear run of a
 * track moves forward by itself, pushing the runs it meets, which join it; a run ahead of a gap
 * rolls back when its rear ball has the colour of the front ball behind the gap.
 */
final class BallChain {

	/** The space of one ball, in 1/64 pixel. */
	static final int SPACE = Ball.SIZE << 6;
	/**
	 * 512 units is 8 pixels a frame.
	 */
	private static final int ROLLBACK = 512;

	private final SpriteSet sprites;
	private final Track track;
	private final List<Ball> balls = new ArrayList<Ball>();
	private final double[] point = new double[3];
	private BallChain prev;
	private int rate;
	private int lastColor = Utils.randomInt(5);

	BallChain next;
	int tailPos;
	int speed;

	BallChain(SpriteSet sprites, Track track, int pos) {
		this.sprites = sprites;
		this.track = track;
		tailPos = pos;
	}

	int headPos() {
		return balls.isEmpty() ? tailPos : balls.get(0).pos;
	}

	void setSpeed(int rate) {
		this.rate = rate;
	}

	int currentSpeed() {
		return rate;
	}

	void link(BallChain prev) {
		this.prev = prev;
	}

	int size() {
		return balls.size();
	}

	Ball ballAt(int i) {
		return balls.get(i);
	}

	List<Ball> balls() {
		return balls;
	}

	/** The colour of the ball added last. */
	int nextColor() {
		return lastColor;
	}

	/** Puts a ball one ball's width behind the rear. */
	void add(Ball ball) {
		// Behind the rear means lower: from tailPos 0 the ball goes to -1280, before the track
		// start.
		ball.pos = tailPos - SPACE;
		tailPos = ball.pos;
		lastColor = ball.color;
		balls.add(ball);
		place(ball);
	}

	void update(List<Particle> particles, ScoreKeeper score) {
		while (next != null && next.balls.isEmpty())
			next = next.next;

		if (!balls.isEmpty()) {
			// Only the rear run drives itself, at the larger of speed and rate; any other run
			// rolls back while its rear ball matches the colour of the front ball in the run
			// behind it.
			if (prev == null)
				shift(balls, Math.max(speed, rate));
			else if (!prev.balls.isEmpty() && balls.get(balls.size() - 1).color == prev.balls.get(0).color)
				shift(balls, -ROLLBACK);
			tailPos = balls.get(balls.size() - 1).pos;
		}

		// Settled balls are checked after the loop, since match removes balls and would upset the
		// indices being walked.
		List<Ball> settled = new ArrayList<Ball>();
		for (int i = 0; i < balls.size(); i++) {
			Ball ball = balls.get(i);
			place(ball);
			if (!ball.released && ball.pos >= 0) {
				ball.released = true;
				score.released++;
			}
			if (ball.slide > 0 && --ball.slide == 0)
				settled.add(ball);
			if (ball.overlay != null) {
				ball.overlay.x = (int) ball.x;
				ball.overlay.y = (int) ball.y;
				if (ball.overlay.update())
					ball.overlay = null;
			}
		}
		for (int i = 0; i < settled.size(); i++) {
			// Earlier matches may have removed or moved this ball, so it is looked up again and
			// skipped when gone.
			int index = balls.indexOf(settled.get(i));
			if (index >= 0 && !match(index, particles, score, false))
				score.missed();
		}

		// Touching means at most one space apart: a head at 6400 and the next run's tail at 7680
		// differ by 1280, so they join.
		if (next != null && !balls.isEmpty() && next.tailPos - headPos() <= SPACE)
			join(particles, score);
		if (next != null)
			next.link(this);
	}

	/** The run ahead joins this one at its front; a match at the joint is a chain reaction. */
	private void join(List<Particle> particles, ScoreKeeper score) {
		BallChain ahead = next;
		// Moves the run ahead so its rear sits exactly one space in front of this head: a tail at
		// 7600 against a head at 6400 moves by 80.
		shift(ahead.balls, headPos() + SPACE - ahead.tailPos);
		int joint = ahead.balls.size();
		balls.addAll(0, ahead.balls);
		ahead.balls.clear();
		next = ahead.next;
		for (int i = 0; i < joint; i++)
			place(balls.get(i));
		// Only the balls either side of the joint are compared, and a match there counts as a
		// reaction.
		if (balls.get(joint).color == balls.get(joint - 1).color)
			match(joint, particles, score, true);
	}

	/**
	 * Removes the touching balls of the colour at index when there are 3 or more, splitting the
	 * run where balls are left on both sides.
	 */
	private boolean match(int index, List<Particle> particles, ScoreKeeper score, boolean reaction) {
		int color = balls.get(index).color;
		int first = index;
		int last = index;
		// Sliding balls end the group: colours R R R R B checked from index 2 give first 0, last 3
		// and count 4.
		while (first > 0 && balls.get(first - 1).color == color && balls.get(first - 1).slide == 0)
			first--;
		while (last < balls.size() - 1 && balls.get(last + 1).color == color && balls.get(last + 1).slide == 0)
			last++;
		int count = last - first + 1;
		if (count < 3)
			return false;

		for (int i = first; i <= last; i++) {
			Ball ball = balls.get(i);
			particles.add(new Particle(sprites, (int) ball.x, (int) ball.y, color));
		}
		score.cleared(count, reaction);
		Sound.play(Sound.pop);

		// With balls left on both sides, the front part becomes a new run inserted as next and
		// this run keeps the rear part.
		if (first > 0 && last < balls.size() - 1) {
			BallChain front = new BallChain(sprites, track, 0);
			front.balls.addAll(balls.subList(0, first));
			front.tailPos = balls.get(first - 1).pos;
			front.next = next;
			next = front;
			balls.subList(0, last + 1).clear();
		} else {
			balls.subList(first, last + 1).clear();
		}
		if (!balls.isEmpty())
			tailPos = balls.get(balls.size() - 1).pos;
		else if (prev == null)
			tailPos = Math.min(tailPos, 0); // new balls come in from the start
		return true;
	}

	/**
	 * When the shot touches one of the balls, puts a ball of its colour in beside it on the side
	 * the shot came in; the balls ahead make room.
	 */
	boolean hit(Projectile shot) {
		for (int i = 0; i < balls.size(); i++) {
			Ball ball = balls.get(i);
			float dx = shot.getX() - ball.x;
			float dy = shot.getY() - ball.y;
			// Skips balls not yet on the track and any whose centre is a ball size or more from
			// the shot.
			if (ball.pos < 0 || dx * dx + dy * dy >= Ball.SIZE * Ball.SIZE)
				continue;

			double direction = Math.toRadians(ball.angle);
			// The sign of the offset projected on the ball's angle picks the side: positive
			// inserts at i, in front of the ball, otherwise at i + 1 behind it.
			int index = dx * Math.cos(direction) + dy * Math.sin(direction) > 0 ? i : i + 1;
			Ball added = new Ball(sprites, shot.getColor());
			// The new ball takes the place of the ball in front before that one moves: for
			// positions 3840, 2560, 1280 and index 1 it gets 3840, and the front ball moves to
			// 5120.
			added.pos = index > 0 ? balls.get(index - 1).pos : ball.pos + SPACE;
			added.released = true;
			added.slide = Ball.SLIDE;
			added.fromX = shot.getX();
			added.fromY = shot.getY();
			added.overlay = new Effect(sprites.sparkle, shot.getX(), shot.getY(), 7, true);
			shift(balls.subList(0, index), SPACE);
			balls.add(index, added);
			for (int k = 0; k <= index; k++)
				place(balls.get(k));
			tailPos = balls.get(balls.size() - 1).pos;
			return true;
		}
		return false;
	}

	private static void shift(List<Ball> run, int distance) {
		for (int i = 0; i < run.size(); i++)
			run.get(i).pos += distance;
	}

	private void place(Ball ball) {
		track.position(ball.pos, point);
		ball.x = (float) point[0];
		ball.y = (float) point[1];
		ball.angle = (float) point[2];
	}

	/** Draws the visible balls up to the track's end, and their overlays. */
	void draw(Canvas canvas) {
		for (int i = 0; i < balls.size(); i++) {
			Ball ball = balls.get(i);
			// pos >> 6 is pixels, so balls past the track's end are not drawn.
			if (!ball.isVisible() || ball.pos >> 6 > track.length())
				continue;
			ball.draw(canvas);
			if (ball.overlay() != null)
				ball.overlay().draw(canvas);
		}
	}

}
