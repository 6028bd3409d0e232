/*
 * Checks the chain rules without GameScreen's loop, on a straight track from (0,100) to (360,100).
 * Shots are inserted into hand-built runs and frames are stepped by hand. The tests then compare
 * the order of colours, the split into runs, the score and the particles.
 */
package com.jalvivex.android.zuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class RulesTest extends GameHarness {

	private final SpriteSet sprites = new SpriteSet();
	private final ScoreKeeper score = new ScoreKeeper(sprites);
	private final List<Particle> particles = new ArrayList<Particle>();
	private Track track;

	@Before
	public void loadSprites() {
		sprites.load();
		// Track scans the game area for startPos, and gameHeight is static.
		GameScreen.gameHeight = 580;
		track = new Track(new Point[] { new Point(0, 100), new Point(360, 100) }, 1);
	}

	/** A run whose front ball is at 300 pixels, the next at 280 and so on; colours from the front. */
	private BallChain run(int... colors) {
		BallChain chain = new BallChain(sprites, track, 320 << 6);
		for (int color : colors)
			chain.add(new Ball(sprites, color));
		return chain;
	}

	/** Frames as GameScreen runs them, with the chain standing still. */
	private void frames(BallChain chain, int n) {
		for (int i = 0; i < n; i++) {
			chain.link(null);
			for (BallChain run = chain; run != null; run = run.next)
				run.update(particles, score);
		}
	}

	private static String colors(BallChain chain) {
		StringBuilder text = new StringBuilder();
		for (BallChain run = chain; run != null; run = run.next) {
			if (text.length() > 0)
				text.insert(0, '|');
			StringBuilder part = new StringBuilder();
			for (Ball ball : run.balls())
				part.append(ball.color);
			text.insert(0, part);
		}
		return text.toString();
	}

	@Test
	public void aShotGoesInOnTheSideItCameFrom() {
		BallChain chain = run(0, 1, 2, 3);
		// Thirty pixels below the track the shot misses, and hit leaves the run unchanged.
		assertFalse(chain.hit(new Projectile(sprites, 240, 130, 0, 4)));
		assertTrue(chain.hit(new Projectile(sprites, 285, 105, 0, 4))); // ahead of the ball at 280
		assertEquals("04123", colors(chain));
		// The head stays at 320 while the run grows by one ball, and the tail is asserted at 240.
		assertEquals(320 << 6, chain.headPos());
		assertEquals(240 << 6, chain.tailPos);

		chain = run(0, 1, 2, 3);
		assertTrue(chain.hit(new Projectile(sprites, 275, 105, 0, 4))); // behind it
		assertEquals("01423", colors(chain));
		assertEquals(280 << 6, chain.ballAt(2).position());
		assertNotNull(chain.ballAt(2).overlay());
	}

	@Test
	public void threeOfAColourVanishButTwoStay() {
		BallChain chain = run(0, 1, 1, 2, 3);
		chain.hit(new Projectile(sprites, 285, 105, 0, 0));
		// 0 0 1 1 2 3 has only two 0s together, so nothing clears and no points are scored.
		frames(chain, Ball.SLIDE);
		assertEquals("001123", colors(chain));
		assertEquals(0, score.points);

		chain = run(0, 1, 1, 2, 3);
		// Shot 1 behind the ball at 260 makes 0 1 1 1 2 3.
		chain.hit(new Projectile(sprites, 255, 105, 0, 1));
		frames(chain, Ball.SLIDE - 1);
		assertEquals(6, chain.size()); // not before the ball has slid into place
		frames(chain, 1);
		// The three 1s go: one particle each, 3 × 10 = 30 points, a combo of 1, and the run splits
		// at the gap.
		assertEquals("0|23", colors(chain));
		assertEquals(3, particles.size());
		assertEquals(30, score.points);
		assertEquals(1, score.maxCombo);
	}

	@Test
	public void aClearSplitsTheRunAndMatchingEndsCloseUpIntoAChainReaction() {
		BallChain chain = run(3, 1, 1, 2, 2, 1, 4);
		// Shot 2 beside the two 2s clears them, leaving 3 1 1 and 1 4, with matching 1s on either
		// side of the gap.
		chain.hit(new Projectile(sprites, 235, 105, 0, 2));
		frames(chain, Ball.SLIDE);
		assertEquals("311|14", colors(chain));
		assertEquals(280 - 8 << 6, chain.next.tailPos); // already rolling back

		frames(chain, 20);
		assertEquals("3|4", colors(chain));
		assertEquals(2, score.maxChain);
		// When the gap closes, the three 1s clear as a second link: 30 for the first clear plus 30
		// doubled for the second, 90 in all.
		assertEquals(3 * 10 + 3 * 10 * 2, score.points);

		// ends of different colours stay apart
		chain = run(3, 2, 2, 1, 4);
		chain.hit(new Projectile(sprites, 255, 105, 0, 2));
		frames(chain, Ball.SLIDE + 20);
		// The 2s clear, but 3 and 1 differ, so the gap stays.
		assertEquals("3|14", colors(chain));
	}

	@Test
	public void ballsCountAsReleasedOncePastTheStart() {
		BallChain chain = new BallChain(sprites, track, 0);
		for (int i = 0; i < 3; i++)
			chain.add(new Ball(sprites, i));
		// The chain moves 10 pixels a frame from position 0, and released counts each ball once as
		// it passes startPos.
		chain.speed = 10 << 6;
		frames(chain, 1);
		assertEquals(0, score.released);
		frames(chain, 1);
		assertEquals(1, score.released);
		frames(chain, 10);
		assertEquals(3, score.released);
		chain.hit(new Projectile(sprites, 100, 105, 0, 4));
		frames(chain, 5);
		// An inserted shot ball does not add to released.
		assertEquals(3, score.released);
	}

	@Test
	public void theMonsterTakesFourHitsThenExplodesAndIsGone() {
		Shooter shooter = new Shooter(sprites);
		Monster monster = new Monster(shooter);
		monster.setPath(new Point[] { new Point(100, 440), new Point(260, 440) });
		Canvas canvas = new Canvas(Bitmap.createBitmap(360, 580, Bitmap.Config.ARGB_8888));
		assertEquals(180, monster.getX());
		assertFalse(monster.onHit(180, 380));
		for (int hit = 0; hit < 4; hit++) {
			assertFalse(monster.isDead());
			assertTrue(monster.onHit(monster.getX(), monster.getY()));
			// A second hit right away is refused; the five draws after each hit let the next one
			// count.
			assertFalse(monster.onHit(monster.getX(), monster.getY()));
			for (int i = 0; i < 5; i++)
				monster.draw(canvas);
		}
		assertTrue(monster.isDead());
		assertFalse(monster.onHit(monster.getX(), monster.getY()));
		for (int i = 0; i < 35; i++)
			assertFalse(monster.update());
		// After death, update returns false 35 times and true on the 36th call.
		assertTrue(monster.update());
	}

	@Test
	public void aStunnedShooterCannotFireForASecond() {
		Shooter shooter = new Shooter(sprites);
		shooter.setup(new Point[] { new Point(180, 300) }, 0);
		// A new shooter starts disabled, so fire refuses until setEnabled is called.
		assertNull(shooter.fire(180, 0));
		shooter.setEnabled(true);
		assertNotNull(shooter.fire(180, 0));
		shooter.takeHit();
		// takeHit sets stun to 25. The 24 refused fires, each followed by an update, bring it to
		// 1, and one more update frees the shooter.
		for (int i = 0; i < 24; i++) {
			assertNull(shooter.fire(180, 0));
			shooter.update();
		}
		shooter.update();
		assertNotNull(shooter.fire(180, 0));

		// a sliding shooter moves to the finger and fires straight across its line
		shooter.setup(new Point[] { new Point(50, 520), new Point(310, 520) }, 1);
		shooter.setEnabled(true);
		Projectile shot = shooter.fire(100, 100);
		// The shooter has slid to x 100 on the line at y 520, and the shot goes straight up from
		// there.
		assertEquals(100, shooter.getX());
		shot.move();
		assertEquals(100, shot.getX());
		assertTrue(shot.getY() < 520);
	}

}
