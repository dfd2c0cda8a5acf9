/*
 * Checks the detail screen opened from the home list: joining a plan activity, an ended activity
 * whose button does nothing, news with no button, a failed load, and body text containing '#' and
 * '%'. The helpers build a logged-in home with its three rows, open a row's detail from the intent
 * home started, and read back what the WebView was given. With MainActivityTest.data, row 0 is
 * news id 7, row 1 is the plan activity id 8 and row 2 is the ended activity id 9.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class DetailActivityTest extends AppTestBase {

	/** A finger's tap: down and up on the view, so a view that is not clickable ignores it. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// The events are dispatched to the view itself at (1,1) in its own coordinates, so its
		// clickable state decides the outcome; performClick would skip that check.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The home page of a logged-in user, with its list loaded. */
	ActivityController<MainActivity> home() throws Exception {
		MainActivityTest.loggedIn();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = c.get().findViewById(R.id.list);
		// Three rows means the news item and both activities have arrived from the server.
		waitFor(() -> list.getChildCount() == 3);
		return c;
	}

	/** Taps row n of the home list and opens the DetailActivity it asks for. */
	static DetailActivity open(MainActivity main, int n) throws Exception {
		// The row click goes through the list's item listener, and the detail is then built from
		// exactly the intent home started.
		shadowOf((ListView) main.findViewById(R.id.list)).performItemClick(n);
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, nextStarted(main)).setup().get();
		// The title is filled only when the detail request answers, so a non-empty title marks the
		// page as loaded.
		waitFor(() -> !text(d, R.id.tv_title).isEmpty());
		return d;
	}

	@Test
	public void joiningActivityGivesItsPlanToHome() throws Exception {
		startServer(MainActivityTest.data("1.0", true));
		ActivityController<MainActivity> c = home();
		MainActivity main = c.get();
		DetailActivity d = open(main, 1);
		// Home is paused and stopped while the detail is in front, so the restart and resume below
		// are what bring the joined plan back onto it.
		c.pause().stop();
		assertEquals("万步计划", text(d, R.id.tv_title));
		assertEquals("<p>每天</p>", shown((WebView) d.findViewById(R.id.wv)));
		View join = d.findViewById(R.id.btn_ok);
		assertEquals(View.VISIBLE, join.getVisibility());
		// After the success toast, joining also hides the button, so the same plan cannot be
		// joined twice from this screen.
		tap(join);
		waitFor(() -> "加入成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, join.getVisibility());
		d.findViewById(R.id.ibtn_back).performClick();
		// This is restart followed by resume, as when the user comes back. Home then shows the
		// plan's step, time and speed suggestions.
		c.restart().resume();
		waitFor(() -> text(main, R.id.tv_step_recommend).equals("4000"));
		assertEquals("30", text(main, R.id.tv_time_recommend));
		assertEquals("6", text(main, R.id.tv_speed_recommend));
		// Today's run is 1000 steps against the plan's 4000, so 1000 / 4000 gives 25%, and the
		// bar's weights split 25 to 75.
		waitFor(() -> text(main, R.id.tv_finish).equals("25%"));
		assertEquals(25f, MainActivityTest.weight(main, R.id.tv_finish), 0);
		assertEquals(75f, MainActivityTest.weight(main, R.id.view), 0);
	}

	@Test
	public void overActivityIsInertNewsHasNoButtonAndFailureTells() throws Exception {
		startServer(MainActivityTest.data("1.0", true));
		MainActivity main = home().get();
		DetailActivity over = open(main, 2);
		View join = over.findViewById(R.id.btn_ok);
		assertEquals(View.VISIBLE, join.getVisibility());
		// An ended activity keeps its button visible, but gives it the grey background and makes
		// it not clickable.
		assertEquals(R.drawable.bg_btn_gray, shadowOf(join.getBackground()).getCreatedFromResId());
		assertFalse(join.isClickable());
		tap(join);
		// Half a second of looper time gives a submit the chance to show its toast, so its absence
		// means something.
		runFor(500);
		assertNotEquals("正在提交", ShadowToast.getTextOfLatestToast());

		DetailActivity news = open(main, 0);
		assertEquals(View.GONE, news.findViewById(R.id.btn_ok).getVisibility());
		assertEquals("<p>正文</p>", shown((WebView) news.findViewById(R.id.wv)));

		// Clearing the field keeps the @After step from stopping the server again. The next
		// request then fails to connect.
		server.stop();
		server = null;
		DetailActivity failed = Robolectric.buildActivity(DetailActivity.class,
				new Intent().putExtra("id", "8").putExtra("isover", "1")).setup().get();
		// The failure toast is the app's http_client_false string, not a fixed text.
		waitFor(() -> failed.getString(R.string.http_client_false).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bodyWithHashAndPercentShowsWhole() throws Exception {
		// '#' and '%' are the characters a data URL treats specially, and the body must still
		// arrive whole.
		startServer(MainActivityTest.data("1.0", true).replace("<p>正文</p>", "<p>#1 满意度 100%</p>"));
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("id", "7")).setup().get();
		waitFor(() -> !text(d, R.id.tv_title).isEmpty());
		assertEquals("<p>#1 满意度 100%</p>", shown((WebView) d.findViewById(R.id.wv)));
	}

	/** What the WebView shows of what it was given: loadData takes its text as a data URL, where '#' begins a fragment that is not shown. */
	static String shown(WebView wv) {
		ShadowWebView s = shadowOf(wv);
		// The base-URL load is checked first and its text is taken unchanged. Text given to
		// loadData is cut at the first '#', so '<p>#1 满意度 100%</p>' would come out as '<p>' and
		// fail the comparison.
		if (s.getLastLoadDataWithBaseURL() != null)
			return s.getLastLoadDataWithBaseURL().data;
		return s.getLastLoadData().data.split("#")[0];
	}
}
