/*
 * Reads and writes ints in a private preferences file. init must run first, as Game.onCreate does,
 * since both methods use the static field; putInt saves with apply, which writes in the
 * background.
 */
package com.jalvivex.android.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Integer settings kept across starts, such as the unlocked level and the best scores.
 */
public final class Prefs {

	private static SharedPreferences prefs;

	private Prefs() {
	}

	static void init(Context context) {
		prefs = context.getSharedPreferences("game", Context.MODE_PRIVATE);
	}

	public static int getInt(String key, int defaultValue) {
		return prefs.getInt(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		prefs.edit().putInt(key, value).apply();
	}

}
