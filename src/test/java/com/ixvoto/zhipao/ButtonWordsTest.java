/*
 * For each layout, id and word triple, the test checks that a visible TextView with that word has
 * its centre inside the control's on-screen bounds, and that a tap at the control's centre fires
 * the control's click listener. Each layout is inflated into a plain Activity, so only the layout
 * itself is tested and no screen code runs.
 */
package com.ixvoto.zhipao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Controls drawn as bare placeholders show their word over them, and a tap there still reaches the control. */
public class ButtonWordsTest extends AppTestBase {

	@Test
	public void eachControlShowsItsWordAndTakesTheTap() {
		Object[][] controls = {
				{R.layout.activity_login, R.id.ibtn_back, "返回"},
				{R.layout.activity_main, R.id.ibtn_track, "跑道"},
				{R.layout.activity_main, R.id.ibtn_gps, "GPS"},
				{R.layout.fragment_mine, R.id.ibtn_back, "返回"},
				{R.layout.fragment_mine, R.id.ibtn_exit, "退出"},
				{R.layout.fragment_mine, R.id.ll_sos, "应急管家"},
				{R.layout.fragment_nearby, R.id.ibtn_back, "返回"},
				{R.layout.fragment_nearby, R.id.ibtn_sos, "SOS"},
				{R.layout.fragment_rank, R.id.rl_month, "本月"},
				{R.layout.fragment_rank, R.id.rl_week, "本周"},
				{R.layout.fragment_rank, R.id.rl_day, "本日"}};
		for (Object[] c : controls) {
			// A fresh activity for each row keeps one layout's views out of the next row's search.
			Activity a = Robolectric.buildActivity(Activity.class).setup().get();
			a.setContentView((Integer) c[0]);
			// Idling lets the layout pass run, so the visible rectangles read below are filled in.
			shadowOf(Looper.getMainLooper()).idle();
			View control = a.findViewById((Integer) c[1]);
			Rect r = new Rect();
			control.getGlobalVisibleRect(r);
			assertTrue(c[2] + " shows on its control", wordAt(a.getWindow().getDecorView(), (String) c[2], r));
			boolean[] tapped = {false};
			// This replaces any listener the layout set. The one-element array lets the lambda
			// record the click.
			control.setOnClickListener(v -> tapped[0] = true);
			// Tapping at the centre means a TextView drawn over the control must let the touch
			// through to the control.
			tap(a, r.centerX(), r.centerY());
			assertTrue(c[2] + " takes the tap", tapped[0]);
		}
	}

	private static boolean wordAt(View v, String word, Rect control) {
		// A match counts only when the TextView's centre lies inside the control's rectangle, so
		// the same word elsewhere on screen does not pass.
		if (v instanceof TextView && v.isShown() && word.equals(((TextView) v).getText().toString())) {
			Rect r = new Rect();
			v.getGlobalVisibleRect(r);
			return control.contains(r.centerX(), r.centerY());
		}
		// Depth-first over the children. For a view that is not a ViewGroup, the loop condition
		// fails at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (wordAt(((ViewGroup) v).getChildAt(i), word, control)) {
				return true;
			}
		}
		return false;
	}

	private static void tap(Activity a, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one timestamp, so the gesture is a quick tap and never a long press.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
			a.getWindow().getDecorView().dispatchTouchEvent(e);
			e.recycle();
		}
		// View posts its click after ACTION_UP instead of calling it directly, so the looper must
		// run before the listener fires.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
