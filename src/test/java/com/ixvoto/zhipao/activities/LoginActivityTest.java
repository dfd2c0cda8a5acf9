/*
 * Checks login against the stub server. Correct credentials start MainActivity and store the
 * server's nickname in UserInfor. An unknown user, a wrong password and a disabled account each
 * show their own toast and start nothing.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.modes.UserInfor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {

	@Test
	public void registeredUserLogsInToMain() throws Exception {
		// The data file holds only the users this test needs, and its nickname is the value
		// UserInfor.nickname must end up with.
		startServer("{\"users\":[{\"username\":\"13800138000\",\"password\":\"123456\",\"nickname\":\"小明\"}]}");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_mobile)).setText("13800138000");
		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.btn_login).performClick();
		// peek leaves the intent in place, so getNextStartedActivity below still returns it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("小明", UserInfor.nickname);
	}

	@Test
	public void refusedLoginsShowTheirAnswer() throws Exception {
		startServer("{\"users\":[{\"username\":\"13800138000\",\"password\":\"123456\"},"
				+ "{\"username\":\"13700137000\",\"password\":\"111111\",\"disabled\":true}]}");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Each row holds a mobile number, a password and the expected toast. The same activity is
		// reused, and its fields are overwritten between tries.
		String[][] tries = {{"13600136000", "123456", "用户名不存在"}, {"13800138000", "654321", "密码不正确"},
				{"13700137000", "111111", "账号状态异常"}};
		for (String[] t : tries) {
			((EditText) login.findViewById(R.id.et_mobile)).setText(t[0]);
			((EditText) login.findViewById(R.id.et_password)).setText(t[1]);
			login.findViewById(R.id.btn_login).performClick();
			waitFor(() -> t[2].equals(ShadowToast.getTextOfLatestToast()));
		}
		// None of the three refused tries started an activity.
		assertEquals(null, shadowOf(login).getNextStartedActivity());
	}
}
