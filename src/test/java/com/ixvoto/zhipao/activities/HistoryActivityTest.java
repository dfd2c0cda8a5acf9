/*
 * Checks that the More link on the Mine tab opens HistoryActivity. The history lists every
 * recorded run, newest first, with time, track, distance and calories, and back closes the screen.
 * row() builds one adapter row fresh and joins its four texts with '|'.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.fragments.MineFragment;
import com.ixvoto.zhipao.fragments.MineFragmentTest;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryActivityTest extends AppTestBase {

	/**
	 * getView is given no recycled view, so each call inflates a new row, independent of what the
	 * list has laid out on screen.
	 */
	static String row(ListView lv, int i) {
		View v = lv.getAdapter().getView(i, null, lv);
		int[] ids = {R.id.tv_time, R.id.tv_content, R.id.tv_length, R.id.tv_consume};
		StringBuilder b = new StringBuilder();
		for (int id : ids) {
			b.append(((TextView) v.findViewById(id)).getText()).append('|');
		}
		return b.toString();
	}

	@Test
	public void moreShowsEveryRunAndBackCloses() throws Exception {
		startServer(MineFragmentTest.data(""));
		LocalDateTime day = LocalDate.now().atStartOfDay();
		for (int i = 0; i < 15; i++) {
			// Fifteen one-hop runs ten minutes apart, plus one 75-hop run three hours later. The
			// Mine list stops at 15 rows, while the history shows all 16.
			MineFragmentTest.recordRun(MineFragmentTest.ME, day.plusMinutes(10 * i), 1);
		}
		MineFragmentTest.recordRun(MineFragmentTest.ME, day.plusHours(3), 75);
		// Cleared so the history cannot show a list left over from another test. The Mine tab has
		// to fill it again.
		MineFragment.listItems = null;
		TrackActivity track = MineFragmentTest.mineTab();
		ListView mine = (ListView) track.findViewById(R.id.list_history);
		waitFor(() -> mine.getAdapter() != null && mine.getAdapter().getCount() == 15);
		track.findViewById(R.id.tv_more).performClick();
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, nextStarted(track)).setup().get();
		ListView lv = (ListView) h.findViewById(R.id.lv_history);
		ListAdapter a = lv.getAdapter();
		// The count comes from MineFragment.listItems, which holds all 16 runs even though the
		// Mine list showed 15.
		assertEquals(16, a.getCount());
		// newest first: 75 hops of 100 m in 75 minutes by 50 kg, then the one-hop runs
		assertEquals("01时15分00秒|环湖跑道|7.5km|388.5Kcal|", row(lv, 0));
		// The oldest run is one hop of 100 m in one minute. Its calories are the 75-hop figure
		// divided by hops: 388.5 / 75 = 5.18 kcal.
		assertEquals("00时01分00秒|环湖跑道|100.0m|5.18Kcal|", row(lv, 15));
		h.findViewById(R.id.ibtn_back).performClick();
		assertTrue(h.isFinishing());
	}
}
