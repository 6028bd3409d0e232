/*
 * Static helpers that rely on init, called from Game.onCreate, for the asset manager and screen
 * density. Bitmaps come from the assets and can be scaled on load; one Random serves every caller.
 */
package com.jalvivex.android.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Asset loading, bitmap scaling and random numbers shared by all screens.
 */
public final class Utils {

	public static float density = 1f;

	public static DrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	static AssetManager assets;

	private static Random random = new Random();

	private Utils() {
	}

	static void init(Context context) {
		assets = context.getAssets();
		density = context.getResources().getDisplayMetrics().density;
	}

	public static Bitmap loadBitmap(String path) {
		try (InputStream in = assets.open(path)) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			// A missing or unreadable asset fails here with its path in the message.
			throw new IllegalArgumentException("missing asset " + path, e);
		}
	}

	/** Loads the asset and scales its width by sx and its height by sy. */
	public static Bitmap loadBitmap(String path, float sx, float sy) {
		Bitmap bitmap = loadBitmap(path);
		// Each side is scaled and rounded: a 40 by 30 image with sx 1.5 and sy 0.5 becomes 60 by
		// 15.
		return scaleBitmap(bitmap, Math.round(bitmap.getWidth() * sx), Math.round(bitmap.getHeight() * sy));
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		// Sizes are kept at least 1, since createScaledBitmap rejects zero.
		return Bitmap.createScaledBitmap(bitmap, Math.max(width, 1), Math.max(height, 1), true);
	}

	/** True when the two points lie within a pixel of each other on both axes. */
	public static boolean samePoint(double x1, double y1, double x2, double y2) {
		// The tolerance is 1.5 on each axis, so points 1 apart match and points 2 apart do not.
		return Math.abs(x1 - x2) <= 1.5 && Math.abs(y1 - y2) <= 1.5;
	}

	/** 0 to n - 1. */
	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/** a to b inclusive. */
	public static int randomRange(int a, int b) {
		// For a = 2, b = 5 this is 2 + nextInt(4), giving 2 to 5; b below a throws.
		return a + random.nextInt(b - a + 1);
	}

}
