// Replacement for OpenCV's Android bitmap glue, over the served OpenCV (org.openpnp:opencv): copies
// the colours of an ARGB_8888 Bitmap to and from an RGBA Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

	// Gives a CV_8UC4 RGBA Mat of the bitmap's pixels.
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] bytes = new byte[w * h * 4];
		for (int i = 0; i < pixels.length; i++) {
			bytes[i * 4] = (byte) (pixels[i] >> 16);
			bytes[i * 4 + 1] = (byte) (pixels[i] >> 8);
			bytes[i * 4 + 2] = (byte) pixels[i];
			bytes[i * 4 + 3] = (byte) (pixels[i] >> 24);
		}
		mat.create(h, w, CvType.CV_8UC4);
		mat.put(0, 0, bytes);
	}

	// Writes a CV_8UC1, CV_8UC3 or CV_8UC4 Mat of the bitmap's size into the bitmap.
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		Mat rgba = new Mat();
		if (mat.type() == CvType.CV_8UC1) {
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
		} else if (mat.type() == CvType.CV_8UC3) {
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
		} else if (mat.type() == CvType.CV_8UC4) {
			mat.copyTo(rgba);
		} else {
			throw new IllegalArgumentException("Mat type " + CvType.typeToString(mat.type()));
		}
		byte[] bytes = new byte[(int) (rgba.total() * 4)];
		rgba.get(0, 0, bytes);
		rgba.release();
		int[] pixels = new int[bytes.length / 4];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = (bytes[i * 4 + 3] & 0xff) << 24 | (bytes[i * 4] & 0xff) << 16
					| (bytes[i * 4 + 1] & 0xff) << 8 | (bytes[i * 4 + 2] & 0xff);
		}
		bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
	}
}
