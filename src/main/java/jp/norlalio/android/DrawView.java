/*
 * A SurfaceView that lets the user paint over a photo with a brush, an eraser and a flood fill,
 * and pan and pinch-zoom the picture. Touch handlers write shared fields: the mode, the committed
 * and pending zoom and offset, and the three bitmaps. A DrawThread loop reads them about every 32
 * ms and draws photo, paint layer and edges under one matrix. init must run before any drawing; it
 * builds the paint layer and starts the thread, and finish stops the thread before recycling
 * bitmaps. Erasing punches transparent holes in the paint layer, which are filled from the photo
 * before a flood fill or a save.
 */
package jp.norlalio.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Touch callbacks on the UI thread write most fields below, and DrawThread reads them each frame
 * to render.
 */
public class DrawView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Picks what ACTION_DOWN, ACTION_MOVE and the other actions do in onTouchEvent.
	 */
	public enum Mode{
		Brush,
		Eraser,
		FloodFill,
		Scroll,
		;
	}
	
	// view
    private Paint colorPaint = new Paint(); // ブラシとバケツで使用
    /**
     * Configured in init with a transparent color and DST_IN, so its strokes clear alpha in drawBm
     * instead of adding color.
     */
    private Paint eraserPaint = new Paint(); // 消しゴム用
    /**
     * Gates rendering in DrawThread, and makes a second init call finish first.
     */
    private boolean isInited = false;
	private DrawThread dThread;
	
	// bitmap
	private Bitmap colorBm;
	/**
	 * The layer the user paints on; floodFill and the merge replace it with new bitmaps, so any
	 * reference to it can go stale.
	 */
	private Bitmap drawBm;
	private Bitmap edgeBm;
    private Canvas drawCanvas; // drawBmに対する

    // スケール
    private float pinchScale; // ピンチによるスケール
    /**
     * Bounds used by adjustScaledPos to clamp panning, and the width that normalizes pinch
     * distance in onScale.
     */
    private Point screenSize;
    
    /**
     * Stroke width as seen on screen; it is divided by the zoom to get the width in bitmap pixels,
     * e.g. 15 at pinchScale 2 gives 15/3 = 5.
     */
    private int settedStrokeWidth = 15;
    
    // 描画
    private Matrix mat = new Matrix();
    private Mode currentMode = Mode.FloodFill;
    private Mode preEraseMode = Mode.Brush;
    
	private SceneData sceneData;
	private boolean canTouch = false;
	/**
	 * Set by erase and cleared by mergeErasedDrawbmWithColorbm, so the costly merge runs only
	 * after erasing.
	 */
	private boolean isErasedWithoutMerge = false;
	
	private float preX;
    private float preY;
    /**
     * Counts quadTo segments since the path was last restarted.
     */
    private int brushLineNum = 0;
    private Path transformedBrushPath = new Path();
    /**
     * Maps touch coordinates to bitmap coordinates; pathScale is 1/(1+pinchScale), set in
     * onScaleEndRoutine.
     */
    private Matrix pathMat = new Matrix();
    private Path drawnPath; // タッチされてから指が離れるまでに通過する点をまとめる
    private float pathScale = 1f;
    
    // ピンチ
    private float tmpPinchScale = 0;
    private final float maxPinchScale = 3;
    
    /**
     * Committed screen-pixel offset of the bitmap's top-left corner; the tmp pair holds the
     * pending part from a scroll or pinch, added on release.
     */
    private float scaledPosX, scaledPosY;
    private float tmpScaledPosY, tmpScaledPosX;
    
    // スクロールのための
    private float scrollFirstX, scrollFirstY;
    
    // 各重心座標
    private float focusRatioLeftX, focusRatioTopY, focusRatioRightX, focusRatioBottomY;
    private float scaleFocusX, scaleFocusY;
    
    /**
     * shouldRender pauses drawing while drawBm is swapped; shouldRunning is the loop condition of
     * DrawThread.
     */
    private boolean shouldRender = false;
    private boolean shouldRunning = false;
    
    /**
     * The pointer that started a scroll; moves are ignored once it is gone from the event.
     */
    private int scrollPointerId;
    
    static {
    	// Loads the OpenCV native library before any Mat is built; on failure it only logs.
    	if(!OpenCVLoader.initDebug()){
    		Log.d("opencv", "Unable to load OpenCV");
    	}
    	else{
    		Log.d("opencv", "OpenCV loaded");
    	}
    }
	
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fed first in onTouchEvent so a pinch takes priority over drawing.
		scaleGestureDetector = new ScaleGestureDetector(getContext(), new MySimpleOnScaleGestureListener());
		
		gestureDetector = new GestureDetector(context, new MyGestureDetectorListener());
		
		getHolder().addCallback(this);
	}
	private ScaleGestureDetector scaleGestureDetector;
	
	GestureDetector gestureDetector;
	
	/**
	 * A double tap resets zoom and pan to 1x.
	 */
	class MyGestureDetectorListener extends GestureDetector.SimpleOnGestureListener{
		 
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	        if( pinchScale + tmpPinchScale > 0){
	        	pinchScale = 0;
	        	// Clears both the committed and the pending offsets, then onScaleEndRoutine
	        	// restores full stroke width and path scale.
	        	scaledPosY = tmpScaledPosX = tmpScaledPosY = scaledPosX = 0;
	        	onScaleEndRoutine();
	        }
	        return true;
	    }
	}
	
	// 撮影した画像を元にデータをセットして、実際のドロー描画などを始動する
	public void init(SceneData aSceneData, Point scrSize){
		// Re-initialising stops the old thread and recycles the old bitmaps.
		if(isInited){
			finish();
		}
		screenSize = scrSize;
		
		colorBm = aSceneData.getColor();
		edgeBm = aSceneData.getEdge();
		sceneData = aSceneData;
		// All three layers are drawn at the origin, so colorBm and edgeBm must have the same size
		// as this layer.
		drawBm = Bitmap.createBitmap(edgeBm.getWidth(), edgeBm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(drawBm);
		// Starts as white with the edge lines on top, so the photo is hidden until erased through.
		c.drawColor(Color.WHITE);
		
		c.drawBitmap(edgeBm, 0, 0, null);
		
		drawCanvas = new Canvas(drawBm);
		
        colorPaint.setDither(true);
        colorPaint.setStyle(Paint.Style.STROKE);
        colorPaint.setStrokeJoin(Paint.Join.ROUND);
        colorPaint.setStrokeCap(Paint.Cap.ROUND);
        colorPaint.setPathEffect(new CornerPathEffect(10));
        colorPaint.setAntiAlias(false);
        
        eraserPaint.setDither(true);
        eraserPaint.setStyle(Paint.Style.STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setPathEffect(new CornerPathEffect(10));
        eraserPaint.setAntiAlias(false);
        
        eraserPaint.setColor(Color.TRANSPARENT);
		
        // DST_IN keeps destination pixels only in proportion to source alpha; a transparent source
        // gives alpha 0, so eraser strokes reveal colorBm drawn beneath.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        isInited = true;
        shouldRender = true;
        shouldRunning = true;
        if(dThread!=null && dThread.isAlive()){
        	dThread.interrupt();
        	dThread = null;
        }
        // A thread object that exists but is no longer alive is not replaced here; that case only
        // logs.
        if(dThread == null){
        	dThread = new DrawThread();
        	dThread.start();
        }
        else{
        	Log.e("init", "dThread != null");
        }
	}
	
	// 色選択に対応
	public void setColor(int color){
        colorPaint.setColor(color);
        // Picking a color leaves eraser mode for brush mode.
        if(currentMode == Mode.Eraser){
        	onBrushMode();
        }
	}
	
	// 消しゴムと線の太さ変更に対応
	public void setStrokeWidth(int width){
		settedStrokeWidth = width;
		// 拡大率を考慮した実際の線の太さ
		int strokeW = (int) (settedStrokeWidth / (pinchScale+1));
		if(strokeW < 1){
			strokeW = 1;
		}
		colorPaint.setStrokeWidth(strokeW);
		eraserPaint.setStrokeWidth(strokeW);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// 描画は下のスレッドが負担している
		super.onDraw(canvas);
	}
	
	public void onBrushMode(){
		currentMode = Mode.Brush;
	}
	public void onEraserMode(){
		preEraseMode = currentMode;
		currentMode = Mode.Eraser;
	}
	public void onFloodFillMode(){
		currentMode = Mode.FloodFill;
	}
	public void onScrollMode(){
		currentMode = Mode.Scroll;
	}
	public Mode getCurrentMode(){
		return currentMode;
	}
	
	public void setCanTouch(boolean acanTouch){
		canTouch = acanTouch;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are still consumed while disabled.
		if(!canTouch) return true;
		float x = event.getX();
		float y = event.getY();

		scaleGestureDetector.onTouchEvent(event);
		if(scaleGestureDetector.isInProgress()) {
			// ピンチ操作で描画まで行われないようにする
			drawnPath = null;
			if(currentMode == Mode.Scroll){
				// スクロールの始点を再設定する
				int i = event.findPointerIndex(scrollPointerId);
				if(i != -1){
					scrollFirstX = event.getX(i);
					scrollFirstY = event.getY(i);
				}
			}
			return true;
		}
		if(gestureDetector.onTouchEvent(event)) return true;
		
		// getAction is not masked, so secondary-pointer down and up codes fall to the default
		// branch along with UP and CANCEL.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			switch(currentMode){
			case Brush:
			case Eraser:
				// Applies the current zoom to path scale and stroke width before the stroke
				// starts.
				onScaleEndRoutine();
				drawnPath = new Path();
				drawnPath.moveTo(x, y);
				// A new canvas because drawBm may have been replaced since the last one was made.
				drawCanvas = new Canvas(drawBm);
				break;
			case FloodFill:
				// The check compares raw touch coordinates with the bitmap size.
				if(x < drawBm.getWidth() && y < drawBm.getHeight()){
					// 塗りつぶし中は描画スレッドのレンダリングを止める
					shouldRender = false;
					try {
						// Waiting 100 ms, about three 32 ms frames, lets the render loop finish
						// any frame using drawBm before it is recycled.
						DrawThread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// Fills eraser holes with the photo and stamps the edge lines, so the fill
					// stops at edges and sees one opaque image.
					mergeErasedDrawbmWithColorbm();
					drawBonB(drawBm, edgeBm);
					
					// At 1x with no pan, screen coordinates equal bitmap coordinates.
					if(pinchScale == 0){
						drawBm = floodFill(drawBm, (int)x, (int)y,
								colorPaint.getColor());
					}
					else{
						// E.g. pinchScale 1, scaledPosX -200, x 300 gives rx = 0.5 * (200 + 300) =
						// 250.
						final float rscale = 1/(1+pinchScale);
						final float rx = rscale*(-scaledPosX + x);
						final float ry = rscale*(-scaledPosY + y);
						drawBm = floodFill(drawBm, (int)rx, (int)ry,
								colorPaint.getColor());
					}
					Sound.playSoundNuritubushi();
					// floodFill recycled the old bitmap, so the canvas must target the returned
					// one.
					drawCanvas = new Canvas(drawBm);
					
					shouldRender = true;
				}
				break;
			case Scroll:
				scrollPointerId = event.getPointerId(event.getActionIndex());
				scrollFirstX = x;
				scrollFirstY = y;
				break;
			}
			preX = x; // moveイベントのときのみ使うけど、このタイミングの値をとっておきたい
			preY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			switch(currentMode){
			case Brush:
			case Eraser:
				if(drawnPath != null){
					// Control point is the previous touch and end point the midpoint, which
					// smooths the line between samples.
					drawnPath.quadTo(preX, preY, (x + preX) / 2, (y + preY) / 2);
					brushLineNum++;
					
					// タッチ座標を画像上の座標に変換する
					pathMat.setScale(pathScale, pathScale);
					// preTranslate runs before the scale, so a point maps to (screen - offset) *
					// pathScale.
					pathMat.preTranslate(-scaledPosX, -scaledPosY);
					drawnPath.transform(pathMat, transformedBrushPath);
					
					if(currentMode == Mode.Brush){
						// The whole path is redrawn each move; opaque overlap leaves already
						// painted pixels unchanged.
						drawCanvas.drawPath(transformedBrushPath, colorPaint);
					}
					else{
						erase(transformedBrushPath);
					}
					// Restarting the path at the current point after 200 segments bounds the
					// redraw cost per move.
					if(brushLineNum > 200){
						// pathをリセットするタイミング
						drawnPath.rewind();
						drawnPath.moveTo(x, y);
						brushLineNum = 0;
					}
					
					Sound.playSoundPen();
					
					preX = x;
					preY = y;
				}
				break;
			case FloodFill:
				break;
			case Scroll:
				if(event.findPointerIndex(scrollPointerId) != -1){
					// Offset from the scroll start, held as pending until the finger lifts.
					float scX = (x - scrollFirstX);
					float scY = (y - scrollFirstY);
					tmpScaledPosX = scX;
					tmpScaledPosY = scY;
					adjustScaledPos();
				}
				break;
			}
			break;
			default:
			switch(currentMode){
			case Brush:
			case Eraser:
				break;
			case FloodFill:
				break;
			case Scroll:
				// スクロール量を確定させる
				scaledPosX += tmpScaledPosX;
				scaledPosY += tmpScaledPosY;
				tmpScaledPosY = tmpScaledPosX = 0;
			}
			drawnPath = null; // 次のACTION_DOWNイベントでPathを生成するまではnullにする
			break;
		}
			
		return true;
	}
	
	// 現在のスケールをパスの倍率と線の太さに反映する
	private void onScaleEndRoutine(){
		// E.g. pinchScale 3 gives pathScale 0.25, so a 100 px drag covers 25 bitmap pixels.
		pathScale = 1/(pinchScale+1);
		// ストロークの太さをまとめる
		int strokeW = (int) (settedStrokeWidth / (pinchScale+1));
		if(strokeW < 1){
			strokeW = 1;
		}
		colorPaint.setStrokeWidth(strokeW);
		eraserPaint.setStrokeWidth(strokeW);
	}
	
	// 画像サイズとスクロールしてる位置と画像大きさからありえない値に行かないようにする処理
	private void adjustScaledPos(){
		final float wholeScale = 1 + tmpPinchScale + pinchScale;
		final float scaledBmWidth = wholeScale*drawBm.getWidth();
		final float scaledBmHeight = wholeScale*drawBm.getHeight();
		if(scaledPosX + tmpScaledPosX > 0){
			// 左に振り切れてしまうケース(x軸)
			tmpScaledPosX = scaledPosX = 0;
		}
		else if(scaledPosX + scaledBmWidth + tmpScaledPosX < screenSize.x){
			// 右に振り切れてしまうケース
			tmpScaledPosX = -scaledPosX + screenSize.x - scaledBmWidth;
		}
		if(scaledPosY + tmpScaledPosY > 0){
			// 上に振り切れてしまうケース
			tmpScaledPosY = scaledPosY = 0;
		}
		else if(scaledPosY + scaledBmHeight + tmpScaledPosY < screenSize.y){
			// 下に振り切れてしまうケース
			tmpScaledPosY = -scaledPosY + screenSize.y - scaledBmHeight;
		}
	}
	
	/**
	 * Erased areas of drawBm are holes. Composing drawBm over a copy of colorBm fills those holes
	 * with the photo's pixels, so flood fill and saving work on one opaque image. The old drawBm
	 * is recycled, and drawCanvas is rebuilt on the new one.
	 */
	private void mergeErasedDrawbmWithColorbm(){
		// Composes only if the eraser ran since the last merge.
		if(isErasedWithoutMerge){
    		// colorBmの上に消しゴムをかけたdrawBmを合成する
    		Bitmap cmpdSrc = makeComposedBmp(colorBm, drawBm);
    		// The composite is a new bitmap, so the old layer can be freed.
    		drawBm.recycle(); // もう使わないのでrecycle
    		drawBm = cmpdSrc;
    		drawCanvas = new Canvas(drawBm);
    		isErasedWithoutMerge = false;
    	}
	}
	
	private void erase(Path aDrawnPath)
	{
		drawCanvas.drawPath(aDrawnPath, eraserPaint);
		isErasedWithoutMerge = true;
	}
	
	/**
	 * Recycles src, so callers must replace their reference with the returned bitmap. Alpha is
	 * dropped before filling, and the fill runs in OpenCV on an RGB copy.
	 */
	private Bitmap floodFill(Bitmap src, int x, int y, int color){
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		Mat srcMat = new Mat();
		Utils.bitmapToMat(src, srcMat);
		src.recycle();
		// Convert RGBA to RGB
		Mat c3Mat = new Mat(new Size(srcMat.cols(), srcMat.rows()), CvType.CV_8UC3);
		Imgproc.cvtColor(srcMat, c3Mat, Imgproc.COLOR_RGBA2RGB);
		// InputOutputArray mask Operation mask that should be a single-channel 8-bit image, 2 pixels wider and 2 pixels taller than image.
		Mat maskMat = Mat.zeros(new Size(srcMat.cols()+2, srcMat.rows()+2), CvType.CV_8UC1);
		srcMat.release();
		// FIXED_RANGE compares each pixel with the seed color, not its neighbor, within 0x1e (30)
		// per channel either way, so the dark edge lines stamped earlier stop the fill.
		Imgproc.floodFill(c3Mat, maskMat, new org.opencv.core.Point(x, y),
                new Scalar(Color.red(color), Color.green(color), Color.blue(color)), null,
                new Scalar(0x1e, 0x1e, 0x1e), new Scalar(0x1e, 0x1e, 0x1e), Imgproc.FLOODFILL_FIXED_RANGE);
		maskMat.release();
		Bitmap out = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(c3Mat, out);
		c3Mat.release();
		return out;
	}
	
//  Mat型の属性を出力
    public void printMat(Mat mat, String valName) {
        final String TAG = "printMat";
        Log.d(TAG, "valName     : " + valName);
        Log.d(TAG, "mat.cols    : " + mat.cols());                 // 列数(int)
        Log.d(TAG, "mat.row     : " + mat.rows());                 // 行数(int)
        Log.d(TAG, "mat.channels: " + mat.channels());             // チャネル数(1:グレー 3:カラー)
        Log.d(TAG, "mat.elemSize: " + mat.elemSize());             // CV_8U=1 CV_32F=4
        Log.d(TAG, "mat.depth   : " + mat.depth());                // 5:CV_32F 0:CV_8U
        Log.d(TAG, "mat.type    : " + mat.type());                 // 型コード(int)
    }
	/**
     * Return a new Bitmap composing bottom with top (which must,
     * obviously, be of the same size). top is put on top of bottom.
     * 新しいBitmapを生成するが、それはbottomにtopを合成させたもので、2つは同じサイズじゃないといけない。
     * bottomの上にtopが来る
     *
     * @param bottom
     * @param top
     * @return
     */
    private Bitmap makeComposedBmp(Bitmap bottom, Bitmap top) {
        Log.d("comp","composeBmp");
        // Works on a mutable copy so colorBm, still rendered under the other layers, is not
        // changed.
        bottom = bottom.copy(Bitmap.Config.ARGB_8888, true);
        drawBonB(bottom, top);
        return bottom;
    }
    
    // baseBmの上にtopBmを描画する
    public void drawBonB(Bitmap baseBm, Bitmap topBm){
    	// baseBm must be mutable, and both bitmaps are aligned at the origin.
    	new Canvas(baseBm).drawBitmap(topBm, 0, 0, null);
    }
	
	// エッジ画像を生成する
	public static Bitmap cvtEdgedBmp(Bitmap src) {
		int srcW = src.getWidth();
		int srcH = src.getHeight();
		Mat srcMat = new Mat();
		Mat outMat = new Mat();
		Utils.bitmapToMat(src, srcMat);
		src.recycle();
		Imgproc.cvtColor(srcMat, outMat, Imgproc.COLOR_RGBA2RGB);
		srcMat.release();
		srcMat = outMat;
		outMat = new Mat();
		Mat laplacianMat = new Mat();
		// Kernel 3, scale 10, delta 100, saturated to 8 bits: a flat area gives 0 * 10 + 100 =
		// 100.
		Imgproc.Laplacian(srcMat, laplacianMat, CvType.CV_8UC1, 3, 10, 100);
		srcMat.release();
		// The absolute difference from 255 inverts each channel, so the flat 100 becomes 155 and
		// saturated edges at 255 become black.
		Core.absdiff(laplacianMat, new Scalar(255,255,255), outMat);
		laplacianMat.release();
		srcMat = outMat;
		outMat = new Mat();
		Imgproc.cvtColor(srcMat, outMat, Imgproc.COLOR_RGB2GRAY);
		srcMat.release();
		srcMat = outMat;
		
		Bitmap out = Bitmap.createBitmap(srcW, srcH, Bitmap.Config.ARGB_8888);
		Utils.matToBitmap(srcMat, out);
		srcMat.release();
		return out;
	}
	
	// 赤成分が50を超えるピクセルを透明にする
	public static void transp(Bitmap src) { // ARGB
		int w = src.getWidth();
		int h = src.getHeight();
		int[] pixels = new int[w*h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int i = 0; i < pixels.length; i++) {
			// E.g. a gray pixel of 155 goes transparent, while black edge pixels stay.
			if(Color.red(pixels[i]) > 50) pixels[i] = Color.TRANSPARENT;
		}
		src.setPixels(pixels, 0, w, 0, 0, w, h);
	}
	
	public void finish() {
		// The thread must stop first so it never draws a bitmap recycled below.
		killDThread(); // dThreadはrunメソッドが終了すれば消えるはず
		if(colorBm != null) {colorBm.recycle(); colorBm = null;}//画像リソースの解放
		if(edgeBm != null) {edgeBm.recycle(); edgeBm = null;}//画像リソースの解放
		if(drawBm != null) {drawBm.recycle(); drawBm = null;}//画像リソースの解放
		tmpScaledPosY = tmpScaledPosX = scaledPosY = scaledPosX = 0;
		tmpPinchScale = pinchScale = 0;
		isInited = false;
	}
	
	/**
	 * Blocks the caller, polling every 200 ms, until DrawThread clears dThread or is no longer
	 * alive; the interrupt wakes it from its frame sleep.
	 */
	public void killDThread() {
    	shouldRunning = false;
    	if(dThread != null && dThread.isAlive()){
    		dThread.interrupt();
    	}
    	while(dThread != null){
    		if(dThread.isAlive()){
    			System.out.println("dThread Alive");
    		}
    		else break;
    		try {
    			Thread.sleep(200);
    		} catch (InterruptedException e) {
    		}
    	}
    	System.out.println("dThread Killed");
    }
	
    /**
     * Restarts the render loop with the existing bitmaps; isInited is left unchanged.
     */
    public void reinit() {
    	shouldRunning = true;
    	if(dThread!=null && dThread.isAlive()){
    		dThread.interrupt();
    		dThread = null;
    	}
    	if(dThread == null){
    		dThread = new DrawThread();
    		dThread.start();
    	}
    	else{
    		Log.e("init", "dThread != null");
    	}
    }
    
    // 保存用の画像を返す
    public Bitmap getSavingBmp() {
    	Bitmap bitmap;
    	if(drawBm == null){
    		bitmap = null;
    	}
    	else{
    		// The draw thread must not draw drawBm while the merge recycles and replaces it.
    		shouldRender = false;
    		try {
    			DrawThread.sleep(100);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    		mergeErasedDrawbmWithColorbm();
    		drawBonB(drawBm, edgeBm);
    		shouldRender = true;
    		bitmap = drawBm;
    	}
    	return bitmap;
    }
    
    public SceneData getSceneData() {
    	return sceneData;
    }
    
    public void setDrawBm(Bitmap aDrawBm) {
    	shouldRender = false;
    	// Needs init to have run for drawCanvas; the argument is recycled, so the caller gives it
    	// up.
    	drawCanvas.drawBitmap(aDrawBm, 0, 0, null);
    	aDrawBm.recycle();
    	shouldRender = true;
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		System.out.println("surfaceChanged");
    	// サーフェス変更時に呼び出される
		setBackgroundColor(0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    	// サーフェスの生成時に実行される
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	System.out.println("surfaceDestroyed");
    }
    

    // Draw the screen
    public class DrawThread extends Thread {

        /**
         * Target frame period in milliseconds, about 31 frames per second.
         */
        private final long sleeptime = 32;

        public DrawThread() {
        }

        @Override
        public void run() {
        	Canvas canvas = null;
            while(shouldRunning) {
                // Get start time to control frame rate
                long startTime = System.currentTimeMillis();
                try {
                	if(isInited && shouldRender){
                		// Any missing or recycled layer skips the frame.
                		if(drawBm==null || drawBm.isRecycled() || colorBm==null
                				|| colorBm.isRecycled() || edgeBm==null ||
                				edgeBm.isRecycled()){
                			// 画像が準備されていないので描画しない
                		}
	                	else if((canvas = getHolder().lockCanvas()) != null){
	                		if(pinchScale != 0 || tmpPinchScale != 0){
	    						// スケールする必要があるときだけに限定する
	                			mat.setScale(1+pinchScale+tmpPinchScale, 1+pinchScale+tmpPinchScale);
	    						mat.postTranslate(scaledPosX + tmpScaledPosX, scaledPosY + tmpScaledPosY);
	    						canvas.setMatrix(mat);
	                		}
	                		if(colorBm != null && !colorBm.isRecycled()){
		                		// Draw order is photo, paint layer, edges, so eraser holes in
		                		// drawBm show the photo.
		                		canvas.drawBitmap(colorBm, 0, 0, null);
	                		}
	                		else System.out.println("cant draw colorBm");
	                		if(drawBm != null && !drawBm.isRecycled()){
		                		canvas.drawBitmap(drawBm, 0, 0, null);
	                		}
	                		if(edgeBm != null && !edgeBm.isRecycled()){
                				canvas.drawBitmap(edgeBm, 0, 0, null);
	                		}
                        	
	                        getHolder().unlockCanvasAndPost(canvas);
	                        canvas = null;
	                	}
                	}
                    long endTime = System.currentTimeMillis();
                    long renderTime = endTime - startTime;
                    // E.g. a 10 ms frame sleeps 22 ms; a slow frame still sleeps at least 2 ms.
                    long sleepingTime = (sleeptime - renderTime);
                    if(sleepingTime < 2){
                    	sleepingTime = 2;
                    }
                    Thread.sleep(sleepingTime);
                    
                } catch (InterruptedException e) {
                	// Sleep clears the interrupt flag, so it is set again for the isInterrupted
                	// check below.
                	this.interrupt();
                }

                if(isInterrupted()){
                	if(canvas != null){
                		Log.w("run","canvas != null getHolder().unlockCanvasAndPost(canvas)");
                		getHolder().unlockCanvasAndPost(canvas);
                	}
                    // Clearing dThread is what lets killDThread's wait loop stop before the thread
                    // dies. A thread that reinit has already replaced leaves the new one's field.
                    if(dThread == this) dThread = null;
                    return;
                }
            }
            // Also clears the field when the loop ends because shouldRunning went false.
            if(dThread == this) dThread = null;
        }
    }
    
    public class MySimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	private float beginningSpan = 0;
    	
    	/*
    	 * - 均等のスケーリングに設定する
    	 * - 中心位置はスケーリングの開始位置にする (拡大縮小させる中心位置はscaleBeginの時の位置からscaleEndが来るまで同じ)
    	 * - スケールの最大値の設定で画像の中心位置のスケーリングも適切なところで設定する(画像が画面から離れないように)
    	 */
    	@Override
    	public boolean onScale(ScaleGestureDetector detector) {
    		// E.g. screen width 1080 and a span grown by 360 px give (360/1080) * 3 = 1, so zoom
    		// rises by one.
    		tmpPinchScale = (detector.getCurrentSpan() - beginningSpan) / screenSize.x;
    		tmpPinchScale = tmpPinchScale * maxPinchScale;
    		
    		// Shrinking below 1x resets zoom and pan entirely.
    		if(tmpPinchScale + pinchScale < 0){
    			tmpPinchScale = 0;
    			pinchScale = 0;
    			// 移動距離も0にする
    			tmpScaledPosX = tmpScaledPosY = scaledPosX = scaledPosY = 0;
    		}
    		else if(tmpPinchScale + pinchScale > maxPinchScale){
    			// Caps the total at maxPinchScale; the pending offset is left as is.
    			tmpPinchScale = maxPinchScale - pinchScale;
    		}
    		else{
				// このスケールのときの左上の位置を計算
    			tmpScaledPosX = -(drawBm.getWidth() * tmpPinchScale) * focusRatioLeftX;
				tmpScaledPosY = -(drawBm.getHeight() * tmpPinchScale) * focusRatioTopY;
				adjustScaledPos();
    		}
    		return true;
    	}
    	@Override
    	public boolean onScaleBegin(ScaleGestureDetector detector) {
    		// Baseline span that onScale measures growth from.
    		beginningSpan = detector.getCurrentSpan();
    		scaleFocusX = detector.getFocusX();
    		scaleFocusY = detector.getFocusY();
    		// 1度のスケールで焦点を変えることはできない仕様にする
    		focusRatioLeftX = scaleFocusX / screenSize.x;
    		focusRatioRightX = 1 -focusRatioLeftX;
    		focusRatioTopY = scaleFocusY / screenSize.y;
    		focusRatioBottomY = 1 -focusRatioTopY;
    		
    		// スクロールの途中でスケールが開始された場合はスクロール量を確定させる
    		if(currentMode == Mode.Scroll &&(tmpScaledPosX != 0 || tmpScaledPosY != 0)){
    			scaledPosX += tmpScaledPosX;
    			scaledPosY += tmpScaledPosY;
    			tmpScaledPosY = tmpScaledPosX = 0;
    			adjustScaledPos();
    		}
    		
    		return true;
    	}
    	@Override
    	public void onScaleEnd(ScaleGestureDetector detector) {
    		// Commits the pinch and clamps it; shrinking below 1x also resets the offset.
    		pinchScale += tmpPinchScale;
    		tmpPinchScale = 0;
    		if(pinchScale < 0){
    			pinchScale = 0;
    			scaledPosY = scaledPosX = 0;
    		}
    		else if(pinchScale > maxPinchScale){
    			pinchScale = maxPinchScale;
    		}
    		// スクロールを適応する
    		scaledPosX += tmpScaledPosX;
    		scaledPosY += tmpScaledPosY;
    		tmpScaledPosY = tmpScaledPosX = 0;
    		
    		// Applies the new zoom to path scale and stroke width for later strokes.
    		onScaleEndRoutine();
    	}
    }
}
