// Stand-in for the i-mobile interstitial ad SDK (ad service, not rebuilt): it keeps which spots are
// registered and started, and the spots it was asked to show; it shows nothing.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ImobileSdkAd {

	private static final Set<String> registeredSpots = new HashSet<String>();
	private static final Set<String> startedSpots = new HashSet<String>();
	private static final List<String> shownSpots = new ArrayList<String>();

	private ImobileSdkAd() {
	}

	public static void registerSpotFullScreen(Activity activity, String publisherId,
			String mediaId, String spotId) {
		registeredSpots.add(spotId);
	}

	public static void start(String spotId) {
		if (registeredSpots.contains(spotId))
			startedSpots.add(spotId);
	}

	// A spot that is not registered and started shows nothing.
	public static void showAd(Activity activity, String spotId, ViewGroup parent) {
		if (startedSpots.contains(spotId))
			shownSpots.add(spotId);
	}

	public static void activityDestory() {
		registeredSpots.clear();
		startedSpots.clear();
		shownSpots.clear();
	}
}
