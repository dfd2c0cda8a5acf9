package com.ixvoto.zhipao.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.activities.TrackActivity;
import com.ixvoto.zhipao.modes.UserInfor;

import java.time.LocalDate;
import java.util.function.Supplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RankFragmentTest extends AppTestBase {

	private static final String TODAY = LocalDate.now().toString();

	/** Me (小明, friend of 晨跑者) ran 4 hops today, 晨跑者 8 hops in 2020, 夜跑者 2 hops today; 100 m a hop. */
	private static String data(int myHops) {
		String mine = myHops == 0 ? "" : ",\"runs\":[" + run(myHops, TODAY) + "]";
		return "{\"tracks\":[{\"id\":\"1\",\"length\":\"400\",\"nodes\":[{},{},{},{}]}],\"users\":["
				+ "{\"username\":\"13800138000\",\"password\":\"123456\",\"nickname\":\"小明\",\"friends\":[\"13900139000\"]" + mine + "},"
				+ "{\"username\":\"13900139000\",\"password\":\"1\",\"nickname\":\"晨跑者\",\"runs\":[" + run(8, "2020-03-01") + "]},"
				+ "{\"username\":\"13700137000\",\"password\":\"1\",\"nickname\":\"夜跑者\",\"runs\":[" + run(2, TODAY) + "]}]}";
	}

	private static String run(int hops, String day) {
		return "{\"trail_id\":\"1\",\"hops\":" + hops + ",\"begin\":\"" + day + " 00:00:00\",\"end\":\"" + day + " 00:06:40\"}";
	}

	/** Logged in as LoginActivity leaves it, then on the track screen (MainActivity opens it on Nearby) the rank tab. */
	private static TrackActivity openRank() {
		UserInfor.username = "13800138000";
		UserInfor.nickname = "小明";
		UserInfor.avatar = "";
		RuntimeEnvironment.getApplication().getSharedPreferences("zhipao", Context.MODE_PRIVATE).edit()
				.putString("username", "13800138000").commit();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), TrackActivity.class).putExtra("to", 4);
		TrackActivity track = Robolectric.buildActivity(TrackActivity.class, it).setup().get();
		track.findViewById(R.id.ll_rank).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return track;
	}

	/** The header (place or 未上榜) and the rows as shown: "本日全国1 | 小明 0.4km,...". */
	private static String shown(ListView list) {
		ListAdapter a = list.getAdapter();
		if (a == null) {
			return "";
		}
		View h = a.getView(0, null, list);
		StringBuilder s = new StringBuilder(h.findViewById(R.id.tv_out).getVisibility() == View.VISIBLE ? "未上榜"
				: text(h, R.id.tv_time) + text(h, R.id.tv_area) + text(h, R.id.tv_place)).append(" |");
		ListAdapter rows = ((HeaderViewListAdapter) a).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View r = rows.getView(i, null, list);
			s.append(i == 0 ? " " : ",").append(text(r, R.id.tv_name)).append(' ').append(text(r, R.id.tv_total));
		}
		return s.toString();
	}

	static void expect(String want, Supplier<String> got) throws InterruptedException {
		try {
			waitFor(() -> want.equals(got.get()));
		} catch (AssertionError e) {
			assertEquals(want, got.get());
		}
	}

	@Test
	public void rankTabShowsPlaceAndRankingByPeriodAndScope() throws Exception {
		startServer(data(4));
		TrackActivity t = openRank();
		ListView list = (ListView) t.findViewById(R.id.list);
		String all = "全国2 | 晨跑者 0.8km,小明 0.4km,夜跑者 0.2km";
		expect(all, () -> shown(list));
		// Each period, then the same toggle again back to all time (states alternate, so each wait sees both replies).
		int[] toggles = { R.id.rl_month, R.id.rl_week, R.id.rl_day };
		String[] labels = { "本月", "本周", "本日" };
		for (int i = 0; i < 3; i++) {
			t.findViewById(toggles[i]).performClick();
			expect(labels[i] + "全国1 | 小明 0.4km,夜跑者 0.2km", () -> shown(list));
			t.findViewById(toggles[i]).performClick();
			expect(all, () -> shown(list));
		}

		t.findViewById(R.id.ll_area).performClick();
		ListView scopes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.list);
		scopes.performItemClick(null, 3, 3);
		assertEquals("好友排名", text(t, R.id.tv_area));
		expect("好友2 | 晨跑者 0.8km,小明 0.4km", () -> shown(list));
	}

	@Test
	public void userWithoutRunsIsNotRanked() throws Exception {
		startServer(data(0));
		ListView list = (ListView) openRank().findViewById(R.id.list);
		expect("未上榜 | 晨跑者 0.8km,夜跑者 0.2km", () -> shown(list));
	}

	@Test
	public void aRankingLeftBeforeItsReplyIsNotFilled() throws Exception {
		startServer(data(4));
		TrackActivity t = openRank();
		ListView list = (ListView) t.findViewById(R.id.list);
		expect("全国2 | 晨跑者 0.8km,小明 0.4km,夜跑者 0.2km", () -> shown(list));
		ListAdapter before = list.getAdapter();
		t.findViewById(R.id.rl_month).performClick();
		Thread.sleep(500); // the replies reach the app and wait for the main looper
		leave(t);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(before, list.getAdapter());
	}
}
