/*
 * Robolectric tests for the profile screen that follows registration. The @Before step seeds the
 * local server with one user and sets the UserInfor statics to match, so each test can build
 * ProfileActivity directly. The first test picks a sex, sets a birth date through the date dialog
 * and scrolls both rulers. It then saves, waits for the screen to finish and reads the stored
 * record back from the server. The second test checks that saving with no birth date is refused
 * and the screen stays open.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.modes.UserInfor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileActivityTest extends AppTestBase {

	/** As RegisterActivity leaves them for a user it just registered. */
	@Before
	public void registered() throws Exception {
		startServer("{\"users\":[{\"username\":\"13600136000\",\"password\":\"abc123\",\"nickname\":\"新跑友\"}]}");
		UserInfor.username = "13600136000";
		UserInfor.nickname = "新跑友";
	}

	/** Sex, birth date, both rulers, save: the server keeps them and the screen closes. */
	@Test
	public void firstProfileIsSaved() throws Exception {
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		runFor(100);
		p.findViewById(R.id.ibtn_female).performClick();
		p.findViewById(R.id.ll_birth).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so (1992, 2, 7) is 7 March and the label must read
		// 1992-03-07.
		d.updateDate(1992, 2, 7);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runFor(100);
		assertEquals("1992-03-07", text(p, R.id.tv_birth));
		// The starting labels are kept so the later asserts can require the chosen cells 16 and 6
		// to give larger numbers than the defaults.
		String h0 = text(p, R.id.tv_height), w0 = text(p, R.id.tv_weight);
		String hCell = tickToCentre(p, R.id.hsv1, R.id.ll_height, 16);
		String wCell = tickToCentre(p, R.id.hsv2, R.id.ll_weight, 6);
		runFor(100);
		String h = text(p, R.id.tv_height), w = text(p, R.id.tv_weight);
		assertEquals(hCell, h);
		assertEquals(wCell, w);
		// parseInt throws if a label is not a plain integer, so these lines also check the label
		// format.
		assertTrue(Integer.parseInt(h) > Integer.parseInt(h0));
		assertTrue(Integer.parseInt(w) > Integer.parseInt(w0));
		p.findViewById(R.id.btn_ok).performClick();
		// Saving replies asynchronously, so the server is queried only once the activity is
		// finishing.
		waitFor(p::isFinishing);
		JSONObject info = new JSONObject(serverGet("tapi/info/qry06001.action?username=13600136000"))
				.getJSONObject("personalInfo");
		// After the female button is tapped, both the server's gender and UserInfor.sex must hold
		// "0".
		assertEquals("0", info.getString("gender"));
		assertEquals("1992-03-07", info.getString("birthday"));
		assertEquals(h, info.getString("height"));
		assertEquals(w, info.getString("weight"));
		assertEquals("0", UserInfor.sex);
	}

	/** Scrolls a ruler so the tick of its cell i stands under the ruler's centre; gives that cell's number. */
	private static String tickToCentre(Activity a, int hsv, int ruler, int i) {
		ViewGroup cell = (ViewGroup) ((ViewGroup) a.findViewById(ruler)).getChildAt(i);
		View tick = cell.getChildAt(0), sv = a.findViewById(hsv);
		// The scroll offset is the tick's centre in ruler coordinates minus half the visible
		// width. For example, cell left 800, tick left 10, tick width 4 and scroll view width 360
		// give 800+10+2-180 = 632. This assumes the ruler starts at x 0 inside the scroll view.
		sv.scrollTo(cell.getLeft() + tick.getLeft() + tick.getWidth() / 2 - sv.getWidth() / 2, 0);
		return text(cell, R.id.tv_number);
	}

	@Test
	public void emptyBirthDateIsRefused() throws Exception {
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		runFor(100);
		p.findViewById(R.id.btn_ok).performClick();
		// The refusal is reported only by a toast, checked right after the click.
		assertEquals("请选择出生日期", ShadowToast.getTextOfLatestToast());
		// A second of looper time lets any delayed finish happen before the screen is asserted to
		// still be open.
		runFor(1000);
		assertFalse(p.isFinishing());
	}
}
