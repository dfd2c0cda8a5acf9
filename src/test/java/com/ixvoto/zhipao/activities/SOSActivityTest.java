/*
 * Tests for the emergency-contact screen. They use MineFragmentTest's server data, whose user ME
 * has 13900139000 as contact. The first test opens SOSActivity from the Mine tab, edits both
 * number fields with PersonActivityTest.edit, saves and hands the result back to TrackActivity. It
 * then reopens the screen to see the new number, and checks that a long press on the SOS button in
 * the nearby tab dials that number. The second test feeds four invalid inputs, asserts each toast,
 * and confirms the stored contact is unchanged.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.fragments.MineFragmentTest;
import com.ixvoto.zhipao.modes.UserInfor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SOSActivityTest extends AppTestBase {

	/**
	 * This is the server query for ME's stored contact, read to tell whether a save reached the
	 * server.
	 */
	static final String SOS_OF_ME = "tapi/info/qry06003.action?username=" + MineFragmentTest.ME;

	@Test
	public void newContactIsSavedAndCalledFromNearby() throws Exception {
		startServer(MineFragmentTest.data(""));
		TrackActivity track = MineFragmentTest.mineTab();
		track.findViewById(R.id.ll_sos).performClick();
		Intent sit = nextStarted(track);
		SOSActivity s = Robolectric.buildActivity(SOSActivity.class, sit).setup().get();
		assertEquals("13900139000", text(s, R.id.tv_mobile));
		PersonActivityTest.edit(s, R.id.ll_mobile, "13700137000");
		PersonActivityTest.edit(s, R.id.ll_again, "13700137000");
		s.findViewById(R.id.btn_ok).performClick();
		waitFor(s::isFinishing);
		assertEquals("紧急联系人已保存", ShadowToast.getTextOfLatestToast());
		assertTrue(serverGet(SOS_OF_ME).contains("13700137000"));
		// Robolectric does not return results by itself, so the SOS screen's result code and
		// intent are delivered to the track screen by hand. After that, the reopened screen shows
		// the new number.
		shadowOf(track).receiveResult(sit, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		track.findViewById(R.id.ll_sos).performClick();
		SOSActivity again = Robolectric.buildActivity(SOSActivity.class, nextStarted(track)).setup().get();
		assertEquals("13700137000", text(again, R.id.tv_mobile));
		track.findViewById(R.id.ll_nearby).performClick();
		// Queued main-looper work runs so the nearby tab is in place before the long press.
		shadowOf(track.getMainLooper()).idle();
		track.findViewById(R.id.ibtn_sos).performLongClick();
		Intent call = nextStarted(track);
		// The long press must produce a CALL intent whose tel: URI holds the saved contact.
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:13700137000", call.getDataString());
	}

	@Test
	public void badNumbersAreRefused() throws Exception {
		startServer(MineFragmentTest.data(""));
		UserInfor.username = MineFragmentTest.ME;
		UserInfor.contact = "";
		SOSActivity s = Robolectric.buildActivity(SOSActivity.class).setup().get();
		// Each row gives the first field, the confirmation field and the expected toast: empty,
		// seven digits, confirmation missing, and two different numbers.
		String[][] cases = {{"", "", "请输入紧急联系人手机"}, {"1380013", "1380013", "手机号码格式错误"},
				{"13700137000", "", "请再次输入紧急联系人手机"}, {"13700137000", "13700137001", "手机号码不一致"}};
		for (String[] c : cases) {
			((TextView) s.findViewById(R.id.tv_mobile)).setText(c[0]);
			((TextView) s.findViewById(R.id.tv_again)).setText(c[1]);
			s.findViewById(R.id.btn_ok).performClick();
			assertEquals(c[2], ShadowToast.getTextOfLatestToast());
		}
		// Half a second passes so that any delayed save or finish would show before the asserts.
		runFor(500);
		assertFalse(s.isFinishing());
		assertTrue(serverGet(SOS_OF_ME).contains("13900139000"));
	}
}
