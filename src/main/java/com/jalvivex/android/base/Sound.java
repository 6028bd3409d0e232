/*
 * Keeps the audio state in statics: the enabled flag, the pool with the sample ids that init
 * stores in the public fields, and one MediaPlayer with the id of its track. play and loop do
 * nothing while sound is off, toggle pauses or resumes everything, and musicId 0 means no track is
 * chosen.
 */
package com.jalvivex.android.base;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;

import org.brironor.wei.zuman.R;

/**
 * Sound effects through a SoundPool and one looping music track through a MediaPlayer.
 */
public final class Sound {

	public static boolean enabled = true;

	public static int hit;
	public static int pop;
	public static int lose;
	public static int shoot;
	public static int ready;
	public static int roll;

	private static Context context;
	private static SoundPool pool;
	private static MediaPlayer music;
	private static int musicId;

	private Sound() {
	}

	static void init(Context c) {
		// The application context outlives the activity that calls init.
		context = c.getApplicationContext();
		// Frees a pool and player left from an earlier init before making new ones.
		release();
		pool = new SoundPool.Builder().setMaxStreams(8)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
				.build();
		hit = pool.load(context, R.raw.ballclick1, 1);
		pop = pool.load(context, R.raw.gemvanishes, 1);
		lose = pool.load(context, R.raw.fail, 1);
		shoot = pool.load(context, R.raw.fireball1, 1);
		ready = pool.load(context, R.raw.chime1, 1);
		roll = pool.load(context, R.raw.rolling, 1);
	}

	public static void play(int id) {
		// Full volume on both sides, priority 1, no repeat and normal rate.
		if (enabled && pool != null)
			pool.play(id, 1f, 1f, 1, 0, 1f);
	}

	/** Starts the effect looping and returns its stream, or 0 while sound is off. */
	public static int loop(int id) {
		if (!enabled || pool == null)
			return 0;
		// Loop count -1 repeats until stop is called with the returned stream.
		return pool.play(id, 1f, 1f, 1, -1, 1f);
	}

	public static void stop(int stream) {
		if (pool != null)
			pool.stop(stream);
	}

	public static void pauseAll() {
		if (pool != null)
			pool.autoPause();
	}

	public static void resumeAll() {
		if (pool != null)
			pool.autoResume();
	}

	/** Makes resId the looping music; it plays now while sound is on, otherwise once sound is turned on. */
	public static void playMusic(int resId) {
		// Asking for the current track only resumes it, so it does not restart from the beginning.
		if (musicId == resId && music != null) {
			resumeMusic();
			return;
		}
		stopMusic();
		musicId = resId;
		resumeMusic();
	}

	public static void pauseMusic() {
		if (music != null && music.isPlaying())
			music.pause();
	}

	public static void resumeMusic() {
		if (!enabled || musicId == 0)
			return;
		if (music == null) {
			// The player is made lazily; if create fails, music stays null and the next call tries
			// again.
			music = MediaPlayer.create(context, musicId);
			if (music == null)
				return;
			music.setLooping(true);
		}
		if (!music.isPlaying())
			music.start();
	}

	public static void stopMusic() {
		if (music != null) {
			music.stop();
			music.release();
			music = null;
		}
		// With the id cleared, resumeMusic does nothing until playMusic picks a track.
		musicId = 0;
	}

	public static void toggle() {
		enabled = !enabled;
		if (enabled) {
			resumeAll();
			resumeMusic();
		} else {
			pauseAll();
			pauseMusic();
		}
	}

	public static void release() {
		stopMusic();
		if (pool != null) {
			pool.release();
			pool = null;
		}
	}

}
