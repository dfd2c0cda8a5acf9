/*
 * Manual driver that makes no assertions. It starts SplashActivity, advances the main looper again
 * and again, and rebuilds each newly started activity from its intent. When the screens stop
 * changing, it prints the last activity's class and every visible non-empty text. It needs the
 * server at zhipao.app already running.
 */
package com.ixvoto.zhipao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoto.zhipao.activities.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's run. Starts the launcher activity in Robolectric against the server
 * the settings name (start it first), follows the screens it opens and prints where it stops.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws Exception {
		Activity current = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Each pass advances the looper clock by 500 ms and sleeps 200 ms of real time so network
		// replies can land. With the counter reset on every new screen, a screen is final after 20
		// quiet passes, which is 10 s of looper time.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(200);
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				// The next activity is built with the very intent that was started, so its extras
				// arrive. Intents with no component, such as implicit ones, are ignored.
				Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				current = Robolectric.buildActivity(c, next).setup().get();
				i = 0;
			}
		}
		System.out.println("Screen: " + current.getClass().getSimpleName());
		print(current.getWindow().getDecorView());
	}

	private static void print(View v) {
		// An invisible or gone view hides its whole subtree, so nothing under it is printed.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println("  " + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
