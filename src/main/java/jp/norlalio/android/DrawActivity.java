/*
 * Runs the coloring screen: it sets up the palette, brush sizes, scene picker and slide-in menus,
 * then loads a scene into the DrawView and passes user choices on to it. On create, it tries to
 * restore the last scene and drawing from preferences and a saved PNG. If that fails, it loads the
 * first built-in scene. Pause writes the drawing back and stops the draw thread, and restart calls
 * reinit on it. Pictures from the camera or gallery are read on a worker thread, and a Handler
 * posts the result to the main thread, where the view is re-initialised. A toggling progress
 * dialog covers each load.
 */
package jp.norlalio.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.lululolo.paint.android.R;
import jp.norlalio.android.SceneData.Category;

/**
 * The selection fields (preSelectedModeView, preSelectedBrushThickness, preSelectedPalleteView)
 * remember the last highlighted button. Each new selection can then undo the earlier one's shading
 * or margin without scanning all the buttons.
 */
public class DrawActivity extends Activity {
	/**
	 * Private preference file that holds the three resume keys below. onPause writes or clears
	 * them, and onCreate reads them.
	 */
	private SharedPreferences prefs;
	private final String prefsName = "prefs";
	private final String prefs_key_resume_scene_name = "resume_scene_name";
	private final String prefs_key_resume_scene_category = "resume_scene_category";
	private final String prefs_key_resume_scene_bmp_path = "resume_scene_bmp_path";

	private Animation animInSceneScroll;
	private Animation animOutSceneScroll;

	private Animation animInOptionScroll;
	private Animation animOutOptionScroll;

	private DrawView drawView;
	private ProgressDialog progd;

	private LinearLayout optionGroupLayout;
	private LinearLayout sceneLayout;
	private LinearLayout sceneGroupLayout;
	private HorizontalScrollView sceneScroll;

	private LinearLayout webviewLayout;
	private WebView webview;

	private ImageView preSelectedModeView;
	private ImageView btnBrushMode;
	private ImageView btnPalleteRed;
	private ImageView preSelectedBrushThickness;
	private View preSelectedPalleteView;

	/**
	 * Scene names per category; each name is also the file name of its asset icon under
	 * icon/<category>/. makeSceneBtnList picks one array by category and falls back to
	 * lululoloSceneName for any category not matched.
	 */
	private final String[] commonSceneName = { "fishing", "football",
			"forest_animals", "free_diving", "insect_catching",
			"mountaineering", "ninja", "picnic", "red_leaves", "sea_bathing",
			"skie_slope", "toy", "windmill", "xmas", };
	private final String[] girlSceneName = { "bear", "bus", "butterfly", "cake_doughnut", "cat",
			"deer", "dog", "dolphin", "fairy", "flower_garden", "fruit", "penguin", "princess",
			"rabbit", };
	private final String[] boySceneName = { "ambulance", "dinosaur", "elephant", "excavator",
			"fire_engine", "helicopter", "lion", "octopus", "patrol_car", "plane", "racing_car",
			"rocket", "train", "ufo", };
	private final String[] lululoloSceneName = { "01", "02", "03", "04", "05", "06", "07", "08",
			"09", "10" 
	};

	/**
	 * Stroke widths handed directly to DrawView.setStrokeWidth by the three brush-size buttons;
	 * the small size is the one applied at start.
	 */
	private final int brushSizeLarge = 45;
	private final int brushSizeMedium = 30;
	private final int brushSizeSmall = 15;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; they must
	 * stay distinct.
	 */
	private final int request_camera = 1;
	private final int request_gallary = 2;

	// saving valiable
	private Uri cameraOutputUri;

	/**
	 * Cached width of the scene strip, filled lazily on first arrow tap because getWidth returns 0
	 * until the view has been laid out.
	 */
	private int sceneScrollWidth = 0;

	private Display display;
	private Point screenSize = new Point();

	// Action Event
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: screenSize must be filled before any scene is built, and findViews
		// must run before initColorPalette and initBrushSizeBtns, because both call into drawView.
		super.onCreate(savedInstanceState);

		// preferenceの呼び出し
		prefs = getSharedPreferences(prefsName, MODE_PRIVATE);

		// 端末の音量ボタン用のストリーム設定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		setContentView(R.layout.activity_draw);

		initDisplayInfo();
		findViews();
		initColorPalette();
		initBrushSizeBtns();
		initSceneLayout();
		initAnimations();

		// Flood fill is the mode highlighted at start, so its button is the first value of
		// preSelectedModeView.
		shadingSelectedMode((ImageView) findViewById(R.id.act_draw_btn_floodfill_mode));

		// Links whose host matches the code's own domain load inside the WebView (returning
		// false). Any other link is handed to an ACTION_VIEW intent, and returning true stops the
		// WebView from loading it too.
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// パースしてホストが自社かを判断
				boolean isExternalLoaded = true;
				Uri uri = Uri.parse(url);

				// 独自ドメインと一致していれば内部リンクの読み込み
				if ("brand.example".equals(uri.getHost())) {
					isExternalLoaded = false;
				}

				// 外部リンクの場合は分岐
				if (isExternalLoaded) {
					// 外部の本場を開く場合にはインテントを飛ばして判断(他のアプリケーションに移行されるように)
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					startActivity(intent);
				}
				return isExternalLoaded;
			}
		});

		// WebSettingオブジェクトを取得
		WebSettings settings = webview.getSettings();
		// ズームコントロールの表示ON
		settings.setBuiltInZoomControls(true);

		// 指定したURLへ遷移
		if (webview != null) {
			webview.loadUrl("http://apps.example/");
		}
		
		// Admob
		AdView adView = (AdView)findViewById(R.id.adView);
		// The emulator and one listed device get test ads instead of live ones.
		AdRequest adRequest = new AdRequest.Builder()
		  .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)       // エミュレータでテスト
		  .addTestDevice("TEST_DEVICE_ID")  // 登録したデバイスでテスト
		  .build();
		adView.loadAd(adRequest);

		// 前回のデータが有ればロード
		String sceneName = prefs.getString(prefs_key_resume_scene_name,
				commonSceneName[0]);
		String sceneCategory = prefs.getString(
				prefs_key_resume_scene_category, "common");
		String resumeBmFilePath = prefs.getString(
				prefs_key_resume_scene_bmp_path, null);
		Log.d("onCreate resume", "sceneName: " + sceneName);
		Log.d("onCreate resume", "sceneCategory: " + sceneCategory);
		Log.d("onCreate resume", "resumeBmFilePath: " + resumeBmFilePath);
		// Only these category strings may be resumed; any other stored category, such as a camera
		// scene, skips restore.
		if (sceneCategory.equals("common")
				|| sceneCategory.equals("girl")
				|| sceneCategory.equals("boy")
				|| sceneCategory.equals("FREE")
				|| sceneCategory.equals("lululolo")) {
			if (resumeBmFilePath != null) {
				File resumeBmpFile = new File(resumeBmFilePath);
				if (resumeBmpFile.exists()) {
					SceneData sceneData = new SceneData(0, sceneName,
							SceneData.str2EnumCategoty(sceneCategory));
					// A free scene is rebuilt from the current screen size, not loaded by name, so
					// the stored name is ignored for it.
					if (sceneData.getCategory() == Category.Free) {
						sceneData = SceneManager.makeFreeSceneData(screenSize);
					} else {
						SceneManager.loadSceneBmp(sceneData, this, screenSize);
					}
					if (sceneData.isReady()) {
						// BitmapFactory returns an immutable bitmap. It is drawn into a fresh
						// ARGB_8888 bitmap so that the DrawView can keep painting on it, and the
						// decoded original is then recycled.
						Bitmap tempBm = BitmapFactory
								.decodeFile(resumeBmpFile.getAbsolutePath());
						if (tempBm != null) {
							Bitmap resumeBmMutable = Bitmap
									.createBitmap(tempBm.getWidth(),
											tempBm.getHeight(),
											Bitmap.Config.ARGB_8888);
							Canvas tempCanvas = new Canvas(resumeBmMutable);
							tempCanvas.drawBitmap(tempBm, 0, 0, null);
							tempBm.recycle();

							// initDrawView must run before setDrawBm so the saved strokes go over
							// the freshly loaded scene. The return skips the default scene setup
							// below.
							initDrawView(sceneData);
							drawView.setDrawBm(resumeBmMutable);
							return;
						} else {
							Log.w("onCreate", "tempBm == null");
						}
					} else {
						Log.w("onCreate", "!sceneData.isReady()");
					}
				} else {
					Log.w("onCreate", "!resumeBmpFile.exists()");
				}
			} else {
				Log.w("onCreate", "resumeBmFilePath == null");
			}
		} else {
			Log.w("onCreate", "not Categoty Match");
		}

		// 前回のータが無い場合は通常通りの初期化
		SceneData sceneData = new SceneData(0, lululoloSceneName[0],
				Category.Lululolo);
		// Default start: the first built-in scene of the Lululolo set. If its bitmap does not
		// load, the view stays uninitialised and only a toast is shown.
		SceneManager.loadSceneBmp(sceneData, this, screenSize);
		if (sceneData.isReady()) {
			initDrawView(sceneData);
		} else {
			Toast.makeText(this, "シーンの読み込みに失敗しました \nもう一度お試しください",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		System.out.println("onResume");
		super.onResume();
		Sound.onResume();

		// Shows the loading dialog; 500 ms later the same toggle call hides it and turns touch
		// back on, after onPause turned it off.
		switchProgd("", "loading");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				switchProgd(null, null);
				drawView.setCanTouch(true);
			}
		}, 500);

	}

	@Override
	protected void onRestart() {
		System.out.println("onRestart");
		super.onRestart();
		drawView.reinit();
	}

	@Override
	protected void onPause() {
		System.out.println("onPause");
		super.onPause();
		Sound.onPause();

		drawView.setCanTouch(false);

		// 中断状態の時、drawBMを保存（CAMERAカテゴリーは除外）
		Log.d("onPause resumeData reserve", "onPause");
		SceneData sceneData = drawView.getSceneData();
		if (sceneData != null) {
			if (sceneData.getCategory() == Category.Camera) {
				prefs.edit().clear().commit();
				Log.d("onDestroy resumeData reserve",
						"sceneData.getCategory() == SceneData.Category.Camera");
			} else {
				File resumeFile = this.saveDrawBm("resume_scene", false);
				if (resumeFile != null) {
					prefs.edit()
							.putString(prefs_key_resume_scene_name,
									sceneData.getName())
							.putString(prefs_key_resume_scene_category,
									sceneData.getCategoryStr())
							.putString(prefs_key_resume_scene_bmp_path,
									resumeFile.getAbsolutePath()).commit();
				}
			}
		} else {
			Log.d("onDestroy resumeData reserve", "sceneData == null");
			prefs.edit().clear().commit();
		}
		// The draw thread is stopped after the bitmap has been read for saving.
		drawView.killDThread();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Cleanup runs before super.onDestroy: the DrawView and sound are finished, the banner
		// AdView is destroyed and emptied, and the full-screen ad SDK is told the activity is
		// going away.
		if (drawView != null)
			drawView.finish();
		Sound.finish();

		// Admob
		// AdView を findViewById() に渡して参照を取得
		AdView adView = (AdView) this.findViewById(R.id.adView);
		// AdView の破棄
		adView.destroy();
		adView.removeAllViews();

		ImobileSdkAd.activityDestory();

		super.onDestroy();
	}

	// drawViewの初期化
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		System.out.println("onActivityResult-------------------------------------");

		switch (requestCode) {
		// Up to three sources are tried in turn until a file exists: the URI in the result intent,
		// the output URI set in onClickCamera, and the newest image registered by the camera. The
		// empty File("") serves as the "not found yet" value that each exists() check tests.
		case request_camera:
			// カメラから撮影
			if (resultCode == Activity.RESULT_OK) {
				File fileFromCam = new File("");
				if (data != null && data.getData() != null) {
					fileFromCam = new File(Utils.makeMediaPathFromUri(this,
							data.getData()));
					System.out.println("data.getData(): " + data.getData());
					System.out.println("data.getData().toString() :"
							+ data.getData().toString());
					if (!fileFromCam.exists())
						Log.w("onActivityResult",
								"cant get file from data.getData()");
				}
				if (!fileFromCam.exists()) {
					fileFromCam = new File(Utils.makeMediaPathFromUri(this,
							this.cameraOutputUri));
					if (!fileFromCam.exists())
						Log.w("onActivityResult",
								"cant get file from cameraOutputUri");
				}

				if (!fileFromCam.exists()) {
					Uri latestUri = Utils
							.makeLatestRegistedCameraImageUri(this);
					if (latestUri != null)
						fileFromCam = new File(Utils.makeMediaPathFromUri(this,
								latestUri));
					if (!fileFromCam.exists())
						Log.w("onActivityResult",
								"cant get file from LatestUri");
				}

				if (fileFromCam.exists()) {
					switchProgd(null, "loading……");
					final File ffile = fileFromCam;
					final Handler handler = new Handler();
					// Reading and decoding run off the main thread. Every outcome, whether
					// success, null scene data or an I/O error, is posted back through the
					// handler, which was created on the main thread, so the UI calls and the
					// dialog toggle happen there.
					Thread thread = new Thread(new Runnable() {
						public void run() {
							try {
								FileInputStream fis = new FileInputStream(
										ffile);
								byte[] filedata = Utils
										.cvtInputStream2ByteArray(fis);
								fis.close();

								final SceneData sceneData = SceneManager
										.makeSceneDataFromCameraData(filedata,
												screenSize);

								if (sceneData == null) {
									handler.post(new Runnable() {
										public void run() {
											Toast.makeText(DrawActivity.this,
													"failed to load the scene data",
													Toast.LENGTH_LONG).show();
											switchProgd(null, null);
										}
									});
								} else {
									handler.post(new Runnable() {
										public void run() {
											// The old scene is finished before the new one is
											// initialised into the same DrawView.
											drawView.finish();
											initDrawView(sceneData);
											switchProgd(null, null);
										}
									});
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
								postLoadFailed(handler);
							} catch (IOException e) {
								e.printStackTrace();
								postLoadFailed(handler);
							}
						}
					});
					thread.start();

				} else {
					Toast.makeText(DrawActivity.this,
							"can't find the picture data", Toast.LENGTH_LONG)
							.show();
				}
			}
			break;

		// Gallery images are read through the ContentResolver as a stream. They go through the
		// same decoding path as camera photos, so a gallery picture also becomes a camera-category
		// scene.
		case request_gallary:
			// SD内から読み込み
			if (data != null && data.getData() != null) {
				switchProgd(null, "loading……");
				final Handler handler = new Handler();
				final Intent fdata = data;
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							InputStream in = getContentResolver()
									.openInputStream(fdata.getData());
							byte[] gdata = Utils.cvtInputStream2ByteArray(in);
							in.close();

							final SceneData sceneData = SceneManager
									.makeSceneDataFromCameraData(gdata,
											screenSize);
							if (sceneData == null) {
								handler.post(new Runnable() {
									public void run() {
										Toast.makeText(DrawActivity.this,
												"failed to load the scene data",
												Toast.LENGTH_LONG).show();
										switchProgd(null, null);
									}
								});
							} else {
								handler.post(new Runnable() {
									public void run() {
										drawView.finish();
										initDrawView(sceneData);
										switchProgd(null, null);
									}
								});
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							postLoadFailed(handler);
						} catch (IOException e) {
							e.printStackTrace();
							postLoadFailed(handler);
						}
					}
				});
				thread.start();
			}
			break;

		default:
			Log.w("onActivityResult", "no match RequestCode");
			break;
		}
	}

	// Run from the loading thread when the picture cannot be read: tells the user and hides the
	// loading dialog on the main thread.
	private void postLoadFailed(Handler handler) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(DrawActivity.this, "failed to load the scene data",
						Toast.LENGTH_LONG).show();
				switchProgd(null, null);
			}
		});
	}

	/**
	 * Caches the views that are used again after setup and registers the full-screen ad spot; it
	 * must run before any method that uses drawView.
	 */
	private void findViews() {
		this.drawView = (DrawView) findViewById(R.id.drawview);
		sceneGroupLayout = (LinearLayout) findViewById(R.id.act_draw_scenegrouplayout);
		sceneScroll = (HorizontalScrollView) findViewById(R.id.act_draw_scenescroll);
		sceneLayout = (LinearLayout) findViewById(R.id.act_draw_scenelayout);
		optionGroupLayout = (LinearLayout) findViewById(R.id.act_draw_optiongrouplayout);
		btnBrushMode = (ImageView) findViewById(R.id.act_draw_btn_brush_mode);
		webview = (WebView) findViewById(R.id.act_draw_webview);
		this.webviewLayout = (LinearLayout) findViewById(R.id.act_draw_webview_layout);

		initAdView();
	}

	protected static final String I_MOBILE_PUBLISHER_ID = "YOUR_PUBLISHER_ID";
	protected static final String I_MOBILE_MEDIA_ID = "YOUR_MEDIA_ID";
	protected static final String I_MOBILE_SPOT_ID2 = "YOUR_SPOT_ID";

	/**
	 * The spot must be registered before start and before the showAd call in initDrawView.
	 */
	private void initAdView() {
		ImobileSdkAd.registerSpotFullScreen(this, I_MOBILE_PUBLISHER_ID,
				I_MOBILE_MEDIA_ID, I_MOBILE_SPOT_ID2);
		ImobileSdkAd.start(I_MOBILE_SPOT_ID2);
	}

	/**
	 * Each listener carries its ARGB color as an int, with the alpha byte set to ff so that every
	 * color is opaque. At start red is applied, and its button gets the selected margin.
	 */
	private void initColorPalette() {
		btnPalleteRed = (ImageView) findViewById(R.id.btn_color_01_red_ff0000);
		findViewById(R.id.btn_color_01_red_ff0000).setOnClickListener(
				new ColorBtnClickListener(0xffff0000));
		findViewById(R.id.btn_color_02_orange_ff8c0a).setOnClickListener(
				new ColorBtnClickListener(0xffff8c0a));
		findViewById(R.id.btn_color_03_yellow_ffe600).setOnClickListener(
				new ColorBtnClickListener(0xffffe600));
		findViewById(R.id.btn_color_04_yellowish_green_87db00)
				.setOnClickListener(
						new ColorBtnClickListener(0xff87db00));
		findViewById(R.id.btn_color_05_green_0db000).setOnClickListener(
				new ColorBtnClickListener(0xff0db000));
		findViewById(R.id.btn_color_06_light_blue_24ccff).setOnClickListener(
				new ColorBtnClickListener(0xff24ccff));
		findViewById(R.id.btn_color_07_blue_093eff).setOnClickListener(
				new ColorBtnClickListener(0xff093eff));
		findViewById(R.id.btn_color_08_violet_851ed4).setOnClickListener(
				new ColorBtnClickListener(0xff851ed4));
		findViewById(R.id.btn_color_09_pink_ff57b1).setOnClickListener(
				new ColorBtnClickListener(0xffff57b1));
		findViewById(R.id.btn_color_10_pale_orange_ffcebf).setOnClickListener(
				new ColorBtnClickListener(0xffffcebf));
		findViewById(R.id.btn_color_11_brown_b35918).setOnClickListener(
				new ColorBtnClickListener(0xffb35918));
		findViewById(R.id.btn_color_12_gray_454545).setOnClickListener(
				new ColorBtnClickListener(0xff454545));

		findViewById(R.id.btn_color_ffffffff).setOnClickListener(
				new ColorBtnClickListener(0xffffffff));

		setColor(Color.RED);
		popSelectedPalletteColor(findViewById(R.id.btn_color_01_red_ff0000));
	}

	/**
	 * Every scene change goes through here: camera, gallery, free and resumed scenes. Each call
	 * restarts the scene music and asks the full-screen ad SDK to show an ad over the root layout.
	 */
	public void initDrawView(SceneData aSceneData) {
		this.activeSceneData = aSceneData;
		drawView.init(aSceneData, screenSize);

		Sound.loadSceneBGM(this, 1);
		Sound.playSceneBGM();

		Log.d(getClass().getSimpleName(),"debug:i-mobileインタースティシャル広告 showAd");
		ViewGroup adLayout = (ViewGroup)findViewById(R.id.root);
		ImobileSdkAd.showAd(DrawActivity.this, I_MOBILE_SPOT_ID2, adLayout);
	}

	private void initSceneLayout() {
		// Fills the scene strip in this order: camera button, a hidden gallery button, the
		// built-in Lululolo scenes and the free-drawing button. removeAllViews makes a second call
		// rebuild the strip instead of appending duplicates.
		int sceneBtnSizePx = Utils.convertDPtoPX(this, 80);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				sceneBtnSizePx, sceneBtnSizePx, 0);

		ImageView cameraBtn = new BtnImageView(this);
		cameraBtn.setLayoutParams(params);
		cameraBtn.setImageResource(R.drawable.btn_camera_mode);
		cameraBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickCamera(arg0);
			}
		});

		ImageView galleryBtn = new BtnImageView(this);
		galleryBtn.setLayoutParams(params);
		galleryBtn.setImageResource(R.drawable.btn_camera_mode);
		galleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickGallary(arg0);
			}
		});
		galleryBtn.setVisibility(View.GONE);

		sceneLayout.removeAllViews();
		sceneLayout.addView(cameraBtn);
		sceneLayout.addView(galleryBtn);

		ArrayList<SceneBtn> sceneList = makeSceneBtnList(Category.Lululolo);
		for (int i = 0; i < sceneList.size(); i++) {
			sceneLayout.addView(sceneList.get(i));
		}

		BtnImageView freeSceneBtn = new BtnImageView(this);
		freeSceneBtn.setLayoutParams(params);
		freeSceneBtn.setImageResource(R.drawable.btn_free_mode);
		freeSceneBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickFreeScene(v);

			}
		});
		sceneLayout.addView(freeSceneBtn);
	}

	/**
	 * Builds one 80dp SceneBtn for each name in the chosen array, with 5dp padding and a shared
	 * background. The ids in the SceneData follow the array index.
	 */
	private ArrayList<SceneBtn> makeSceneBtnList(Category aCategory) {
		ArrayList<SceneBtn> sceneList = new ArrayList<SceneBtn>();
		int sceneBtnSizePx = Utils.convertDPtoPX(this, 80);
		int sceneBtnPaddingPx = Utils.convertDPtoPX(this, 5);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(sceneBtnSizePx, sceneBtnSizePx,
				0);
		Drawable sceneBtnBackground = getResources().getDrawable(
				R.drawable.background_scene_btn);

		String[] sceneNameArray = lululoloSceneName;
		if (aCategory == Category.Boy)
			sceneNameArray = boySceneName;
		else if (aCategory == Category.Girl)
			sceneNameArray = girlSceneName;
		else if (aCategory == Category.Commom)
			sceneNameArray = commonSceneName;

		for (int i = 0; i < sceneNameArray.length; i++) {
			SceneData sceneData = new SceneData(i, sceneNameArray[i],
					aCategory);
			SceneBtn sceneBtn = new SceneBtn(this, this, sceneData);
			// Loads the icon from assets at icon/<category>/<name>.png, for example
			// icon/common/fishing.png for the first common scene. If the asset is missing, the
			// IOException is logged and the button keeps no image.
			try {
				Bitmap sceneIcon = BitmapFactory.decodeStream(getAssets().open(
						"icon" + File.separator + sceneData.getCategoryStr()
								+ File.separator + sceneData.getName() + ".png"));
				sceneBtn.setImageBitmap(sceneIcon);
			} catch (IOException e) {
				e.printStackTrace();
			}
			sceneBtn.setLayoutParams(params);
			sceneBtn.setPadding(sceneBtnPaddingPx, sceneBtnPaddingPx,
					sceneBtnPaddingPx, sceneBtnPaddingPx);
			sceneBtn.setBackgroundDrawable(sceneBtnBackground);
			sceneList.add(sceneBtn);
		}

		return sceneList;
	}

	/**
	 * Visibility changes ride on the option animations. The in-animation shows both panels as it
	 * starts, so they are visible while sliding in. The out-animation removes them only when it
	 * ends: the option panel becomes GONE and the scene panel INVISIBLE.
	 */
	private void initAnimations() {
		animInSceneScroll = AnimationUtils.loadAnimation(this,
				R.anim.scene_scroll_translate_in);
		animOutSceneScroll = AnimationUtils.loadAnimation(this,
				R.anim.scene_scroll_translate_out);
		animInOptionScroll = AnimationUtils.loadAnimation(this,
				R.anim.option_scroll_translate_in);
		animOutOptionScroll = AnimationUtils.loadAnimation(this,
				R.anim.option_scroll_translate_out);

		animInOptionScroll.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				optionGroupLayout.setVisibility(View.VISIBLE);
				sceneGroupLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		animOutOptionScroll.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				optionGroupLayout.setVisibility(View.GONE);
				sceneGroupLayout.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * A palette tap sets the color and lifts the button. If the view is in scroll mode, it also
	 * switches to brush mode, so the new color can be used right away; eraser, brush and fill
	 * modes are kept.
	 */
	class ColorBtnClickListener implements View.OnClickListener {
		private int color = 0;

		ColorBtnClickListener(int aColor) {
			this.color = aColor;
		}

		@Override
		public void onClick(View v) {
			System.out.println("color " + color);
			setColor(color);
			popSelectedPalletteColor(v);

			// スクロールモードならブラシモードに変更、ブラシ、消しゴムはそのまま
			if (drawView.getCurrentMode() == DrawView.Mode.Scroll) {
				drawView.onBrushMode();
				shadingSelectedMode(btnBrushMode);
			}
		}
	}

	private void initBrushSizeBtns() {
		findViewById(R.id.act_draw_btn_brush_large)
				.setOnClickListener(new BrushSizeBtnClickListener(brushSizeLarge));
		findViewById(R.id.act_draw_btn_brush_medium)
				.setOnClickListener(new BrushSizeBtnClickListener(brushSizeMedium));
		findViewById(R.id.act_draw_btn_brush_small)
				.setOnClickListener(new BrushSizeBtnClickListener(brushSizeSmall));
		shadingSelectedBrushThickness((ImageView) findViewById(R.id.act_draw_btn_brush_small));
		setBrushStrokeWidth(brushSizeSmall);
	}

	/**
	 * Sets the stroke width and highlights the chosen size. Unless the eraser is active, it
	 * switches to brush mode, which also closes the menu. The brush mode button is shaded in every
	 * case, including while erasing.
	 */
	class BrushSizeBtnClickListener implements View.OnClickListener {
		private int width = 0;

		BrushSizeBtnClickListener(int aWidth) {
			this.width = aWidth;
		}

		@Override
		public void onClick(View v) {
			setBrushStrokeWidth(width);
			shadingSelectedBrushThickness((ImageView) v);
			if (drawView.getCurrentMode() != DrawView.Mode.Eraser) {
				onClickBrushMode(btnBrushMode);
			}
			shadingSelectedMode(btnBrushMode);
		}
	}

	public void setColor(int aColor) {
		drawView.setColor(aColor);
	}

	public void setBrushStrokeWidth(int aWidth) {
		drawView.setStrokeWidth(aWidth);
	}

	// 端末のキーを押した場合
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key the method returns true, so the event is consumed. If the web layer is
		// showing, back only hides it; otherwise the whole process is killed instead of going back
		// through the activity stack.
		boolean swFinishApp = true;

		// バックキーを処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// WEBレイアウトを閉じるか、アプリ終了
			if (webviewLayout.getVisibility() == View.VISIBLE) {
				webviewLayout.setVisibility(View.GONE);
			} else {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		} else {
			swFinishApp = super.onKeyDown(keyCode, event);
		}

		return swFinishApp;
	}

	/**
	 * Left empty, so the framework's default back handling, which would finish the activity, does
	 * not run.
	 */
	@Override
	public void onBackPressed() {
		// 何もしない
	}

	/**
	 * The selected palette button is shown by a 5dp top margin. Example: tapping orange after red
	 * resets red's margins to 0 and gives orange a top margin of 5dp, converted to px.
	 */
	public void popSelectedPalletteColor(View v) {
		if (this.preSelectedPalleteView != null) {
			LinearLayout.LayoutParams preParams = (LinearLayout.LayoutParams) this.preSelectedPalleteView
					.getLayoutParams();
			preParams.setMargins(0, 0, 0, 0);
		}

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		params.setMargins(0, Utils.convertDPtoPX(this, 5), 0, 0);
		v.setLayoutParams(params);
		this.preSelectedPalleteView = v;
	}

	/**
	 * The eraser button takes the palette's selected margin, so no color looks active.
	 * onClickFloodFillMode later resets the color to red for this reason.
	 */
	public void onClickEraserMode(View v) {
		System.out.println("onerasermode");
		drawView.onEraserMode();
		popSelectedPalletteColor(v);
		shadingSelectedMode(btnBrushMode);
	}

	public void onClickBrushMode(View v) {
		closeMenu();
		drawView.onBrushMode();
		shadingSelectedMode((ImageView) v);
	}

	public void onClickFloodFillMode(View v) {
		closeMenu();
		if (drawView.getCurrentMode() == DrawView.Mode.Eraser) {
			setColor(Color.RED);
			popSelectedPalletteColor(btnPalleteRed);
		}
		drawView.onFloodFillMode();
		shadingSelectedMode((ImageView) v);
	}

	public void onClickScrollMode(View v) {
		closeMenu();
		drawView.onScrollMode();
		shadingSelectedMode((ImageView) v);
	}

	/**
	 * Shades the given mode button with a semi-transparent black filter and clears the filter on
	 * the previous one, so only one mode button is shaded at a time.
	 */
	public void shadingSelectedMode(ImageView iv) {
		if (preSelectedModeView != null) {
			preSelectedModeView.setColorFilter(0);
		}
		iv.setColorFilter(0x55000000);
		preSelectedModeView = iv;
	}

	public void shadingSelectedBrushThickness(ImageView iv) {
		if (preSelectedBrushThickness != null) {
			preSelectedBrushThickness.setColorFilter(0);
		}
		iv.setColorFilter(0x55000000);
		preSelectedBrushThickness = iv;
	}

	/**
	 * The scene panel's visibility decides the direction. The out-animation's end listener is what
	 * hides it, so tapping again during a slide-out still sees it as visible.
	 */
	public void onClickMenu(View v) {
		if (sceneGroupLayout.getVisibility() == View.VISIBLE) {
			this.optionGroupLayout.startAnimation(animOutOptionScroll);
			this.sceneGroupLayout.startAnimation(animOutSceneScroll);
		} else {
			this.optionGroupLayout.startAnimation(animInOptionScroll);
			this.sceneGroupLayout.startAnimation(animInSceneScroll);
		}
	}

	/**
	 * Plays the out-animation even if the menu is already hidden; the end listener then sets the
	 * same hidden states again.
	 */
	public void closeMenu() {
		this.optionGroupLayout.startAnimation(animOutOptionScroll);
		this.sceneGroupLayout.startAnimation(animOutSceneScroll);
	}

	/**
	 * The output URI is kept in a field so that onActivityResult can find the photo when the
	 * camera returns no data URI.
	 */
	public void onClickCamera(View v) {
		closeMenu();
		cameraOutputUri = Utils.makeCameraImageJpgUri(this,
				getResources().getString(R.string.app_name) + "_temp" + ".jpg");
		System.out.println(cameraOutputUri.toString());
		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraOutputUri);
		startActivityForResult(intent, request_camera);
	}

	/**
	 * The current scene is finished before the picker opens, and the new scene is initialised when
	 * the result arrives.
	 */
	public void onClickGallary(View v) {
		closeMenu();
		drawView.finish();

		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, request_gallary);
	}

	public void onClickFreeScene(View v) {
		closeMenu();
		initDrawView(SceneManager.makeFreeSceneData(screenSize));
	}

	public void onClickSave(View v) {
		closeMenu();

		saveDrawBm(null, true);
		Sound.playSoundSave();
	}

	/**
	 * DrawBitmapが持つ情報をPNGファイルとして、SDカードに保存します。 ファイル名が設定されていない場合は、デフォルトのファイル名で保存します。
	 * 
	 * @param fileName
	 *            ファイル名
	 * @param showToastAndSendBro
	 *            著作権表記の描画と、sendBroadcastによる保存したファイルの再スキャンを実行
	 * @return 保存したファイル。失敗した場合はnull
	 */
	private File saveDrawBm(String fileName, boolean showToastAndSendBro) {
		Bitmap savebm = drawView.getSavingBmp().copy(Bitmap.Config.ARGB_8888,
				true);
		if (savebm == null)
			return null;

		if (showToastAndSendBro)
			drawCopyright(savebm);
		File outputFile = getBmpOutputFile(fileName);
		// getBmpOutputFile has already told the user when the folder cannot be made.
		if (outputFile == null) {
			savebm.recycle();
			return null;
		}

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(outputFile);
			savebm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			if (showToastAndSendBro) {
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
						.parse("file://"
								+ Environment.getExternalStorageDirectory())));
				Utils.registAndroidDB(this, outputFile.getName(),
						outputFile.getAbsolutePath());
			}
			savebm.recycle();
		} catch (IOException e) {
			Toast.makeText(this, "failed to save", Toast.LENGTH_LONG).show();
			savebm.recycle();
			e.printStackTrace();
			return null;
		}
		return outputFile;
	}

	/**
	 * The text is placed at its right end and bottom with a 10% margin. Example: on a 600x800
	 * bitmap, a text width of 100 gives x = 600 - 110 = 490, and a font bottom of 5 gives y = 800
	 * - (int)5.5 = 795.
	 */
	private void drawCopyright(Bitmap bm) {
		Paint p = new Paint();
		p.setTextSize(20);
		p.setColor(Color.BLACK);
		FontMetrics fontMetrics = p.getFontMetrics();

		String text = "ⓒEXAMPLE／CORP";
		float twidth = p.measureText(text);

		Canvas c = new Canvas(bm);
		c.drawText(text, bm.getWidth() - (int) (twidth * 1.1),
				bm.getHeight() - (int) (fontMetrics.bottom * 1.1), p);
	}

	// URL表示
	public void onClickBrandLogo(View v) {
		webviewLayout.setVisibility(View.VISIBLE);
	}

	public void onClickCloseWebLayout(View v) {
		webviewLayout.setVisibility(View.GONE);
	}

	public void consumeTouchEvent(View v) {
		// 下位レイヤーへのタッチイベントの消費
	}

	// シーン選択スクロールの横スクロール
	public void onClickLeftScrollScene(View v) {
		// Each arrow tap scrolls by one full visible width. Example: a 480px-wide strip moves by
		// -480 for left and by +480 for right.
		if (this.sceneScrollWidth == 0)
			this.sceneScrollWidth = sceneScroll.getWidth();
		sceneScroll.smoothScrollBy(-this.sceneScrollWidth, 0);
	}

	public void onClickRightScrollScene(View v) {
		if (this.sceneScrollWidth == 0)
			this.sceneScrollWidth = sceneScroll.getWidth();
		sceneScroll.smoothScrollBy(this.sceneScrollWidth, 0);
	}

	// 保存するためのBitmapのFileを作成し、アプリフォルダ内のFile場所を返します。
	public File getBmpOutputFile(String filename) {
		// Files go to DCIM/<app name>/. A null name becomes poster_app_<yyyyMMdd_HHmmss>.png, so
		// each user save gets a new file, while the fixed "resume_scene" name is overwritten on
		// each pause. If the folder cannot be created, the method shows a toast and returns null.
		String app = getString(R.string.app_name);
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
				app);
		if (mediaStorageDir.exists() || mediaStorageDir.mkdirs()) {
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
					.format(new Date());
			String appName = "poster_app";
			if (filename == null) {
				filename = appName + "_" + timeStamp + ".png";
			}

			File pictureFile = new File(mediaStorageDir.getPath()
					+ File.separator + filename);
			return pictureFile;
		} else {
			System.out.println("PosterApp : failed to create directory");
			Toast.makeText(this, "failed to create the folder",
					Toast.LENGTH_LONG).show();
			return null;
		}
	}

	private void initDisplayInfo() {
		display = getWindowManager().getDefaultDisplay();
		// getSize exists from API 13 on; older devices use the deprecated width and height
		// getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// API 13 以上で使用可能なメソッド
			display.getSize(screenSize);
		} else {
			// 非推奨のメソッド（でも API 13 以降でも使える）
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}
	}

	public Point getScreenSize() {
		return this.screenSize;
	}

	/**
	 * このアプリで使う自分用のProgressDialogを表示もしくは非表示にします。
	 * すでに表示されていれば、消します。表示されていなければ出します。
	 * 
	 * @param title
	 *            ダイアログのタイトル
	 * @param message
	 *            ダイアログのメッセージ
	 * @return 表示されていたら、ダイアログを消して、falseを返します。表示されていなければ出して、trueを返します。
	 */
	public boolean switchProgd(String title, String message) {

		// It is a toggle, not a setter: the same call shows the dialog when it is hidden and
		// dismisses it when it is showing. Each show therefore needs exactly one matching call to
		// hide it. A null title or message leaves the previous text in place.
		boolean isExist = true;

		if (progd == null) {
			progd = new ProgressDialog(this);
		}

		if (!progd.isShowing()) {
			if (title != null)
				progd.setTitle(title);
			if (message != null)
				progd.setMessage(message);
			progd.setIndeterminate(false);
			progd.setCancelable(false);
			// The second setProgressStyle overrides the first, so the dialog shows a spinner.
			progd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progd.show();
		} else {
			isExist = false;
			progd.dismiss();
		}
		return isExist;
	}

	public DrawView getDrawView() {
		return drawView;
	}

	/**
	 * Set by initDrawView to the scene now loaded into the view.
	 */
	private SceneData activeSceneData;

}
