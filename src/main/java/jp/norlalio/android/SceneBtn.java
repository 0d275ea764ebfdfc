/*
 * Makes a scene strip button that closes the menu, loads its scene's pictures at the activity's
 * screen size and shows the scene only if they loaded.
 */
package jp.norlalio.android;

import android.content.Context;
import android.view.View;

// A button of the scene strip that starts its scene.
public class SceneBtn extends BtnImageView implements View.OnClickListener {

	private final DrawActivity activity;
	private final SceneData sceneData;

	public SceneBtn(Context context, DrawActivity aActivity, SceneData aSceneData) {
		super(context);
		activity = aActivity;
		sceneData = aSceneData;
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		activity.closeMenu();
		SceneManager.loadSceneBmp(sceneData, getContext(), activity.getScreenSize());
		// loadSceneBmp sets no bitmaps when the picture cannot be read or decoded, so a failed
		// load never reaches initDrawView.
		if (sceneData.isReady()) {
			activity.initDrawView(sceneData);
		}
	}
}
