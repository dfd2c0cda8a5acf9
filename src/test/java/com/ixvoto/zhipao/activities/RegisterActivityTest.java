/*
 * Robolectric tests for registration. One test walks from LoginActivity to RegisterActivity, asks
 * the local server for a verification code, fills the form and checks that ProfileActivity opens
 * and the server stored the user. The others check the toast for each malformed phone number and
 * bad form field, and for a number already registered. The helpers type into the EditTexts, click
 * the buttons and return the latest toast. askCode reads the code the activity keeps in its
 * private field "code", so a test can enter the right value.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.modes.UserInfor;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class RegisterActivityTest extends AppTestBase {

	/** From the login screen, get a code, fill the form, register, then the profile screen. */
	@Test
	public void newUserRegistersAndGoesToProfile() throws Exception {
		startServer("{}");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_register).performClick();
		// Robolectric only records startActivity, so the recorded intent is replayed into a newly
		// built RegisterActivity.
		Intent it = nextStarted(login);
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, it).setup().get();
		String code = askCode(reg, "13600136000");
		fill(reg, code, "abc123", "abc123", "新跑友");
		reg.findViewById(R.id.btn_register).performClick();
		// Registering replies asynchronously. peekNextStartedActivity does not consume the
		// recorded start, so nextStarted can still read it on the next line.
		waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(ProfileActivity.class.getName(), nextStarted(reg).getComponent().getClassName());
		assertEquals("13600136000", UserInfor.username);
		// The new credentials are used to log in through the server, which must answer with data
		// "4" and the chosen nickname.
		JSONObject in = new JSONObject(serverGet("tapi/qry04001.action?username=13600136000&password=abc123"));
		assertEquals("4", in.getString("data"));
		assertEquals("新跑友", in.getString("nick_name"));
	}

	@Test
	public void codeNeedsWellFormedNumber() {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals("请输入手机号码", tapCode(reg, ""));
		// Ten digits, one short of a full number, must give the format error.
		assertEquals("手机号码格式错误", tapCode(reg, "1380013800"));
		// The button keeps its initial label, so neither refused tap started a countdown.
		assertEquals("获取验证码", ((Button) reg.findViewById(R.id.btn_code)).getText().toString());
	}

	@Test
	public void registerRefusesBadFormAndTakenNumber() throws Exception {
		startServer("{\"users\":[{\"username\":\"13800138000\",\"password\":\"123456\"}]}");
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		assertEquals("请输入手机号码", submit(reg, "", "abc123", "abc123", "跑友"));
		String code = askCode(reg, "13800138000");
		// Any six-digit value unequal to the real code hits the wrong-code check, whatever code
		// the server sent.
		String wrong = code.equals("000000") ? "000001" : "000000";
		assertEquals("验证码错误", submit(reg, wrong, "abc123", "abc123", "跑友"));
		// Five characters, one under the minimum of six.
		assertEquals("密码不能少于6位", submit(reg, code, "abc12", "abc12", "跑友"));
		assertEquals("密码不一致", submit(reg, code, "abc123", "abc124", "跑友"));
		assertEquals("请输入昵称", submit(reg, code, "abc123", "abc123", ""));
		fill(reg, code, "abc123", "abc123", "跑友");
		reg.findViewById(R.id.btn_register).performClick();
		// The server refuses the already seeded number. The test waits for that toast and then
		// checks that no screen was started; getNextStartedActivity consumes the entry.
		waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(reg).getNextStartedActivity());
	}

	/** Asks for a code and returns the one the server's status 6 message gave the screen. */
	private static String askCode(RegisterActivity reg, String phone) throws Exception {
		tapCode(reg, phone);
		Button b = (Button) reg.findViewById(R.id.btn_code);
		// A label ending in 秒 means the countdown has begun.
		waitFor(() -> b.getText().toString().endsWith("秒"));
		runFor(1000);
		// After one more second the label must read 50–59 seconds, matching 5 followed by one
		// digit.
		assertTrue(b.getText().toString().matches("5\\d秒"));
		return ReflectionHelpers.getField(reg, "code");
	}

	private static String tapCode(RegisterActivity reg, String phone) {
		((EditText) reg.findViewById(R.id.et_mobile)).setText(phone);
		reg.findViewById(R.id.btn_code).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void fill(RegisterActivity reg, String code, String pass, String again, String nick) {
		((EditText) reg.findViewById(R.id.et_code)).setText(code);
		((EditText) reg.findViewById(R.id.et_password)).setText(pass);
		((EditText) reg.findViewById(R.id.et_again)).setText(again);
		((EditText) reg.findViewById(R.id.et_nickname)).setText(nick);
	}

	private static String submit(RegisterActivity reg, String code, String pass, String again, String nick) {
		fill(reg, code, pass, again, nick);
		reg.findViewById(R.id.btn_register).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
