package jp.norlalio.android;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Utils {
	
	private Utils(){}

	public static boolean IsTablet(Context context){
		
		boolean isTablet = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		
		if( isTablet ){
			
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			
			// An xlarge screen counts as a tablet only at one of these densities; any other
			// density returns false.
			if( metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
					|| metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
					|| metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
					|| metrics.densityDpi == DisplayMetrics.DENSITY_TV
					|| metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
					){
			}else{
				isTablet = false;
			}
		}
		
		return isTablet;
	}
	
	public static int convertDPtoPX(Context context, float dp_size){
	    
	    float scale = context.getResources().getDisplayMetrics().density;
	    // Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 1.5 gives 15, and
	    // 3 dp at 1.33 gives 4.
	    int px_size = (int)(dp_size * scale + 0.5f);
	    return px_size;
	}
	
		
	public static void registAndroidDB(Context context, String title, final String path){
		
        // Androidデータベースへ登録
        // この処理を行う事でギャラリーに保存した画像が表示される
        // The media scanner registers the file: the media provider refuses a _data value from apps.
        MediaScannerConnection.scanFile(context, new String[] { path },
                new String[] { "image/jpeg" }, null);
	}
	
	public static Bitmap cvt270Rotated(Bitmap bm){
		
		Matrix mat = new Matrix();
		mat.setRotate(270);
		
		Bitmap re = Bitmap.createBitmap( bm, 0,0,bm.getWidth(), bm.getHeight(), mat,false );
		// The source is recycled, so callers must use only the returned bitmap.
		bm.recycle();
		
		return re;
	}
	
	public static String makeMediaPathFromUri(final Context cont, final Uri uri){
		
		ContentResolver cr = cont.getContentResolver();
		String[] columns = { MediaStore.Images.Media.DATA };
		
		Cursor c = cr.query(uri, columns, null, null, null);
		// Only the first row's DATA column is read; with no row the path is empty.
		String path = "";
		if (c.moveToFirst())
			path = c.getString(0);
		c.close();
		
		return path;
	}
	
	public static Uri makeCameraImageJpgUri(final Context cont, String filename){
		
		if(filename == null){
			filename = String.valueOf(System.currentTimeMillis()) + ".jpg";
		}
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, filename);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		
		Uri mImageUri = cont.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		
		return mImageUri;
	}
	
	public static Uri makeLatestRegistedCameraImageUri(final Context cont){
		
		ContentResolver cr = cont.getContentResolver();
		// Sorting by DATE_TAKEN descending puts the most recent image in the first row.
		Cursor c = MediaStore.Images.Media.query(
						cr,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						null,
						null,
						MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");
		
		// With no image there is no row, and null is returned.
		Uri uri = null;
		if (c.moveToFirst()) {
			String id = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns._ID));
			uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
		}
		c.close();
		
		return uri;
	}
	
	private static ProgressDialog progd;
	
	/**
	 * Each call toggles the dialog. It shows the dialog and returns true if it was hidden, or
	 * dismisses it and returns false. The dialog is reused while the same context is given.
	 */
	public static boolean switchProgd(final Context cont, final String title, final String message){
		
		// The dialog belongs to the window of the activity that built it, so another context
		// gets a new one.
		if(progd == null || ((ContextWrapper) progd.getContext()).getBaseContext() != cont){
			progd = new ProgressDialog(cont);
		}
		
        if(! progd.isShowing()) {
        	
        	if (title != null) {
        		progd.setTitle(title);
        	}	
        	if (message != null) {
        		progd.setMessage(message);
        	}
                		
        	progd.setIndeterminate(false);
            progd.setCancelable(false);
            progd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // The last style set wins, so the spinner is shown.
            progd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		
            progd.show();
            return true;
        	
        }else{
        	
        	progd.dismiss();
            return false;
        }
    }
	
	public static byte[] cvtInputStream2ByteArray(InputStream is){
		
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	byte[] buffer = new byte[512];
    	
    	byte[] ba = null;
        try {
			while (true) {
			    int read = is.read(buffer, 0, buffer.length);
			    // The bytes are collected only at end of stream; an IOException yields null.
			    if (read == -1) {
			        baos.flush();
			        ba = baos.toByteArray();
			        baos.close();
			        break;
			    }
			    baos.write(buffer, 0, read);
			}
			return ba;
		} catch (IOException e) {
			e.printStackTrace();
		}
        return null;
	}
    
    public static Bitmap createBitmapSpecificSize(final byte[] data, int targetW, int targetH, boolean doScaleUp){
		
		Bitmap exactBm = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 画像サイズのみ取得して間引き率を決める
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opts);
		// At least one of targetW or targetH must be positive, since targetH is the divisor when
		// targetW is not. The division truncates, so 4000 px wide with targetW 1000 gives 4, and
		// 1999 with 1000 gives 1.
		final int xs = (targetW > 0)? (opts.outWidth / targetW): (opts.outHeight / targetH);
		// A factor below 1 is clamped to 1, so decoding never enlarges; the exact size is reached
		// later by the matrix scale.
		opts.inSampleSize = (xs < 1)? 1: xs;
		opts.inJustDecodeBounds = false;
		
		ByteArrayInputStream bain = null;
		Matrix mat;
		
		try {
			bain = new ByteArrayInputStream(data);
			exactBm = BitmapFactory.decodeStream(bain, null, opts);
			bain.close();
			
			// With scale-up off, a target larger than the decoded bitmap leaves it at its decoded
			// size.
			if(doScaleUp == false && ((targetW > 0 && targetW > exactBm.getWidth()) || (targetH > 0 && targetH > exactBm.getHeight()))){
				System.out.println("image-w, h: " + exactBm.getWidth() + ", " + exactBm.getHeight());
			}else{
				float ratio = 1.0f;
				mat = new Matrix();
				if (targetW > 0) {
					ratio = (float) targetW / (float) exactBm.getWidth();
				} else {
					ratio = (float) targetH / (float) exactBm.getHeight();
				}
				mat.setScale(ratio, ratio);
				// The scale matches the width, or else the height. For example, 1000 decoded
				// pixels with targetW 800 gives 0.8.
				exactBm = Bitmap.createBitmap(exactBm, 0, 0, exactBm.getWidth(), exactBm.getHeight(), mat, true);
			}			
		} catch (IOException e) {
			e.printStackTrace();
			exactBm = null;
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
			exactBm = null;
		}
		
		return exactBm;
	}
    
    public static Bitmap createBitmapWithinSpecificSize(final byte[] data, int targetW, int targetH, boolean doScaleUp){
    	
		Bitmap exactBm = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// 画像サイズのみ取得して間引き率を決める
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, opts);
		int xs = 1;
		if (targetW > 0) {
			xs = opts.outWidth / targetW;
		}
		if (targetH > 0) {
			int ys = opts.outHeight / targetH;
			// The larger of the two factors is kept so both sides fit. For example, 4000x3000 with
			// target 1000x1000 gives 4 and 3, so 4 is used.
			xs = (ys > xs)? ys: xs;
		}
		opts.inSampleSize = (xs < 1)? 1: xs;
		opts.inJustDecodeBounds = false;
		
		ByteArrayInputStream bain = null;
		Matrix mat;
		
		try {
			bain = new ByteArrayInputStream(data);
			exactBm = BitmapFactory.decodeStream(bain, null, opts);
			bain.close();
			
			// The decoded bitmap is returned unscaled only when scale-up is off and it already
			// fits inside every given bound.
			if(doScaleUp == false && (targetW <= 0 || targetW > exactBm.getWidth()) && (targetH <= 0 || targetH > exactBm.getHeight())){	
				System.out.println("image-w, h: " + exactBm.getWidth() + ", " + exactBm.getHeight());
			}else{
				mat = new Matrix();
				float ratioW = 1.0f;
				float ratioH = 1.0f;
				float ratio = 1.0f;
				if (targetW > 0) {
					ratioW = (float) targetW / (float) exactBm.getWidth();
				}
				if (targetH > 0) {
					ratioH = (float) targetH / (float) exactBm.getHeight();
				}
				float targetRatio = (float) targetW / (float) targetH;
				float bmRatio = (float) exactBm.getWidth()
						/ (float) exactBm.getHeight();
				// The side that overflows more, relative to the target shape, sets the scale. For
				// example, 1600x900 into 800x800 has bmRatio 1.78, which is at least 1, so the
				// scale is 0.5 and the result is 800x450. With only one bound given, that bound
				// sets the scale.
				if (targetH <= 0 || (targetW > 0 && bmRatio >= targetRatio)) {
					ratio = ratioW;
				} else {
					ratio = ratioH;
				}
				mat.setScale(ratio, ratio);
				exactBm = Bitmap.createBitmap(exactBm, 0, 0, exactBm.getWidth(),
						exactBm.getHeight(), mat, true);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
			return null;
		}
		
		return exactBm;
	}
}
