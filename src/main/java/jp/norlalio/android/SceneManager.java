package jp.norlalio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.norlalio.android.SceneData.Category;

public final class SceneManager {

	private SceneManager() {
	}

	// Reads the scene picture from the assets, fitted into the screen.
	public static void loadSceneBmp(SceneData sceneData, Context context, Point screenSize) {
		try {
			InputStream is = context.getAssets().open(
					"scene" + File.separator + sceneData.getCategoryStr()
							+ File.separator + sceneData.getName() + ".png");
			byte[] data = Utils.cvtInputStream2ByteArray(is);
			is.close();
			Bitmap colorBm = fitToScreen(data, screenSize);
			if (colorBm == null)
				return;
			// Dark lines of the picture are kept as the edges, the rest made transparent; a copy
			// of an opaque picture must be told that it has alpha now.
			Bitmap edgeBm = colorBm.copy(Bitmap.Config.ARGB_8888, true);
			edgeBm.setHasAlpha(true);
			DrawView.transp(edgeBm);
			sceneData.setBitmaps(colorBm, edgeBm);
		} catch (IOException e) {
			Log.w("loadSceneBmp", e.toString());
		}
	}

	public static SceneData makeFreeSceneData(Point screenSize) {
		SceneData sceneData = new SceneData(0, "free", Category.Free);
		Bitmap colorBm = Bitmap.createBitmap(screenSize.x, screenSize.y,
				Bitmap.Config.ARGB_8888);
		colorBm.eraseColor(Color.WHITE);
		sceneData.setBitmaps(colorBm, Bitmap.createBitmap(screenSize.x,
				screenSize.y, Bitmap.Config.ARGB_8888));
		return sceneData;
	}

	// Makes a colouring page from a photo; null when the bytes do not decode.
	public static SceneData makeSceneDataFromCameraData(byte[] data, Point screenSize) {
		Bitmap colorBm = fitToScreen(data, screenSize);
		if (colorBm == null)
			return null;
		// cvtEdgedBmp recycles its argument, so it gets a copy.
		Bitmap edgeBm = DrawView.cvtEdgedBmp(colorBm.copy(Bitmap.Config.ARGB_8888, true));
		DrawView.transp(edgeBm);
		SceneData sceneData = new SceneData(0, "camera", Category.Camera);
		sceneData.setBitmaps(colorBm, edgeBm);
		return sceneData;
	}

	private static Bitmap fitToScreen(byte[] data, Point screenSize) {
		if (data == null) // the picture could not be read
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, opts);
		if (opts.outWidth <= 0)
			return null;
		return Utils.createBitmapWithinSpecificSize(data, screenSize.x, screenSize.y, true);
	}
}
