/*
 * Keeps the app's sound state in static fields: one SoundPool with three effect ids, and one
 * looping MediaPlayer for the scene music. loadSceneBGM creates both, so the play calls make no
 * sound before it runs. onPause and onResume pause and restart the music, and finish releases both
 * the player and the pool.
 */
package jp.norlalio.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import jp.lululolo.paint.android.R;

// Sound effects through SoundPool, and the scene music through MediaPlayer.
public final class Sound {

	private static final int[] sceneBGMs = { R.raw.scene_bgm1 };

	private static SoundPool soundPool;
	private static int soundPen;
	private static int soundNuritubushi;
	private static int soundSave;

	private static MediaPlayer bgm;
	private static boolean isBGMPaused = false;

	private Sound() {
	}

	// Loads scene music number sceneNum (from 1), and the effects the first time.
	public static void loadSceneBGM(Context context, int sceneNum) {
		// The pool outlives later loadSceneBGM calls, so the effects load once until finish sets
		// it back to null.
		if (soundPool == null) {
			soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
			soundPen = soundPool.load(context, R.raw.sound_pen, 1);
			soundNuritubushi = soundPool.load(context, R.raw.sound_nuritubushi, 1);
			soundSave = soundPool.load(context, R.raw.sound_save, 1);
		}
		// Drops any earlier player before making the next one; sceneNum counts from 1, so with one
		// entry in sceneBGMs only 1 is in range.
		releaseBGM();
		// create returns null when the music cannot be played: then there is none.
		bgm = MediaPlayer.create(context, sceneBGMs[sceneNum - 1]);
	}

	public static void playSceneBGM() {
		if (bgm != null) {
			bgm.setLooping(true);
			bgm.start();
		}
	}

	public static void playSoundPen() {
		play(soundPen);
	}

	public static void playSoundNuritubushi() {
		play(soundNuritubushi);
	}

	public static void playSoundSave() {
		play(soundSave);
	}

	private static void play(int soundId) {
		if (soundPool != null) {
			soundPool.play(soundId, 1, 1, 0, 0, 1);
		}
	}

	public static void onPause() {
		if (bgm != null && bgm.isPlaying()) {
			bgm.pause();
			isBGMPaused = true;
		}
	}

	public static void onResume() {
		// isBGMPaused is set only when onPause stopped playing music, so music that was not
		// playing is not started here.
		if (bgm != null && isBGMPaused) {
			bgm.start();
		}
		isBGMPaused = false;
	}

	public static void finish() {
		releaseBGM();
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
		}
	}

	private static void releaseBGM() {
		if (bgm != null) {
			bgm.release();
			bgm = null;
		}
		isBGMPaused = false;
	}
}
