/*
 * Checks DrawView's modes through the activity's buttons and simulated touches: palette and brush
 * sizes, flood fill, brush and eraser strokes, and pinch zoom with scroll panning. Colours are
 * read from the saving bitmap with AppTestBase's pixel and count. Zoom and pan state are read from
 * DrawView's private fields by reflection.
 */
package jp.norlalio.android;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import jp.lululolo.paint.android.R;
import jp.norlalio.android.DrawView.Mode;

// The drawing jobs, on the default scene: a black ellipse about (160, 245) on a white page.
@RunWith(RobolectricTestRunner.class)
public class DrawViewTest extends AppTestBase {

	int topMargin(int id) {
		return ((LinearLayout.LayoutParams) a.findViewById(id).getLayoutParams()).topMargin;
	}

	@Test
	public void paletteSetsColourMovesHighlightAndLeavesScroll() {
		launch();
		click(R.id.btn_color_07_blue_093eff);
		// The selected colour button is pushed down 5 dp, and the one selected before goes back to
		// 0.
		assertEquals(Utils.convertDPtoPX(a, 5), topMargin(R.id.btn_color_07_blue_093eff));
		assertEquals(0, topMargin(R.id.btn_color_01_red_ff0000));
		tap(160, 250);
		assertEquals(BLUE, pixel(160, 250));

		click(R.id.act_draw_btn_scroll_mode);
		// Picking a colour while in scroll mode switches back to Brush.
		click(R.id.btn_color_05_green_0db000);
		assertEquals(Mode.Brush, v.getCurrentMode());
	}

	@Test
	public void brushSizesSetStrokeWidthAndEraserKeepsItsMode() {
		launch();
		click(R.id.act_draw_btn_brush_large);
		assertEquals(Mode.Brush, v.getCurrentMode());
		drag(80, 200, 140, 200);
		click(R.id.act_draw_btn_brush_small);
		drag(80, 300, 140, 300);
		// Column 110 is mid-stroke: the large brush must cover at least 40 pixels of it, and the
		// small brush 12 to 18.
		int large = count(RED, 110, 150, 250), small = count(RED, 110, 250, 350);
		assertTrue(large + " " + small, large >= 40 && small >= 12 && small <= 18);

		click(R.id.act_draw_btn_eraser_mode);
		// A size button keeps the current mode, so Eraser stays.
		click(R.id.act_draw_btn_brush_medium);
		assertEquals(Mode.Eraser, v.getCurrentMode());
	}

	@Test
	public void floodFillFillsTheInsideAndMapsATapAtAZoom() {
		launch();
		assertEquals(0xff000000, pixel(43, 245)); // the outline
		tap(160, 250);
		assertEquals(RED, pixel(100, 300));
		assertEquals(WHITE, pixel(300, 20)); // the outside
		assertEquals(0xff000000, pixel(43, 245));

		// Fingers 40 apart spreading to 600 zoom in, so the screen point (60, 60) lands inside the
		// ellipse on the picture.
		pinch(160, 200, 20, 300);
		click(R.id.btn_color_07_blue_093eff);
		tap(60, 60); // outside the ellipse on the screen, inside it on the zoomed picture
		assertEquals(BLUE, pixel(160, 250));
		assertEquals(WHITE, pixel(300, 20));
	}

	@Test
	public void brushPaintsAlongTheDrag() {
		launch();
		click(R.id.act_draw_btn_brush_mode);
		click(R.id.btn_color_07_blue_093eff);
		drag(60, 300, 260, 300);
		assertEquals(BLUE, pixel(100, 300));
		assertEquals(BLUE, pixel(220, 300));
		assertEquals(WHITE, pixel(100, 330));
	}

	@Test
	public void eraserShowsTheSceneAndFillResetsTheColourToRed() {
		launch();
		click(R.id.btn_color_07_blue_093eff);
		tap(160, 250);
		click(R.id.act_draw_btn_eraser_mode);
		drag(60, 300, 260, 300);
		// Erased pixels show the scene's colour picture, and pixels off the stroke keep the blue
		// fill.
		assertEquals(v.getSceneData().getColor().getPixel(100, 300), pixel(100, 300));
		assertEquals(BLUE, pixel(100, 330));
		// a picture put over the merged one shows
		Bitmap over = Bitmap.createBitmap(301, 21, Bitmap.Config.ARGB_8888);
		over.setPixel(300, 20, BLUE);
		v.setDrawBm(over);
		assertEquals(BLUE, pixel(300, 20));

		click(R.id.act_draw_btn_floodfill_mode);
		tap(300, 20);
		assertEquals(RED, pixel(300, 20));
	}

	@Test
	public void pinchZoomsAtMostThreeScrollPansWithinThePictureDoubleTapResets() {
		launch();
		click(R.id.act_draw_btn_scroll_mode);
		pinch(160, 200, 20, 300);
		// The spread asks for more than 3, and pinchScale stops at 3.
		assertEquals(3f, (float) ReflectionHelpers.getField(v, "pinchScale"), 0);
		float x = ReflectionHelpers.getField(v, "scaledPosX");
		drag(100, 100, 150, 100);
		assertEquals(x + 50, (float) ReflectionHelpers.getField(v, "scaledPosX"), 0.01);
		drag(100, 100, 2000, 100); // past the picture's left edge
		assertEquals(0f, (float) ReflectionHelpers.getField(v, "scaledPosX"), 0);
		drag(300, 100, -2000, 100); // past its right edge
		// The pan stops where the picture, drawn four times its width at pinchScale 3, has its
		// right edge at the screen's.
		float right = a.getScreenSize().x - 4 * v.getSavingBmp().getWidth();
		assertEquals(right, (float) ReflectionHelpers.getField(v, "scaledPosX"), 0.01);

		// Actions 0 and 1 are ACTION_DOWN and ACTION_UP; two taps 100 ms apart reset pinchScale to
		// 0.
		touch(0, 100, 100); // a double tap
		touch(1, 100, 100);
		idle(100);
		touch(0, 100, 100);
		touch(1, 100, 100);
		assertEquals(0f, (float) ReflectionHelpers.getField(v, "pinchScale"), 0);
	}
}
