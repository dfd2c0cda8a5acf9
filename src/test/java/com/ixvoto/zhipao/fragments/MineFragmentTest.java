/*
 * Tests for the Mine tab of TrackActivity, plus fixtures that other tests reuse. data builds
 * server JSON with track 1 and the user ME. recordRun and uploadAvatar seed runs and an avatar
 * through the server's ordinary calls. mineTab opens the tab and waits for the nickname, and medal
 * reads which resource an ImageView's drawable came from. The tests cover a filled page (history,
 * contact, avatar, medals, collapsing title, more and exit), the empty and no-server states, and a
 * retry that refills only a screen still shown.
 */
package com.ixvoto.zhipao.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.activities.HistoryActivity;
import com.ixvoto.zhipao.activities.MainActivity;
import com.ixvoto.zhipao.activities.TrackActivity;
import com.ixvoto.zhipao.modes.UserInfor;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MineFragmentTest extends AppTestBase {
	public static final String ME = "13800138000";

	/** Records one run of the given hops (a minute each) on track 1 through the replacement's upload call. */
	public static void recordRun(String user, LocalDateTime begin, int hops) throws Exception {
		// %, 2 and 0 are not pattern letters, so they are copied out literally and give a
		// URL-encoded space between the date and the time.
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd%20HH:mm:ss");
		// Hop i runs from begin+i to begin+i+1 minutes, so three hops from begin cover three
		// minutes. Each reply must contain "1".
		for (int i = 0; i < hops; i++) {
			assertTrue(serverGet("tapi/data/del10001.action?&username=" + user + "&trail_id=1&begin_time="
					+ begin.plusMinutes(i).format(f) + "&end_time=" + begin.plusMinutes(i + 1).format(f)).contains("\"1\""));
		}
	}

	/** Uploads a JPEG avatar for the user through the replacement's avatar call, as PersonActivity sends it. */
	static void uploadAvatar(String user) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 150×150 RGB_565 bitmap is JPEG-encoded at quality 60, then Base64 with flag 0
		// (DEFAULT, which inserts line breaks), then URL-encoded.
		Bitmap.createBitmap(150, 150, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 60, jpeg);
		assertTrue(serverGet("tapi/info/del06002.action?username=" + user + "&imagePath="
				+ URLEncoder.encode(Base64.encodeToString(jpeg.toByteArray(), 0), "UTF-8")).contains("\"1\""));
	}

	/** A 400 m track of four beacons (100 m a hop) and the user, 50 kg, in Beijing, plus extra users. */
	public static String data(String extra) {
		// Four nodes on a 400 m track give the 100 m per hop used in the medal arithmetic.
		return "{\"tracks\":[{\"id\":\"1\",\"name\":\"环湖跑道\",\"length\":\"400\",\"nodes\":[{\"mac\":\"A\"},{\"mac\":\"B\"},{\"mac\":\"C\"},{\"mac\":\"D\"}]}],"
				+ "\"users\":[{\"username\":\"" + ME + "\",\"password\":\"123456\",\"nickname\":\"小明\",\"weight\":\"50\",\"sos\":\"13900139000\",\"city\":\"北京\"}" + extra + "]}";
	}

	/** The logged-in user, Bluetooth on, opens the track screen (Nearby first, as MainActivity opens it) and taps the Mine tab. */
	public static TrackActivity mineTab() throws Exception {
		UserInfor.username = ME;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		TrackActivity track = Robolectric.buildActivity(TrackActivity.class, new Intent().putExtra("to", 4)).setup().get();
		track.findViewById(R.id.ll_mine).performClick();
		// The wait ends once the seeded nickname 小明 is shown.
		waitFor(() -> track.findViewById(R.id.ll_mine) != null && "小明".equals(text(track, R.id.tv_nickname)));
		return track;
	}

	static int medal(android.app.Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mineShowsProfileLatestRunsMedalsAndExits() throws Exception {
		startServer(data(",{\"username\":\"13900139000\",\"password\":\"1\",\"city\":\"北京\"}"));
		LocalDateTime day = LocalDate.now().atStartOfDay();
		// ME gets 16 runs ten minutes apart: fifteen of one hop and the last of three. That is 18
		// hops × 100 m = 1800 m.
		for (int i = 0; i < 16; i++) {
			recordRun(ME, day.plusMinutes(10 * i), i == 15 ? 3 : 1);
		}
		// The other user runs 2 hops today and 30 hops 40 days earlier, giving 200 m and 3000 m.
		recordRun("13900139000", day.plusHours(5), 2);
		uploadAvatar(ME);
		recordRun("13900139000", day.minusDays(40), 30);
		// listItems is static, so it is reset before the tab loads.
		MineFragment.listItems = null;
		TrackActivity track = mineTab();
		ListView list = (ListView) track.findViewById(R.id.list_history);
		waitFor(() -> list.getAdapter() != null && track.findViewById(R.id.ll).getVisibility() == View.VISIBLE);
		// The list shows 15 rows while listItems holds all 16 runs.
		assertEquals(15, list.getAdapter().getCount());
		assertEquals(16, MineFragment.listItems.size());
		// The contact comes from the seeded user's sos field.
		assertEquals("13900139000", UserInfor.contact);
		ImageView avatar = (ImageView) track.findViewById(R.id.iv_avatar);
		waitFor(() -> avatar.getDrawable() instanceof RoundedDrawable);
		// me 1800 m today, the other 200 m today and 3 km before: first of this month in the city, second of all time
		assertEquals(R.drawable.icon_medal_city1, medal(track, R.id.iv_city1));
		assertEquals(R.drawable.icon_medal_nation3, medal(track, R.id.iv_nation3));
		assertEquals(R.drawable.icon_medal_province, medal(track, R.id.iv_province2));
		// the title bar shows once the header is scrolled past
		View title = track.findViewById(R.id.tv_title);
		assertEquals(View.GONE, title.getVisibility());
		// Scrolling 5000 px passes the header and shows the title; scrolling back to 0 hides it
		// again.
		track.findViewById(R.id.sv).scrollTo(0, 5000);
		assertEquals(View.VISIBLE, title.getVisibility());
		track.findViewById(R.id.sv).scrollTo(0, 0);
		assertEquals(View.GONE, title.getVisibility());
		track.findViewById(R.id.tv_more).performClick();
		assertEquals(HistoryActivity.class.getName(), nextStarted(track).getComponent().getClassName());
		track.findViewById(R.id.ibtn_exit).performClick();
		Intent exit = nextStarted(track);
		assertEquals(MainActivity.class.getName(), exit.getComponent().getClassName());
		// Exit starts MainActivity with "to" set to 14 and FLAG_ACTIVITY_CLEAR_TOP.
		assertEquals(14, exit.getIntExtra("to", 0));
		assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void mineWithoutRunsOrServer() throws Exception {
		startServer(data(""));
		MineFragment.listItems = null;
		TrackActivity track = mineTab();
		waitFor(() -> track.findViewById(R.id.tv_none_history).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, track.findViewById(R.id.list_history).getVisibility());
		track.findViewById(R.id.tv_more).performClick();
		assertEquals("暂无运动记录", ShadowToast.getTextOfLatestToast());
		// With no runs, "more" only shows the toast and starts nothing.
		assertNull(nextStarted(track));
		// no medal in any ranking: all nine plain
		waitFor(() -> track.findViewById(R.id.ll).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.icon_medal_nation, medal(track, R.id.iv_nation1));
		// After the server stops, a newly built screen's load fails and must show the none views
		// with sv hidden.
		server.stop();
		server = null;
		TrackActivity off = Robolectric.buildActivity(TrackActivity.class, new Intent().putExtra("to", 4)).setup().get();
		off.findViewById(R.id.ll_mine).performClick();
		waitFor(() -> off.findViewById(R.id.ll_none) != null && off.findViewById(R.id.ll_none).getVisibility() == View.VISIBLE
				&& off.findViewById(R.id.tv_none_success).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, off.findViewById(R.id.sv).getVisibility());
	}

	@Test
	public void retryAfterAFailedLoadReloadsAndALeftScreenIsNotFilled() throws Exception {
		UserInfor.username = ME;
		TrackActivity[] t = new TrackActivity[2];
		// Both screens are built before any server runs, so both reach the failed-load view.
		for (int i = 0; i < 2; i++) {
			t[i] = Robolectric.buildActivity(TrackActivity.class, new Intent().putExtra("to", 7)).setup().get();
		}
		waitFor(() -> t[0].findViewById(R.id.ll_none).isShown() && t[1].findViewById(R.id.ll_none).isShown());
		// The server starts only after both loads have failed, so the retry clicks can succeed.
		startServer(data(""));
		View left = t[0].findViewById(R.id.ll_none);
		t[0].findViewById(R.id.btn_none).performClick();
		t[1].findViewById(R.id.btn_none).performClick();
		Thread.sleep(500); // the replies reach the app and wait for the main looper
		// t[0] is left after its reply arrived but before the looper handled it. Its failed-load
		// view must stay visible while t[1] fills in.
		leave(t[0]);
		waitFor(() -> "小明".equals(text(t[1], R.id.tv_nickname)) && t[1].findViewById(R.id.sv).isShown());
		assertEquals(View.VISIBLE, left.getVisibility());
	}
}
