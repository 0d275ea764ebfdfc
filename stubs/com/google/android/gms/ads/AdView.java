// Stand-in for the AdMob banner view (ad service, not rebuilt): it keeps the last request and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	private AdRequest request;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest aRequest) {
		request = aRequest;
	}

	public void destroy() {
		request = null;
	}
}
