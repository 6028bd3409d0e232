/*
 * Measures a polyline once, then maps any position in 1/64 pixel to a point and heading by finding
 * its segment and interpolating. The constructor also finds startPos by stepping one pixel at a
 * time until a point falls inside the game area, and sets slowPos from the level number.
 */
package com.jalvivex.android.zuma;

import android.graphics.Point;

/**
 * The polyline a chain of balls rolls along, in game units. Positions along it are in 1/64
 * pixel.
 */
final class Track {

	private final float[] xs;
	private final float[] ys;
	// distance along the track at each point
	private final float[] starts;

	/** The first position that lies inside the game area. */
	int startPos;
	/** Where the opening rush starts to slow down. */
	int slowPos;

	Track(Point[] path, int levelNumber) {
		xs = new float[path.length];
		ys = new float[path.length];
		starts = new float[path.length];
		for (int i = 0; i < path.length; i++) {
			xs[i] = path[i].x;
			ys[i] = path[i].y;
			// starts[0] stays 0, so the last entry is the total length: (-30,40),(70,40),(70,140)
			// gives 0, 100 and 200.
			if (i > 0)
				starts[i] = starts[i - 1] + (float) Math.hypot(xs[i] - xs[i - 1], ys[i] - ys[i - 1]);
		}

		double[] point = new double[3];
		for (int p = 0; p < length(); p++) {
			position(p << 6, point);
			if (point[0] >= 0 && point[1] >= 0 && point[0] <= GameScreen.gameWidth && point[1] <= GameScreen.gameHeight) {
				startPos = p << 6;
				break;
			}
		}
		// from a fifth of the track on level 1 to half of it on level 60
		float share = 0.2f + 0.3f * (levelNumber - 1) / 59f;
		// Level 1 on a 200-pixel track gives 0.2·200 = 40, stored as 40 << 6.
		slowPos = (int) (length() * share) << 6;
	}

	float length() {
		return starts[starts.length - 1];
	}

	/**
	 * Writes the point at pos into out[0] and out[1], and the track's direction there, in degrees,
	 * into out[2]. Positions before the start or past the end lie on the first or last segment
	 * carried on.
	 */
	void position(int pos, double[] out) {
		double p = pos / 64.0;
		int s = 0;
		// A linear scan with the last segment as the fallback, which is how 230 pixels on a
		// 200-pixel track lands at (70,170).
		while (s < starts.length - 2 && p > starts[s + 1])
			s++;
		double dx = xs[s + 1] - xs[s];
		double dy = ys[s + 1] - ys[s];
		double len = starts[s + 1] - starts[s];
		double t = p - starts[s];
		out[0] = xs[s] + dx * t / len;
		out[1] = ys[s] + dy * t / len;
		out[2] = Math.toDegrees(Math.atan2(dy, dx));
	}

}
