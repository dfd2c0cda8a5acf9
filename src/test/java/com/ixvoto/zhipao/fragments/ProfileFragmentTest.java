package com.ixvoto.zhipao.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.activities.TrackActivity;
import com.ixvoto.zhipao.modes.UserInfor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ProfileFragmentTest extends AppTestBase {

	static final String ME = "13800138000";

	static String bmd(String user, String t, String age) {
		return "{\"username\":\"" + user + "\",\"report_date\":\"2024-01-05\",\"age\":\"" + age + "\",\"gender\":\"男\","
				+ "\"peopleNum\":\"123\",\"name\":\"王小明\",\"sti\":\"95.3\",\"bua\":\"110.2\",\"sos\":\"1560.4\","
				+ (t == null ? "" : "\"t\":\"" + t + "\",") + "\"z\":\"-0.5\",\"suggest\":\"坚持运动\"}";
	}

	static final String REPORTS = "\"reports\":{\"bmd\":[" + bmd(ME, "-0.8", "34") + "],"
			+ "\"body\":[{\"username\":\"" + ME + "\",\"report_date\":\"2024-01-05\",\"water\":\"38.5\",\"fat_ratio\":\"19.2\","
			+ "\"energy_expend_1\":\"2100\",\"energy_expend_2\":\"2600\",\"body_type\":\"标准型\"}],"
			+ "\"heart\":[{\"username\":\"" + ME + "\",\"report_date\":\"2024-01-05\",\"result\":\"心血管功能正常\","
			+ "\"heart_rate\":\"68\",\"sbp\":\"118\"}]}";

	static String users(String... names) {
		StringBuilder s = new StringBuilder("\"users\":[");
		for (String n : names) {
			s.append(s.length() > 10 ? "," : "").append("{\"username\":\"").append(n).append("\",\"password\":\"123456\"}");
		}
		return s.append("]").toString();
	}

	/** A logged-in user (as LoginActivity leaves it) on the track screen, MainActivity's Nearby start, taps the profile tab. */
	static TrackActivity openProfile(String user) {
		UserInfor.username = user;
		UserInfor.avatar = "";
		RuntimeEnvironment.getApplication().getSharedPreferences("zhipao", Context.MODE_PRIVATE).edit()
				.putString("username", user).commit();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), TrackActivity.class).putExtra("to", 4);
		TrackActivity track = Robolectric.buildActivity(TrackActivity.class, it).setup().get();
		track.findViewById(R.id.ll_profile).performClick();
		return track;
	}

	/** The view of pager page i (0 bone density, 1 body, 2 heart). */
	static View page(TrackActivity a, int i) {
		android.support.v4.app.Fragment f = a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
		return f == null ? null : f.getView();
	}

	static boolean shown(View page, int id) {
		return page != null && page.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void profileTabShowsThreeReports() throws Exception {
		startServer("{" + users(ME) + "," + REPORTS + "}");
		TrackActivity a = openProfile(ME);
		waitFor(() -> shown(page(a, 0), R.id.sv) && shown(page(a, 1), R.id.sv) && shown(page(a, 2), R.id.sv));
		View bmd = page(a, 0);
		assertEquals("95.3 110.2 1560.4 -0.8 -0.5 坚持运动", text(bmd, R.id.tv_bmd) + " " + text(bmd, R.id.tv_bua) + " "
				+ text(bmd, R.id.tv_sos) + " " + text(bmd, R.id.tv_t) + " " + text(bmd, R.id.tv_z) + " " + text(bmd, R.id.tv_life));
		assertEquals("骨质正常", text(bmd, R.id.tv_result));
		assertEquals("0.00 -1.00 -2.00", text(bmd, R.id.tv1) + " " + text(bmd, R.id.tv2) + " " + text(bmd, R.id.tv3));
		assertTrue(shown(bmd, R.id.view_point) && shown(bmd, R.id.view_black));
		View top = a.findViewById(R.id.fragments_track);
		assertEquals("王小明（123）34岁，男2024-01-05检测", text(top, R.id.tv_name) + text(top, R.id.tv_birth)
				+ text(top, R.id.tv_sex) + text(top, R.id.tv_time));

		a.findViewById(R.id.ll_body).performClick();
		ViewPager vp = (ViewPager) a.findViewById(R.id.viewPager);
		assertEquals(1, vp.getCurrentItem());
		assertTrue(shown(top, R.id.view_body));
		View body = page(a, 1);
		assertEquals("38.5kg 19.2% 2100kal～2600kal 标准型", text(body, R.id.tv_water) + " " + text(body, R.id.tv_body_fat)
				+ " " + text(body, R.id.tv_daily) + " " + text(body, R.id.tv_type));

		a.findViewById(R.id.ll_artery).performClick();
		assertEquals(2, vp.getCurrentItem());
		View heart = page(a, 2);
		assertEquals("心血管功能正常 68 118", text(heart, R.id.tv_result) + " " + text(heart, R.id.tv_index1) + " "
				+ text(heart, R.id.tv_index6));
	}

	@Test
	public void noReportShowsEmptyTextAndFailedRequestRetries() throws Exception {
		startServer("{" + users(ME, "13900139000") + "," + REPORTS + "}");
		TrackActivity a = openProfile("13900139000");
		waitFor(() -> shown(page(a, 0), R.id.tv_none) && shown(page(a, 1), R.id.tv_none) && shown(page(a, 2), R.id.tv_none));
		server.stop();

		TrackActivity b = openProfile(ME);
		waitFor(() -> shown(page(b, 0), R.id.ll_none) && shown(page(b, 1), R.id.ll_none) && shown(page(b, 2), R.id.ll_none));
		startServer("{" + users(ME) + "," + REPORTS + "}");
		for (int i = 0; i < 3; i++) {
			page(b, i).findViewById(R.id.btn_none).performClick();
		}
		waitFor(() -> shown(page(b, 0), R.id.sv) && shown(page(b, 1), R.id.sv) && shown(page(b, 2), R.id.sv));
		assertEquals("68", text(page(b, 2), R.id.tv_index1));
	}

	@Test
	public void pagesLeftBeforeTheirReportsArriveAreNotFilled() throws Exception {
		TrackActivity a = openProfile(ME); // no server yet: each page offers its retry button
		waitFor(() -> shown(page(a, 0), R.id.ll_none) && shown(page(a, 1), R.id.ll_none) && shown(page(a, 2), R.id.ll_none));
		startServer("{" + users(ME) + "," + REPORTS + "}");
		View[] pages = { page(a, 0), page(a, 1), page(a, 2) };
		for (View p : pages) {
			p.findViewById(R.id.btn_none).performClick();
		}
		Thread.sleep(500); // the replies reach the app and wait for the main looper
		leave(a);
		shadowOf(Looper.getMainLooper()).idle();
		for (View p : pages) {
			assertFalse(shown(p, R.id.sv));
		}
	}
}
