package jp.norlalio.android;

import android.content.Context;
import android.widget.ImageView;

// The image button of the scene strip.
public class BtnImageView extends ImageView {

	public BtnImageView(Context context) {
		super(context);
	}
}
