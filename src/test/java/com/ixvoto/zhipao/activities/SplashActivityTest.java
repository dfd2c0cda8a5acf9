/*
 * Tests for the launch screen's routing. With nothing saved, it opens GuideActivity after its
 * timer. With a username and password in the "zhipao" shared preferences, it logs in to the local
 * server and opens MainActivity on success. It opens GuideActivity when the password is refused or
 * no server is running. launchWithSaved writes the preferences before building the activity and
 * polls until a start is recorded.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;


import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.modes.UserInfor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SplashActivityTest extends AppTestBase {

	private static final String USERS = "{\"users\":[{\"username\":\"13800138000\",\"password\":\"123456\",\"nickname\":\"小明\"}]}";

	@Test
	public void freshInstallReachesGuideAfterTimer() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The guide must be started within 1600 ms of looper time.
		runFor(1600);
		assertEquals(GuideActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
	}

	/** Saved credentials log in by themselves and open the home page. */
	@Test
	public void savedCredentialsLogInToMain() throws Exception {
		startServer(USERS);
		// The nickname is cleared so the next asserts prove the login reply filled it in.
		UserInfor.nickname = "";
		String next = launchWithSaved("123456");
		assertEquals(MainActivity.class.getName(), next);
		assertEquals("小明", UserInfor.nickname);
	}

	@Test
	public void refusedCredentialsFallBackToGuide() throws Exception {
		startServer(USERS);
		assertEquals(GuideActivity.class.getName(), launchWithSaved("654321"));
	}

	@Test
	public void unreachableServerFallsBackToGuide() throws Exception {
		// No startServer call here, so the saved login cannot reach any server.
		assertEquals(GuideActivity.class.getName(), launchWithSaved("123456"));
	}

	/** Saves the credentials as a login does, starts the splash and returns the class it opens. */
	private String launchWithSaved(String password) throws Exception {
		// commit writes synchronously, so the values are in place before the activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("zhipao", Context.MODE_PRIVATE).edit()
				.putString("username", "13800138000").putString("password", password).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Each poll advances the looper by 100 ms, so timers and server replies progress until a
		// start is recorded.
		waitFor(() -> {
			runFor(100);
			return shadowOf(splash).peekNextStartedActivity() != null;
		});
		return nextStarted(splash).getComponent().getClassName();
	}
}
