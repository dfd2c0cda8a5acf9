/*
 * Handles phone-number and password login: the fields start filled from the "zhipao" shared
 * preferences, and a tap on the login button validates the input and then calls toLogin. toLogin
 * builds a GET URL for HttpUtil. The async handler shows a progress toast during the request and
 * reads the "data" code from the JSON reply. On code "4" it fills UserInfor's static fields, saves
 * the credentials and opens MainActivity; other codes only show a toast. The username and password
 * fields carry the input from onClick to toLogin and to the success handler.
 */
package com.ixvoto.zhipao.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.ixvoto.zhipao.tools.HttpUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.yeyclude.tools.CheckValue;
import com.yeyclude.views.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {

	private final String APP = URLDATA.APP;
	private final String PASS = "&password=";
	private final String Coding = "utf-8";

	/**
	 * The username is appended unencoded and only the password is URL-encoded, so a password "x y"
	 * becomes "&password=x+y" after this path and the username.
	 */
	private final String urls = "tapi/qry04001.action?username=";

	/**
	 * Shared preference file and keys; initviews reads the username and password, and a successful
	 * login writes all three.
	 */
	private final String SP_NAME = "zhipao";
	private final String USERNAME = "username";
	private final String PASSWORD = "password";
	private final String USERid = "userid";

	/**
	 * result holds the decoded response body; onStart and onFinish clear it so a stale reply is
	 * never parsed.
	 */
	private String userid = "", result = "";

	private EditText et_username, et_password;
	private ImageButton ibtn_back;
	private Button btn_forget, btn_login, btn_register;

	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private ToastUtils tu;

	private Toast mToast;

	/**
	 * Loaded from preferences in initviews and overwritten from the EditTexts on each login tap;
	 * toLogin reads these fields, not the views.
	 */
	private String username = "", password = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// 隐藏ActionBar
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		initviews();
	}

	private void initviews() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_forget = (Button) findViewById(R.id.btn_forget);
		btn_forget.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		et_username = (EditText) findViewById(R.id.et_mobile);
		et_password = (EditText) findViewById(R.id.et_password);
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// One editor is kept for the activity's life; its changes are committed only on successful
		// login.
		editor = shared.edit();

		// With nothing saved yet, both fields get "" and the inputs start blank.
		username = shared.getString(USERNAME, "");
		password = shared.getString(PASSWORD, "");

		et_username.setText(username);
		et_password.setText(password);
	}

	/**
	 * 登录
	 */
	private void toLogin() {
		if (!TextUtils.isEmpty(urls) && !TextUtils.isEmpty(APP)) {

			String encodedPassword;
			try {
				// UTF-8 is a required charset, so the fallback that sends the password unencoded
				// should not be reached.
				encodedPassword = URLEncoder.encode(password, Coding);
			} catch (UnsupportedEncodingException e) {
				encodedPassword = password;
			}
			String url = APP + urls + username + PASS + encodedPassword;
			// A fresh progress toast is made per request; the handler shows it in onStart and
			// cancels it in onFinish.
			tu = new ToastUtils(this, "正在登录");
			HttpUtil.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// Success callbacks with a status other than 200 are dropped without any
					// message.
					if (statusCode == 200) {
						try {
							// On a decoding error result stays "", so the JSONObject constructor
							// below throws and the parse-error toast appears.
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						JSONObject json;
						try {
							json = new JSONObject(result);
							// A missing "data" key, or any later missing key, throws JSONException
							// and reaches the catch below.
							String scode = json.getString("data");
							if (scode.equals("4")) {

								userid = json.getString("id");
								UserInfor.userid = userid;
								
								//username
								String un=json.getString("user_name");
								// getString turns a JSON null into the text "null", which is
								// stored as "" here and in the fields that follow.
								if (un.equals("null")) {
									un = "";
								}
								UserInfor.username=un;
								
								//nickname
								String nn=json.getString("nick_name");
								if (nn.equals("null")) {
									nn = "";
								}
								UserInfor.nickname=nn;
								
								//avatar
								String ava=json.getString("img_url");
								if (ava.equals("null")) {
									ava = "";
								}
								UserInfor.avatar=ava;
								
								//status
								String ss=json.getString("user_status");
								if (ss.equals("null")) {
									ss = "";
								}
								UserInfor.status=ss;
								
								//points
								String pp=json.getString("points");
								// Points use "0" for both null and empty, not "".
								if (pp.equals("null")||TextUtils.isEmpty(pp)) {
									pp="0";
								}
								UserInfor.points=pp;
								
								//sign
								String si=json.getString("sign");
								if (si.equals("null")) {
									si = "";
								}
								UserInfor.sign=si;

								// The save comes after every profile field parsed; if one
								// getString throws, UserInfor may hold partial data and nothing is
								// saved.
								editor.putString(USERid, userid);
								editor.putString(USERNAME, username);
								editor.putString(PASSWORD, password);
								editor.commit();

								Intent it = new Intent(LoginActivity.this,
										MainActivity.class);
								// The extra "to" with value 11 goes to MainActivity; finish keeps
								// the back button from returning to this screen.
								it.putExtra("to", 11);
								startActivity(it);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
								finish();

							} else if (scode.equals("1")) {

								showToast("用户名不存在");

							} else if (scode.equals("2")) {

								showToast("密码不正确");

							} else if (scode.equals("3")) {

								showToast("账号状态异常");
							} else {
								// Every other code, including an empty one, ends here.
								showToast("返回状态值为空");
							}
						} catch (JSONException e) {
							Log.e("json", "==>" + e.getMessage());
							showToast("数据解析错误");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("login", "==>" + e.toString());
					// On request failure the message comes from the http_client_false string
					// resource.
					showToast(getResources().getString(
							R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish follows either outcome, so the progress toast is dismissed in every
					// case.
					tu.cancel();
					result = "";
				}

				@Override
				public void onStart() {
					super.onStart();
					result = "";
					tu.showToastAlong();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_login:
			username = et_username.getText().toString();
			password = et_password.getText().toString();
			// Validation order is empty number, phone format via CheckValue, then empty password;
			// the request starts only after all three pass.
			if (TextUtils.isEmpty(username)) {
				showToast("请输入手机号码");
			} else if (!CheckValue.isMobileNO(username)) {
				showToast("手机号码格式错误");
			} else if (TextUtils.isEmpty(password)) {
				showToast("请输入密码");
			} else {
				toLogin();
			}
			break;
		case R.id.btn_register:

			Intent it = new Intent(this, RegisterActivity.class);
			startActivity(it);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showToast(String msg) {
		// One Toast instance is reused, so messages shown in quick succession replace each other
		// instead of stacking.
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 返回键关闭当前页面
		boolean flag = true;
		// The back key finishes with the slide animation and returns false without calling super;
		// other keys get the default behaviour.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flag = false;
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		return flag && super.onKeyDown(keyCode, event);
	}
}
