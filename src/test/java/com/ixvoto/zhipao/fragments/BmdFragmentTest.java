/*
 * Table-driven test of the bone-density page in the profile tab. Each row seeds its own user with
 * one BMD report, all in a single server start. The test then opens the profile for each user in
 * turn. The page's verdict, visible hint, scale end labels, marker top margin and age dot are
 * joined into one string and compared with the row. The seeding and page helpers come from
 * ProfileFragmentTest.
 */
package com.ixvoto.zhipao.fragments;

import static com.ixvoto.zhipao.fragments.ProfileFragmentTest.bmd;
import static com.ixvoto.zhipao.fragments.ProfileFragmentTest.openProfile;
import static com.ixvoto.zhipao.fragments.ProfileFragmentTest.page;
import static com.ixvoto.zhipao.fragments.ProfileFragmentTest.shown;
import static com.ixvoto.zhipao.fragments.ProfileFragmentTest.users;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.activities.TrackActivity;

import org.junit.Test;

public class BmdFragmentTest extends AppTestBase {

	/** T-score, age, then what the page shows: verdict, hint, scale ends, point's top margin (mdpi px), age dot. */
	private static final String[][] CASES = {
			{ "1.5", "30", "骨质正常 hint2 2.00/0.00 20 dot" },
			{ "-1", "30", "骨质正常 hint2 0.00/-2.00 40 dot" },
			{ "-1.5", "30", "骨质少孔 hint1 0.00/-2.00 60 dot" },
			{ "-2.5", "30", "骨质疏松 hint1 -2.00/-4.00 20 dot" },
			{ "-5", "19", "骨质疏松 hint1 0.00/-2.00 - -" },
			{ null, "30", "报告数据缺少T值 hint1 0.00/-2.00 - -" } };

	@Test
	public void tScoreBandsGiveVerdictAndChartMarks() throws Exception {
		String[] names = new String[CASES.length];
		StringBuilder reports = new StringBuilder();
		for (int i = 0; i < CASES.length; i++) {
			// The usernames run 13800138000 to 13800138005, one per row.
			names[i] = "1380013800" + i;
			reports.append(i > 0 ? "," : "").append(bmd(names[i], CASES[i][0], CASES[i][1]));
		}
		startServer("{" + users(names) + ",\"reports\":{\"bmd\":[" + reports + "]}}");
		for (int i = 0; i < CASES.length; i++) {
			TrackActivity a = openProfile(names[i]);
			waitFor(() -> shown(page(a, 0), R.id.sv));
			View p = page(a, 0);
			View point = p.findViewById(R.id.view_point);
			// The message "T <score>" names the failing row; the null case prints "T null".
			assertEquals("T " + CASES[i][0], CASES[i][2], text(p, R.id.tv_result) + " "
					+ (shown(p, R.id.tv_hint1) ? "hint1" : "hint2") + " " + text(p, R.id.tv1) + "/" + text(p, R.id.tv3) + " "
					+ (shown(p, R.id.view_point) ? ((FrameLayout.LayoutParams) point.getLayoutParams()).topMargin : "-") + " "
					+ (shown(p, R.id.view_black) ? "dot" : "-"));
		}
	}
}
