package jp.norlalio.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

// Starts DrawActivity as its host does and plays a user's taps, drags and pinches on it.
abstract class AppTestBase {
	static final int RED = 0xffff0000, BLUE = 0xff093eff, WHITE = 0xffffffff;

	ActivityController<DrawActivity> controller;
	DrawActivity a;
	DrawView v;

	void launch() {
		controller = Robolectric.buildActivity(DrawActivity.class).setup();
		a = controller.get();
		v = a.getDrawView();
		idle(500); // onResume enables touch after 500 ms
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void click(int id) {
		a.findViewById(id).performClick();
		idle(1000);
	}

	void touch(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] pp = new PointerProperties[n];
		PointerCoords[] pc = new PointerCoords[n];
		for (int i = 0; i < n; i++) {
			pp[i] = new PointerProperties();
			pp[i].id = i;
			pc[i] = new PointerCoords();
			pc[i].x = xy[2 * i];
			pc[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle(1000);
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		touch(MotionEvent.ACTION_UP, x1, y1);
		idle(1000);
	}

	// Two fingers about (cx, cy) spread from 2 * from to 2 * to pixels apart.
	void pinch(float cx, float cy, float from, float to) {
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(MotionEvent.ACTION_DOWN, cx - from, cy);
		touch(MotionEvent.ACTION_POINTER_DOWN | second, cx - from, cy, cx + from, cy);
		for (int i = 1; i <= 10; i++) {
			float s = from + (to - from) * i / 10;
			idle(10);
			touch(MotionEvent.ACTION_MOVE, cx - s, cy, cx + s, cy);
		}
		touch(MotionEvent.ACTION_POINTER_UP | second, cx - to, cy, cx + to, cy);
		touch(MotionEvent.ACTION_UP, cx - to, cy);
		idle(1000);
	}

	// Lets a background thread post its result to the main looper.
	void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle(50);
		}
	}

	int pixel(int x, int y) {
		return v.getSavingBmp().getPixel(x, y);
	}

	// How many pixels of column x, from y0 to y1, have the colour.
	int count(int color, int x, int y0, int y1) {
		Bitmap b = v.getSavingBmp();
		int n = 0;
		for (int y = y0; y < y1; y++)
			if (b.getPixel(x, y) == color)
				n++;
		return n;
	}
}
