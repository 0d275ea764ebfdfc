// Replacement for OpenCV's Android loader: loads the native library of the served OpenCV
// (org.openpnp:opencv) for this machine.
package org.opencv.android;

public class OpenCVLoader {

	public static boolean initDebug() {
		try {
			nu.pattern.OpenCV.loadLocally();
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
}
