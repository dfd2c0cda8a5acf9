/*
 * Checks the home screen: today's progress against the joined plan, the news and activity rows,
 * and the update prompt when the server's version differs. It also covers opening a detail, the
 * failure path with no server, the Bluetooth LE checks behind the track button, the history link,
 * pressing back twice to exit, and the intent that leads to login. The static helpers build the
 * server data and the logged-in state that DetailActivityTest, HistoryActivityTest and
 * PersonActivityTest reuse. Tests that show no toast or dialog still compare against the latest
 * one, so they depend on Robolectric resetting those between tests.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.modes.UserInfor;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

	/** A user with a 400 m, 4-node track run today (8 hops: 800 m in 10 min, 1000 steps of 80 cm), news and two activities. */
	static String data(String version, boolean withNews) {
		// Runs are dated today, so they count as today's progress on home.
		String day = LocalDate.now().toString();
		// The app's own version is 1.0, so "2.0" brings the update dialog and "1.0" does not. With
		// withNews false the news array is empty.
		return "{\"version\":{\"version\":\"" + version + "\",\"url\":\"http://127.0.0.1/z.apk\"},"
				+ "\"tracks\":[{\"id\":\"1\",\"name\":\"环\",\"length\":\"400\",\"nodes\":[{\"mac\":\"A\"},{\"mac\":\"B\"},{\"mac\":\"C\"},{\"mac\":\"D\"}]}],"
				+ "\"users\":[{\"username\":\"13800138000\",\"password\":\"123456\",\"step_length\":\"80\","
				+ "\"runs\":[{\"trail_id\":\"1\",\"hops\":8,\"begin\":\"" + day + " 00:00:00\",\"end\":\"" + day + " 00:10:00\"}]}],"
				+ "\"news\":[" + (withNews ? "{\"id\":\"7\",\"type\":\"0\",\"title\":\"新闻\",\"summary\":\"摘要\",\"num\":\"123456\",\"image\":\"\",\"description\":\"<p>正文</p>\"},"
				+ "{\"id\":\"8\",\"type\":\"1\",\"title\":\"万步计划\",\"num\":\"3\",\"image\":\"\",\"description\":\"<p>每天</p>\",\"plan\":{\"stepCountSuggest\":\"4000\",\"time\":\"30\",\"speed\":\"6\"}},"
				+ "{\"id\":\"9\",\"type\":\"1\",\"title\":\"旧活动\",\"num\":\"5\",\"image\":\"\",\"over\":true,\"description\":\"<p>完</p>\"}" : "") + "]}";
	}

	/** Logs in on LoginActivity as a user does and returns the intent it starts. */
	static Intent logIn() throws Exception {
		// Uses the real login, so the intent and whatever LoginActivity stores are exactly what
		// MainActivity receives after a user logs in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_mobile)).setText("13800138000");
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	static float weight(Activity a, int id) {
		// The finish part and the rest of the progress bar share their row by these LinearLayout
		// weights.
		return ((LinearLayout.LayoutParams) a.findViewById(id).getLayoutParams()).weight;
	}

	/** A user already logged in, as LoginActivity leaves things. */
	static void loggedIn() {
		// Sets what a finished login leaves behind without sending a request, so tests with no
		// server still reach home.
		UserInfor.username = "13800138000";
		// commit writes synchronously, so an activity built right after sees the values.
		RuntimeEnvironment.getApplication().getSharedPreferences("zhipao", 0).edit()
				.putString("username", "13800138000").putString("userid", "1").commit();
	}

	@Test
	public void homeShowsProgressNewsAndUpdateAndOpensDetail() throws Exception {
		startServer(data("2.0", true));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, logIn()).setup().get();
		ListView list = main.findViewById(R.id.list);
		// Today's run is 8 hops on a 400 m track with 4 nodes, 100 m per hop, so 800 m. At 80 cm
		// per step that is 1000 steps, done in 10 minutes.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3 && text(main, R.id.tv_step_actual).equals("1000"));
		assertEquals("10", text(main, R.id.tv_time_actual));
		// 0.8 km in 10 minutes, a sixth of an hour, gives 0.8 × 6 = 4.8 km/h.
		assertEquals("4.8", text(main, R.id.tv_speed_actual));
		// No plan is joined in this data, so the finish part has weight 0 and the rest takes all
		// 100.
		assertEquals(0f, weight(main, R.id.tv_finish), 0);
		assertEquals(100f, weight(main, R.id.view), 0);
		assertEquals("摘要", ((TextView) list.getChildAt(0).findViewById(R.id.tv_content)).getText().toString());
		// 123456 views are shown in units of ten thousand, rounded down: 123456 / 10000 gives 12,
		// shown as "12万+".
		assertEquals("12万+", ((TextView) list.getChildAt(0).findViewById(R.id.tv_number)).getText().toString());
		// Row 1 has no "over" flag and row 2 has over true, which sets their marks apart.
		assertEquals("进行中", ((TextView) list.getChildAt(1).findViewById(R.id.tv_mark)).getText().toString());
		assertEquals("已结束", ((TextView) list.getChildAt(2).findViewById(R.id.tv_mark)).getText().toString());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		// The positive button opens the update; the intent it starts carries the version entry's
		// url as its data.
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("http://127.0.0.1/z.apk", nextStarted(main).getDataString());

		// Row 0 is the news item with id 7, so its detail intent carries id "7".
		shadowOf(list).performItemClick(0);
		Intent it = nextStarted(main);
		assertEquals(DetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("7", it.getStringExtra("id"));
	}

	@Test
	public void noPlanEmptyListSameVersionAndOncePerProcess() throws Exception {
		startServer(data("1.0", false));
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no news the section is hidden and the no-plan toast shows, while today's run still
		// counts its 1000 steps.
		waitFor(() -> "您还没有加入运动计划".equals(ShadowToast.getTextOfLatestToast())
				&& text(main, R.id.tv_step_actual).equals("1000")
				&& main.findViewById(R.id.ll_news).getVisibility() == View.GONE);
		assertEquals("0", text(main, R.id.tv_step_recommend));
		// Half a second of looper time is enough for an update dialog to appear, so its absence
		// proves the same version brings none.
		runFor(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		server.stop();
		// The server now reports 2.0, but a second home in the same process still shows no dialog:
		// the version check runs once per process.
		startServer(data("2.0", false));
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> text(again, R.id.tv_step_actual).equals("1000"));
		runFor(500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedRequestHidesNews() throws Exception {
		// No server is started, so every request fails to connect.
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> main.getString(R.string.http_client_false).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, main.findViewById(R.id.ll_news).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.list).getVisibility());
	}

	@Test
	public void trackButtonChecksBluetoothLe() throws Exception {
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View track = main.findViewById(R.id.ibtn_track);
		// Case one: the device lacks BLE, so the button only shows a toast.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		track.performClick();
		assertEquals("设备不支持BLE", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));

		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// Case two: BLE is present but Bluetooth is off, so the button asks the system to enable
		// it. A cancelled answer shows a toast and opens nothing, and an OK answer opens the track
		// screen.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		track.performClick();
		Intent ask = nextStarted(main);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals("未打开蓝牙", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));
		track.performClick();
		ask = nextStarted(main);
		shadowOf(main).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(TrackActivity.class.getName(), nextStarted(main).getComponent().getClassName());

		// Case three: Bluetooth is already on, so the track screen opens directly with the "to"
		// extra set to 4.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		track.performClick();
		Intent it = nextStarted(main);
		assertEquals(TrackActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(4, it.getIntExtra("to", 0));
	}

	@Test
	public void historyLinkBackTwiceAndExitIntent() throws Exception {
		loggedIn();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tv_history).performClick();
		assertEquals(PersonActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		// keys other than back go on to the system, so volume still works here
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

		// The first back shows the again_exit toast and keeps home open. A second back soon after
		// finishes it.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.dispatchKeyEvent(back);
		assertEquals(main.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(back);
		assertTrue(main.isFinishing());

		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().dispatchKeyEvent(back);
		// 3000 ms of looper time between the presses is too long, so the second back counts as a
		// first one again and nothing finishes.
		runFor(3000);
		c.get().dispatchKeyEvent(back);
		assertFalse(c.get().isFinishing());
		// A new intent with "to" set to 14, delivered to the running home, starts login and
		// finishes home.
		c.newIntent(new Intent(c.get(), MainActivity.class).putExtra("to", 14));
		assertEquals(LoginActivity.class.getName(), nextStarted(c.get()).getComponent().getClassName());
		assertTrue(c.get().isFinishing());
	}
}
