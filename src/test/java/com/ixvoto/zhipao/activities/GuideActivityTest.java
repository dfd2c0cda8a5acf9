/*
 * Checks the first-run guide, fed the intent a fresh splash starts. It shows three pages and the
 * indicator. The button stores version 1.0 under "version" in the zhipao preferences, opens login
 * and finishes. A second run, with that version stored, goes straight to login and finishes.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuideActivityTest extends AppTestBase {

	/** First start shows the guide, its button opens login; the next start skips the guide. */
	@Test
	public void guideShowsOnceThenLoginFollows() {
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, fromSplash()).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, guide.findViewById(R.id.indicator).getVisibility());
		pager.setCurrentItem(2);
		// One second of looper time lets the pager settle on the last page before its button is
		// looked up.
		runFor(1000);
		pager.getChildAt(0).findViewById(R.id.btn).performClick();
		assertEquals("1.0", guide.getSharedPreferences("zhipao", 0).getString("version", ""));
		assertEquals(LoginActivity.class.getName(), nextStarted(guide).getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// The preference written above stays in place for the rest of this test, which is what
		// makes the guide skip itself.
		GuideActivity again = Robolectric.buildActivity(GuideActivity.class, fromSplash()).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	/** The intent a fresh splash hands on once its timer ends. */
	private static Intent fromSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// 1600 ms of looper time lets the splash's delayed start fire, so nextStarted returns its
		// intent.
		runFor(1600);
		return nextStarted(splash);
	}
}
