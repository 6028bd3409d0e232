/*
 * Plays real levels through GameScreen and checks the outcomes by reading private fields. It
 * covers a shot joining a chain, shots dropped off screen or absorbed by an exit area, the
 * monster's stun and death, losing and winning with their dialogs, and the pause menu. Taps go
 * through tapAt in game units, except where a raw window pixel is given, and dialogs are told
 * apart by getType.
 */
package com.jalvivex.android.zuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvivex.android.base.Dialog;
import com.jalvivex.android.base.Prefs;
import com.jalvivex.android.base.Sound;
import com.jalvivex.android.base.Utils;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PlayTest extends GameHarness {

	private static Dialog dialog(GameScreen game) {
		return (Dialog) get(game, "dialog");
	}

	private static int type(GameScreen game) {
		// Gives 0 when no dialog is open, so a test can wait on the type.
		return dialog(game) == null ? 0 : dialog(game).getType();
	}

	private static int headPos(GameScreen game) {
		return ((BallChain[]) get(game, "chains"))[0].headPos();
	}

	@Test
	public void aimFireAndJoinAChain() {
		GameScreen game = play(1);
		Shooter shooter = (Shooter) get(game, "shooter");
		BallChain chain = ((BallChain[]) get(game, "chains"))[0];
		List<?> shots = (List<?>) get(game, "projectiles");
		Ball head = chain.ballAt(0);
		// a colour that matches none of the balls near the head
		int color = 0;
		while (color == head.color || color == chain.ballAt(1).color || color == chain.ballAt(2).color)
			color++;
		set(shooter, "color", color);
		int next = (int) get(shooter, "nextColor");

		tapAt(game, head.x, head.y + 10);
		assertEquals(1, shots.size());
		assertEquals(next, get(shooter, "color"));
		// The shooter must have turned more than 0.3 radians away from straight up, toward the
		// tap.
		assertTrue(Math.abs((double) get(shooter, "angle") + Math.PI / 2) > 0.3);
		tapAt(game, head.x, head.y + 10); // shots are 4 frames apart
		assertEquals(1, shots.size());

		Play.frames(6);
		assertTrue(shots.isEmpty());
		// After six frames the shot has joined at the front, with the colour it was given.
		assertEquals(color, chain.ballAt(0).color);
	}

	@Test
	public void shotsLeavingTheScreenAreDroppedAndExitAreasAbsorbThem() {
		GameScreen game = play(7);
		List<?> shots = (List<?>) get(game, "projectiles");
		List<?> particles = (List<?>) get(game, "particles");
		tapAt(game, 180, 560); // down, into the exit area
		boolean absorbed = false;
		for (int i = 0; i < 10; i++) {
			Play.frames(1);
			// ORed over the frames because the absorb particles may already be gone when the loop
			// ends.
			absorbed |= !particles.isEmpty();
		}
		assertTrue(absorbed);
		assertTrue(shots.isEmpty());

		// Five frames clear the spacing between shots before the next tap.
		Play.frames(5);
		tapAt(game, 10, 300); // left, off the screen
		for (int i = 0; i < 10; i++) {
			Play.frames(1);
			assertTrue(particles.isEmpty());
		}
		assertTrue(shots.isEmpty());
	}

	@Test
	public void theMonsterThrowsStunsAndDiesAfterFourHits() {
		set(null, Utils.class, "random", new Random(7));
		GameScreen game = play(4);
		Monster monster = (Monster) get(game, "monster");
		Shooter shooter = (Shooter) get(game, "shooter");
		assertNotNull(monster);
		int startX = monster.getX();
		boolean stunned = false;
		for (int i = 0; i < 600 && !stunned; i++) {
			Play.frames(1);
			stunned = (int) get(shooter, "stun") > 0;
		}
		assertTrue(stunned);
		assertTrue(monster.getX() != startX);
		assertNull(shooter.fire(180, 0));

		for (int hit = 0; hit < 4; hit++) {
			// fire refuses while the shooter is stunned, so each hit first waits out the stun, for
			// up to 100 frames.
			for (int i = 0; i < 100 && (int) get(shooter, "stun") > 0; i++)
				Play.frames(1);
			tapAt(game, monster.getX(), monster.getY());
			Play.frames(6);
			for (int i = 0; i < 5; i++)
				Play.shot(activity); // the monster's hit look lasts a few draws
		}
		assertTrue(monster.isDead());
		// RulesTest shows update reporting done on the 36th call after death, after which the
		// screen drops its monster.
		Play.frames(40);
		assertNull(get(game, "monster"));
	}

	@Test
	public void losingOpensGameOverAndTryAgainRestarts() {
		GameScreen game = play(1);
		set(game, "chainSpeed", 4000);
		for (int i = 0; i < 200 && dialog(game) == null; i++)
			Play.frames(1);
		assertTrue((Boolean) get(game, "lost"));
		assertTrue((Boolean) get(get(game, "shooter"), "lost"));
		assertEquals(11, type(game));
		assertEquals("Game over.", ((String[]) get(dialog(game), "lines"))[0]);

		tapAt(game, 180, 392); // try again
		assertNull(dialog(game));
		assertEquals(1, get(game, "state"));
		assertFalse((Boolean) get(game, "lost"));
	}

	private void win(GameScreen game) {
		set(get(game, "score"), "quota", 1);
		for (BallChain run = ((BallChain[]) get(game, "chains"))[0]; run != null; run = run.next)
			run.balls().clear();
		for (int i = 0; i < 300 && dialog(game) == null; i++)
			Play.frames(1);
		assertEquals(10, type(game));
	}

	@Test
	public void winningUnlocksKeepsTheBestScoreAndGoesOn() {
		GameScreen game = play(4);
		win(game);
		ScoreKeeper score = (ScoreKeeper) get(game, "score");
		assertTrue(score.points > 0);
		// Winning level 4 stores 5 under lv and the score under bs4.
		assertEquals(5, Prefs.getInt("lv", 0));
		assertEquals(score.points, Prefs.getInt("bs4", 0));
		assertEquals(Arrays.asList("again", "next"), Arrays.asList((String[]) get(dialog(game), "labels")));

		tapAt(game, 101, 422); // again
		assertNull(dialog(game));
		assertEquals("level 4", get(game, "title"));
		// A stored best above this run's score is shown in the dialog and left unchanged.
		Prefs.putInt("bs4", 1000000);
		game = play(4);
		win(game);
		assertEquals("Best Score : 1000000", ((String[]) get(dialog(game), "lines"))[1]);
		assertEquals(1000000, Prefs.getInt("bs4", 0));

		tapAt(game, 259, 422); // next
		assertEquals(5, GameScreen.levelNumber);
		assertEquals("level 5", get(game, "title"));
		assertNull(get(game, "monster")); // level 5 has no monster
	}

	@Test
	public void pauseStopsTheGameAndItsMenuWorks() {
		GameScreen game = play(1);
		// Raw window pixels here, unlike tapAt.
		Play.tap(activity, 40, 1230);
		assertEquals(3, type(game));
		int head = headPos(game);
		Play.frames(5);
		// While paused the head does not move; after RESUME it moves on.
		assertEquals(head, headPos(game));
		tapAt(game, 180, 221); // RESUME
		Play.frames(2);
		assertTrue(headPos(game) > head);

		// Back opens the pause dialog, and a second back closes it.
		Play.back(activity);
		assertEquals(3, type(game));
		Play.back(activity);
		assertNull(dialog(game));

		// Pausing the activity leaves the game in state 3 with the pause dialog open, and its
		// SOUND entry then toggles sound.
		controller.pause().resume();
		assertEquals(3, get(game, "state"));
		tapAt(game, 180, 333); // SOUND
		assertFalse(Sound.enabled);
		assertEquals("SOUND OFF", ((String[]) get(dialog(game), "labels"))[2]);
		tapAt(game, 180, 221);
		assertEquals(2, get(game, "state"));

		Play.tap(activity, 40, 1230);
		tapAt(game, 180, 389); // QUIT
		assertEquals(4, type(game));
		// No returns to the pause dialog. MAIN MENU asks the same question, and yes leads to the
		// level select.
		tapAt(game, 254, 418); // no
		assertEquals(3, type(game));
		tapAt(game, 180, 277); // MAIN MENU
		assertEquals(4, type(game));
		tapAt(game, 106, 418); // yes
		assertTrue(screen() instanceof LevelSelectScreen);
	}

}
