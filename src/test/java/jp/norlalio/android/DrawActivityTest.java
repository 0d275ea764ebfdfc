package jp.norlalio.android;

import static org.junit.Assert.*;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.norlalio.android.SceneData.Category;

@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest {

	@Test
	public void launchShowsDefaultScene() {
		DrawActivity activity = Robolectric.buildActivity(DrawActivity.class).setup().get();
		SceneData scene = activity.getDrawView().getSceneData();
		assertEquals(Category.Lululolo, scene.getCategory());
		assertEquals("01", scene.getName());
		assertTrue(scene.isReady());
		Point screen = activity.getScreenSize();
		// the 600x800 picture fitted into the screen's width
		assertEquals(screen.x, scene.getColor().getWidth());
		assertEquals(screen.x * 800 / 600, scene.getColor().getHeight(), 1);
		assertEquals(scene.getColor().getHeight(), scene.getEdge().getHeight());
	}
}
