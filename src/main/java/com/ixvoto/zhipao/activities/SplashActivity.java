/*
 * Decides where the app goes after the splash screen. Saved credentials in the private "zhipao"
 * preferences trigger a login GET request; if they are missing, GuideActivity opens after 1.5 s. A
 * reply whose "data" field is "4" fills UserInfor's static fields, writes the id and credentials
 * back, and opens MainActivity after 0.5 s. Any other reply, a JSON error or a network failure
 * opens GuideActivity after 0.5 s instead. TimeCount leads to GuideActivity, TimeCount2 to
 * MainActivity, and both finish this activity.
 */
package com.ixvoto.zhipao.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.ixvoto.zhipao.tools.HttpUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * The request URL is APP + urls + username + PASS + encoded password; for username "abc" and
	 * password "a b" the tail reads "username=abc&password=a+b", since URLEncoder turns a space
	 * into "+".
	 */
	private final String APP = URLDATA.APP;
	private final String PASS = "&password=";
	private final String Coding = "utf-8";
	private final String urls = "tapi/qry04001.action?username=";

	private final String SP_NAME = "zhipao";
	private final String USERNAME = "username";
	private final String PASSWORD = "password";
	private final String USERid = "userid";

	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	private String userid = "";
	private String result = "";
	private String username = "";
	private String password = "";

	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		shared = this.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		editor = shared.edit();
		username = shared.getString(USERNAME, "");
		password = shared.getString(PASSWORD, "");
		// Auto-login needs both values; if either is missing or empty the user goes to
		// GuideActivity after 1.5 s.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			getdata();
		} else {
			TimeCount tc1 = new TimeCount(1500, 500);
			tc1.start();
		}
	}

	/**
	 * 自动登陆
	 */
	public void getdata() {
		// urls is a non-empty literal, so this test turns on APP; if APP is empty no request is
		// made and the same 1.5 s guide timer runs.
		if (!TextUtils.isEmpty(APP) && !TextUtils.isEmpty(urls)) {
			String encodedPassword;
			try {
				// Only the password is URL-encoded; the username is appended as stored. If the
				// charset were rejected, the raw password would be sent.
				encodedPassword = URLEncoder.encode(password, Coding);
			} catch (UnsupportedEncodingException e) {
				encodedPassword = password;
			}
			String url = APP + urls + username + PASS + encodedPassword;
			HttpUtil.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					result = "";
				}

				@Override
				public void onFinish() {
					super.onFinish();
					result = "";
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							// If decoding fails, result keeps the empty string set in onStart, so
							// new JSONObject("") below throws and the catch opens GuideActivity.
							result = new String(responseBody, Coding);
							Log.e("login", "==>" + result);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						try {
							JSONObject json = new JSONObject(result);
							// A "data" value of "4" is the only reply treated as a successful
							// login; getString throws JSONException when a key is absent, which
							// also sends the user to GuideActivity.
							if (json.getString("data").equals("4")) {
								userid = json.getString("id");
								UserInfor.userid = userid;
								String un = json.getString("user_name");
								// A JSON null read with getString comes back as the text "null",
								// which is stored as an empty string.
								un = un.equals("null") ? "" : un;
								UserInfor.username = un;
								String nn = json.getString("nick_name");
								nn = nn.equals("null") ? "" : nn;
								UserInfor.nickname = nn;
								String ava = json.getString("img_url");
								ava = ava.equals("null") ? "" : ava;
								UserInfor.avatar = ava;
								String ss = json.getString("user_status");
								ss = ss.equals("null") ? "" : ss;
								UserInfor.status = ss;
								String pp = json.getString("points");
								// Points fall back to "0" when the value is "null" or empty, so ""
								// becomes "0" and "12" stays "12".
								pp = pp.equals("null") ? "0" : TextUtils.isEmpty(pp)?"0":pp;
								UserInfor.points = pp;
								String si = json.getString("sign");
								si = si.equals("null") ? "" : si;
								UserInfor.sign = si;
								// The user id is added and the credentials written back so the
								// next launch can log in again; commit writes synchronously before
								// the timer starts.
								editor.putString(USERid, userid);
								editor.putString(USERNAME, username);
								editor.putString(PASSWORD, password);
								editor.commit();
								TimeCount2 tc1 = new TimeCount2(500, 500);
								tc1.start();
							} else {
								TimeCount tc1 = new TimeCount(500, 500);
								tc1.start();
							}
						} catch (JSONException e) {
							Log.e("json", "==>" + e.getMessage());
							TimeCount tc1 = new TimeCount(500, 500);
							tc1.start();
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("login", "==>" + e.toString());
					showToast(getResources().getString(
							R.string.http_client_false));
					TimeCount tc1 = new TimeCount(500, 500);
					tc1.start();
				}

			});
		} else {
			TimeCount tc1 = new TimeCount(1500, 500);
			tc1.start();
		}
	}

	/**
	 * Both navigation methods call finish, so the splash screen is not left on the back stack.
	 */
	private void redirectto() {
		Intent it = new Intent(SplashActivity.this, GuideActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	private void toMain() {
		Intent it = new Intent(SplashActivity.this, MainActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * Only onFinish matters: the timer acts as a delay of millisInFuture before GuideActivity
	 * opens, and onTick does nothing.
	 */
	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			redirectto();
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	/**
	 * Same delay pattern as TimeCount, but it ends in MainActivity and is started only after a
	 * successful login.
	 */
	private class TimeCount2 extends CountDownTimer {

		public TimeCount2(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			toMain();
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}
}
