// Replacement for OpenCV's Android bitmap glue, over the served OpenCV (org.openpnp:opencv): copies
// the pixels of an ARGB_8888 Bitmap (RGBA bytes in memory) to and from a Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

	// Gives a CV_8UC4 RGBA Mat of the bitmap's pixels.
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		byte[] bytes = new byte[bmp.getWidth() * bmp.getHeight() * 4];
		bmp.copyPixelsToBuffer(ByteBuffer.wrap(bytes));
		mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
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
		bmp.copyPixelsFromBuffer(ByteBuffer.wrap(bytes));
	}
}
