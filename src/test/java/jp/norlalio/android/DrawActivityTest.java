/*
 * Drives DrawActivity under Robolectric as a user would: launching, working the menu and the scene
 * strip, taking or picking a picture, saving, using the web layout, and going through pause, stop
 * and restart. Camera and gallery answers are fed back with receiveResult. The picture loading
 * posts its result back later, so the tests wait on the scene category or on a new toast before
 * asserting. Failures are checked by toast text and by the loading dialog being gone.
 */
package jp.norlalio.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.lululolo.paint.android.R;
import jp.norlalio.android.SceneData.Category;

@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest extends AppTestBase {

	@Test
	public void launchShowsDefaultScene() {
		launch();
		SceneData scene = v.getSceneData();
		assertEquals(Category.Lululolo, scene.getCategory());
		assertEquals("01", scene.getName());
		assertTrue(scene.isReady());
		Point screen = a.getScreenSize();
		// the 600x800 picture fitted into the screen's width
		assertEquals(screen.x, scene.getColor().getWidth());
		// Height follows the width's scale; on a 480-wide screen it would be 480 * 800 / 600 =
		// 640, and the delta of 1 covers a rounded result.
		assertEquals(screen.x * 800 / 600, scene.getColor().getHeight(), 1);
		// The edge bitmap is made from a copy of the colour bitmap, so the two heights match.
		assertEquals(scene.getColor().getHeight(), scene.getEdge().getHeight());
	}

	@Test
	public void menuSlidesTheGroupsInAndOut() {
		launch();
		View options = a.findViewById(R.id.act_draw_optiongrouplayout);
		View scenes = a.findViewById(R.id.act_draw_scenegrouplayout);
		click(R.id.act_draw_btn_menu);
		assertEquals(View.VISIBLE, scenes.getVisibility());
		assertEquals(View.VISIBLE, options.getVisibility());
		// The second click closes the menu: the scene group becomes INVISIBLE and keeps its space,
		// while the option group becomes GONE.
		click(R.id.act_draw_btn_menu);
		assertEquals(View.INVISIBLE, scenes.getVisibility());
		assertEquals(View.GONE, options.getVisibility());
		// The menu is reopened, then choosing scroll mode closes the scene group as well.
		click(R.id.act_draw_btn_menu);
		click(R.id.act_draw_btn_scroll_mode);
		assertEquals(View.INVISIBLE, scenes.getVisibility());
	}

	/**
	 * The strip's child 0 starts the camera, child 1 the gallery, child 12 the free page, and the
	 * SceneBtns sit between them.
	 */
	LinearLayout strip() {
		return (LinearLayout) a.findViewById(R.id.act_draw_scenelayout);
	}

	@Test
	public void sceneStripLoadsItsScenesAndScrolls() {
		launch();
		LinearLayout strip = strip();
		assertEquals(13, strip.getChildCount());
		// The gallery entry is hidden but still in the strip; galleryPictureBecomesAColouringPage
		// still reaches it with performClick.
		assertEquals(View.GONE, strip.getChildAt(1).getVisibility());
		assertTrue(strip.getChildAt(11) instanceof SceneBtn);
		assertFalse(strip.getChildAt(12) instanceof SceneBtn);
		assertNotNull(((SceneBtn) strip.getChildAt(2)).getDrawable()); // its icon
		// The third SceneBtn, child 4, loads Lululolo scene 03.
		strip.getChildAt(4).performClick();
		assertEquals("03", v.getSceneData().getName());
		assertEquals(Category.Lululolo, v.getSceneData().getCategory());

		HorizontalScrollView scroll = a.findViewById(R.id.act_draw_scenescroll);
		click(R.id.act_draw_btn_right_scroll_scene);
		// computeScroll applies the scroller's position as a drawn frame would; the right arrow
		// moves by one view width and the left arrow returns to 0.
		scroll.computeScroll(); // as the next frame would
		assertEquals(scroll.getWidth(), scroll.getScrollX());
		click(R.id.act_draw_btn_left_scroll_scene);
		scroll.computeScroll();
		assertEquals(0, scroll.getScrollX());
	}

	@Test
	public void freeSceneIsAWhitePageOfTheScreen() {
		launch();
		strip().getChildAt(12).performClick();
		SceneData scene = v.getSceneData();
		assertEquals(Category.Free, scene.getCategory());
		// The free page is the full screen, not fitted to a picture.
		assertEquals(a.getScreenSize().x, scene.getColor().getWidth());
		assertEquals(a.getScreenSize().y, scene.getColor().getHeight());
		assertEquals(WHITE, pixel(100, 400));
	}

	// A photo: a black rectangle on white.
	static byte[] photo() {
		// A default Paint fills in opaque black, so this draws a 100x100 black square; PNG is
		// lossless, so the edges decode as drawn.
		Bitmap b = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		b.eraseColor(WHITE);
		Paint p = new Paint();
		new Canvas(b).drawRect(50, 100, 150, 200, p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	// The photo fitted into the screen: 313x470, the rectangle from (78, 157) to (235, 313).
	void assertEdgesOfPhoto() throws InterruptedException {
		// Camera and gallery pictures both become Camera scenes, so the category change marks that
		// the loaded result has arrived.
		waitFor(() -> v.getSceneData().getCategory() == Category.Camera);
		Bitmap edge = v.getSceneData().getEdge();
		int dark = 0;
		// Row 235 is halfway down the rectangle, and columns 70 to 85 straddle its left side at x
		// 78; an opaque pixel whose blue channel is 50 or less counts as a dark edge.
		for (int x = 70; x < 86; x++)
			if (edge.getPixel(x, 235) >>> 24 == 0xff && (edge.getPixel(x, 235) & 0xff) <= 50)
				dark++;
		assertTrue(dark > 0);
		// x 156 is inside the rectangle and (20, 20) is in the white margin; both are expected
		// fully transparent.
		assertEquals(0, edge.getPixel(156, 235));
		assertEquals(0, edge.getPixel(20, 20));
	}

	// The camera app: it takes the photo into EXTRA_OUTPUT and answers RESULT_OK.
	void takePhoto(byte[] data) throws IOException {
		strip().getChildAt(0).performClick();
		// Child 0 asks for ACTION_IMAGE_CAPTURE with an EXTRA_OUTPUT uri; the photo bytes are
		// written there and RESULT_OK comes back with no data, as the camera app would answer.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
		OutputStream out = a.getContentResolver().openOutputStream(
				(Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		out.write(data);
		out.close();
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
	}

	// The user's pick comes back; waits until the user is told something.
	void answer(Intent request, Intent result) throws InterruptedException {
		// Counting toasts first lets waitFor tell a new toast from earlier ones.
		int toasts = ShadowToast.shownToastCount();
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, result);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
	}

	@Test
	public void cameraPhotoBecomesAColouringPage() throws Exception {
		launch();
		// no photo and an empty gallery
		strip().getChildAt(0).performClick();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		// With the output deleted and null result data, the activity has no photo to find.
		a.getContentResolver().delete((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null);
		answer(request, null);
		assertEquals("can't find the picture data", ShadowToast.getTextOfLatestToast());
		// a photo that cannot be read: the loading dialog goes
		strip().getChildAt(0).performClick();
		request = shadowOf(a).getNextStartedActivityForResult().intent;
		// A directory at the photo's path exists but cannot be decoded, which must show the load
		// failure and dismiss the loading dialog.
		new File(Utils.makeMediaPathFromUri(a, (Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))).mkdirs();
		answer(request, null);
		assertEquals("failed to load the scene data", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		takePhoto(photo());
		assertEdgesOfPhoto();

		// the next start, after a camera scene, shows the default scene
		controller.pause();
		launch();
		assertEquals("01", v.getSceneData().getName());

		// Three bytes give no bounds, so fitToScreen returns null and makeSceneDataFromCameraData
		// gives null, which the activity reports as a load failure.
		takePhoto(new byte[] { 1, 2, 3 });
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("failed to load the scene data", ShadowToast.getTextOfLatestToast());

		// one bound alone sets the scale of the 200x300 photo
		assertEquals(150, Utils.createBitmapWithinSpecificSize(photo(), 150, 0, false).getWidth());
		assertEquals(120, Utils.createBitmapWithinSpecificSize(photo(), 0, 120, false).getHeight());
	}

	@Test
	public void galleryPictureBecomesAColouringPage() throws Exception {
		launch();
		strip().getChildAt(1).performClick();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		// The picked picture's uri comes back as the result's data.
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		Uri picture = Uri.parse("content://pictures/1");
		shadowOf(a.getContentResolver()).registerInputStream(picture,
				new ByteArrayInputStream(photo()));
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
		assertEdgesOfPhoto();

		// a picture that cannot be opened, or read: the user is told and the loading dialog goes
		Uri unreadable = Uri.parse("content://pictures/2");
		// This uri opens, but its first read throws, unlike the file uri, which cannot be opened
		// at all.
		shadowOf(a.getContentResolver()).registerInputStream(unreadable, new InputStream() {
			public int read() throws IOException {
				throw new IOException("unreadable");
			}
		});
		// Each bad pick goes through the same path: the failure toast, then the dialog closed.
		for (Uri bad : new Uri[] { Uri.parse("file:///nowhere.png"), unreadable }) {
			strip().getChildAt(1).performClick();
			answer(shadowOf(a).getNextStartedActivityForResult().intent, new Intent().setData(bad));
			assertEquals("failed to load the scene data", ShadowToast.getTextOfLatestToast());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void resumeRestoresTheSceneAndThePicture() {
		launch();
		strip().getChildAt(4).performClick();
		// The tap fills with the default red; after pause and a new launch, the test expects the
		// scene, the red pixel and the untouched white corner to come back.
		tap(160, 250);
		controller.pause();
		launch();
		assertEquals("03", v.getSceneData().getName());
		assertEquals(RED, pixel(160, 250));
		assertEquals(WHITE, pixel(300, 20));
	}

	@Test
	public void saveWritesThePictureWithTheCopyright() throws IOException {
		launch();
		tap(160, 250);
		// An immutable copy keeps the picture as it was before the save, for comparing pixels
		// afterwards.
		Bitmap picture = v.getSavingBmp().copy(Bitmap.Config.ARGB_8888, false);
		click(R.id.act_draw_btn_save);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				a.getString(R.string.app_name));
		// The file name carries an eight-digit date and a six-digit time.
		File[] files = dir.listFiles((d, name) -> name.matches("poster_app_\\d{8}_\\d{6}\\.png"));
		assertEquals(1, files.length);
		Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
		assertEquals(picture.getPixel(160, 250), saved.getPixel(160, 250));
		int text = 0;
		for (int x = picture.getWidth() - 100; x < picture.getWidth(); x++)
			for (int y = picture.getHeight() - 25; y < picture.getHeight(); y++)
				if (saved.getPixel(x, y) != picture.getPixel(x, y))
					text++;
		assertTrue(text > 20);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));

		// the folder cannot be made, with DCIM on /proc: the user is told
		assertTrue(files[0].delete() && dir.delete() && dir.getParentFile().delete());
		java.nio.file.Files.createSymbolicLink(dir.getParentFile().toPath(), new File("/proc").toPath());
		click(R.id.act_draw_btn_save);
		assertEquals("failed to create the folder", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webLayoutOpensLoadsClosesAndSendsOtherHostsOut() {
		launch();
		View web = a.findViewById(R.id.act_draw_webview_layout);
		WebView webview = a.findViewById(R.id.act_draw_webview);
		click(R.id.act_draw_btn_brand_logo);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://apps.example/", shadowOf(webview).getLastLoadedUrl());
		click(R.id.act_draw_btn_close_web_layout);
		assertEquals(View.GONE, web.getVisibility());
		click(R.id.act_draw_btn_brand_logo);
		// Back while the web layout is open closes it instead of leaving.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, web.getVisibility());

		// A link on the brand's host returns false and stays in the WebView; any other host
		// returns true and goes out as ACTION_VIEW.
		assertFalse(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview,
				"http://brand.example/more"));
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview,
				"http://other.example/"));
		Intent out = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("http://other.example/", out.getDataString());

		// Back with the web layout closed kills the process.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void lifecycleShowsLoadingEnablesTouchAndStopsAndRestartsTheDrawThread() {
		// Built without launch, so the first tap falls inside the 500 ms before touch is enabled
		// and leaves the pixel white.
		controller = org.robolectric.Robolectric.buildActivity(DrawActivity.class).setup();
		a = controller.get();
		v = a.getDrawView();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		tap(160, 250); // touch comes on only 500 ms after onResume
		assertEquals(WHITE, pixel(160, 250));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		tap(160, 250);
		assertEquals(RED, pixel(160, 250));

		controller.pause();
		// While paused, the colour click and the tap change nothing and the draw thread is null.
		click(R.id.btn_color_07_blue_093eff);
		tap(160, 250);
		assertEquals(RED, pixel(160, 250));
		assertNull(ReflectionHelpers.getField(v, "dThread"));
		// restart starts a new draw thread.
		controller.stop().restart();
		assertTrue(((Thread) ReflectionHelpers.getField(v, "dThread")).isAlive());
		// The test expects true when a message is given and false for nulls.
		assertTrue(Utils.switchProgd(a, "", "loading"));
		assertFalse(Utils.switchProgd(a, null, null));
		controller.resume().pause().stop().destroy();
		// destroy frees the saving bitmap.
		assertNull(v.getSavingBmp());

		// the next activity gets a dialog of its own
		launch();
		assertTrue(Utils.switchProgd(a, "", "loading"));
		// The dialog is built on the new activity, not on the destroyed one.
		assertSame(a, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		assertFalse(Utils.switchProgd(a, null, null));
	}

	@Test
	public void adsLoadTheBannerAndShowTheRegisteredSpot() {
		launch();
		// The banner was given a request, and the first spot shown is I_MOBILE_SPOT_ID2.
		assertNotNull(ReflectionHelpers.getField(a.findViewById(R.id.adView), "request"));
		assertEquals(DrawActivity.I_MOBILE_SPOT_ID2, ((java.util.List<?>) ReflectionHelpers
				.getStaticField(jp.co.imobile.sdkads.android.ImobileSdkAd.class, "shownSpots")).get(0));
	}
}
