/*
 * Checks Sound through a launched activity. The scene music plays, and a fill tap, a brush drag
 * and a save each play their effect. Pausing and resuming the activity stops and restarts the
 * music. Sound's static player and pool are read by reflection.
 */
package jp.norlalio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import jp.lululolo.paint.android.R;

@RunWith(RobolectricTestRunner.class)
public class SoundTest extends AppTestBase {

	@Test
	public void effectsPlayAndSceneMusicFollowsTheLifecycle() {
		// the device's media system knows the music
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(4000, 0));
		launch();
		// bgm is static, so the launched activity's player is read straight from Sound.
		MediaPlayer music = ReflectionHelpers.getStaticField(Sound.class, "bgm");
		assertTrue(music.isPlaying());
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(Sound.class,
				"soundPool"));
		pool.clearPlayed(); // the pool outlives earlier tests' activities

		tap(160, 250);
		assertTrue(pool.wasResourcePlayed(R.raw.sound_nuritubushi));
		// A flood-fill tap plays only the fill sound, not the pen.
		assertFalse(pool.wasResourcePlayed(R.raw.sound_pen));
		click(R.id.act_draw_btn_brush_mode);
		drag(60, 300, 260, 300);
		assertTrue(pool.wasResourcePlayed(R.raw.sound_pen));
		click(R.id.act_draw_btn_save);
		assertTrue(pool.wasResourcePlayed(R.raw.sound_save));

		controller.pause();
		assertFalse(music.isPlaying());
		controller.resume();
		assertTrue(music.isPlaying());
	}
}
