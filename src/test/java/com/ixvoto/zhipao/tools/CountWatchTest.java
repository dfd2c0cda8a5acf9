package com.ixvoto.zhipao.tools;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.ixvoto.zhipao.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CountWatchTest extends AppTestBase {

	@Test
	public void clockTicksSecondsStopsAndStartsAgain() {
		TextView tv = new TextView(RuntimeEnvironment.getApplication());
		CountWatch cw = new CountWatch(tv);
		cw.toStart();
		cw.toStart(); // a second start runs one clock, not two
		runFor(999);
		assertEquals("00:00:00", tv.getText().toString());
		runFor(1);
		assertEquals("00:00:01", tv.getText().toString());
		runFor(3660 * 1000L);
		assertEquals("01:01:01", tv.getText().toString());
		assertEquals(3661, cw.getCount());
		cw.toFinish();
		runFor(5000);
		assertEquals("01:01:01", tv.getText().toString());
		cw.toStart();
		assertEquals("00:00:00", tv.getText().toString());
		runFor(12 * 1000L);
		assertEquals("00:00:12", tv.getText().toString());
	}
}
