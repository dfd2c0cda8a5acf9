package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;

import com.ixvoto.zhipao.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTestBase {

	@Test
	public void freshInstallReachesGuideAfterTimer() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		runFor(1600);
		assertEquals(GuideActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}
}
