/*
 * Checks what a level holds once opened: its state right after opening, the parts each of the 60
 * level files produces, Track's geometry on a hand-made path, and the shared track end. The
 * feature counts tie these tests to the level files, so editing a level can change them.
 */
package com.jalvivex.android.zuma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.jalvivex.android.base.Utils;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

public class LevelTest extends GameHarness {

	@Test
	public void aLevelOpensAndPlayBegins() {
		GameScreen game = openLevel(2);
		assertEquals(1, get(game, "state"));
		assertEquals("level 2", get(game, "title"));
		assertFalse((Boolean) get(get(game, "shooter"), "enabled"));
		Play.frames(1);
		assertEquals(28, ((List<?>) get(game, "effects")).size());

		game = play(2);
		assertTrue((Boolean) get(get(game, "shooter"), "enabled"));
		assertTrue(((BallChain[]) get(game, "chains"))[0].size() > 0);
		// Drawing the window once checks that the playing screen renders without throwing.
		Play.shot(activity);
	}

	@Test
	public void everyLevelFileLoadsWithItsParts() {
		PrintStream err = System.err;
		// Anything printed to System.err while loading fails the empty-string check below, and
		// finally restores the stream even if a lookup throws.
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		System.setErr(new PrintStream(errors));
		int twoTracks = 0, tunnels = 0, monsters = 0, exits = 0, sliders = 0;
		try {
			for (int level = 1; level <= 60; level++) {
				GameScreen game = openLevel(level);
				Track[] tracks = (Track[]) get(game, "tracks");
				TrackEnd[] ends = (TrackEnd[]) get(game, "trackEnds");
				Prop[] props = (Prop[]) get(game, "props");
				int back = (int) get(game, "backPropCount");
				int front = (int) get(game, "frontPropCount");
				// A second track with no hole of its own shares the first track's hole, as level 5
				// shows below.
				if (tracks.length == 2 && ends[1] == null)
					twoTracks++;
				if (((short[]) get(game, "segments")).length == 6 && back > 0 && front > back && props.length > front)
					tunnels++;
				if (get(game, "monster") != null)
					monsters++;
				if (get(game, "exitArea") != null)
					exits++;
				if ((int) get(get(game, "shooter"), "type") == 1)
					sliders++;
			}
		} finally {
			System.setErr(err);
		}
		assertEquals("", errors.toString());
		assertEquals(12, twoTracks);
		assertEquals(15, tunnels);
		assertEquals(10, monsters);
		assertEquals(7, exits);
		assertEquals(7, sliders);
	}

	@Test
	public void trackPositionsBeforeOnAndPastTheTrack() {
		// gameHeight is static, and the startPos scan reads it.
		GameScreen.gameHeight = 580;
		Track track = new Track(new Point[] { new Point(-30, 40), new Point(70, 40), new Point(70, 140) }, 1);
		// Trace: two segments of 100 make 200; the first whole pixel inside the game area is 30,
		// at (0,40); level 1 takes a fifth of the length, which is 40.
		assertEquals(200f, track.length(), 0.01f);
		assertEquals(30 << 6, track.startPos);
		assertEquals(40 << 6, track.slowPos);

		double[] out = new double[3];
		// -10 lies before the track and 230 lies past it, so both extend the end segments, to
		// (-40,40) and (70,170).
		track.position(-10 << 6, out);
		assertPoint(-40, 40, 0, out);
		track.position(100 << 6, out);
		assertPoint(70, 40, 0, out);
		track.position(150 << 6, out);
		assertPoint(70, 90, 90, out);
		track.position(230 << 6, out);
		assertPoint(70, 170, 90, out);

		// Level 60 takes half the length: 50 of 100 pixels.
		assertTrue(new Track(new Point[] { new Point(0, 0), new Point(100, 0) }, 60).slowPos == 50 << 6);
	}

	private static void assertPoint(double x, double y, double angle, double[] out) {
		assertEquals(x, out[0], 0.01);
		assertEquals(y, out[1], 0.01);
		assertEquals(angle, out[2], 0.01);
	}

	@Test
	public void tracksSharingAnEndGetOneHole() {
		TrackEnd[] ends = (TrackEnd[]) get(openLevel(5), "trackEnds");
		assertNotNull(ends[0]);
		assertNull(ends[1]);
		assertTrue(Utils.samePoint(180, 110, 180.9, 109.2));
		assertFalse(Utils.samePoint(180, 110, 183, 110));
	}

}
