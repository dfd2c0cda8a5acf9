/*
 * Base for the Robolectric tests. It writes JSON text to a file, starts the stub server on the
 * port of the zhipao.app property, and stops the server after each test. Its helpers advance the
 * main looper, read view text, fetch from the server directly, end an activity's lifecycle and
 * take the next started intent. Tests call startServer before building any activity that sends
 * requests, then use waitFor so the app's replies reach the main thread.
 */
package com.ixvoto.zhipao;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

import stubserver.StubServer;

/** Shared by the app's tests: the server replacement on loopback and a wait that runs the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;

	/** Starts the replacement on the port the settings name, with the given data file text. */
	protected void startServer(String data) throws Exception {
		// Each call writes its own temporary file, which is removed when the JVM exits, so tests
		// never share data files.
		File f = File.createTempFile("zhipao-data", ".json");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data.getBytes(StandardCharsets.UTF_8));
		}
		// Only the port is taken from the zhipao.app URL, and serverGet uses that same property as
		// its base.
		server = StubServer.start(URI.create(System.getProperty("zhipao.app")).getPort(), f);
	}

	@After
	public void stopServer() {
		// Tests that stop the server themselves set this field to null, so it is not stopped a
		// second time here.
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// The deadline uses the real clock rather than the looper's clock, so work that finishes
		// outside the main looper gets real time to arrive.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Each pass runs every task already posted to the main looper, so callbacks are
			// delivered before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			// The short sleep lets other threads make progress between passes.
			Thread.sleep(20);
		}
		// One last check after the deadline makes the failure carry a message instead of returning
		// silently.
		assertTrue("condition not reached in time", cond.getAsBoolean());
	}

	protected static void runFor(long millis) {
		// Advances the looper clock and runs the delayed tasks that become due. For example,
		// runFor(1600) lets the splash timer fire in GuideActivityTest.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A GET to the server replacement, as a later visit of the app would make it. */
	protected static String serverGet(String path) throws Exception {
		// Proxy.NO_PROXY keeps the request on a direct connection. The path is appended with no
		// separator, so callers pass it without a leading slash.
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("zhipao.app") + path).openConnection(Proxy.NO_PROXY);
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The user leaves the screen: the activity is paused, stopped and destroyed, the main looper not run. */
	protected static void leave(Activity a) {
		// The lifecycle calls go straight through Instrumentation, so tasks the activity already
		// posted stay queued and may run later against a destroyed activity.
		Instrumentation i = ShadowInstrumentation.getInstrumentation();
		i.callActivityOnPause(a);
		i.callActivityOnStop(a);
		i.callActivityOnDestroy(a);
	}

	protected static Intent nextStarted(Activity a) {
		// getNextStartedActivity removes the intent it returns, so each call gives the next one,
		// and null once none remain.
		return shadowOf(a).getNextStartedActivity();
	}
}
