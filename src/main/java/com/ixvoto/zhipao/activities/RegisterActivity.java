/*
 * Drives the sign-up screen: the user enters a mobile number and requests an SMS code, then fills
 * in the password, its confirmation, a nickname and the code before registering. Pressing btn_code
 * stores the number in username and calls getCode. A response with status "6" saves the returned
 * message in code and starts a 60-second countdown on the button. btn_register checks the fields
 * against username and code, then calls toRegister, which sends the username, the encoded password
 * and the nickname. On status "1" it stores nickname and username in UserInfor and opens
 * ProfileActivity.
 */
package com.ixvoto.zhipao.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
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

/**
 * 类名称：RegisterActivity
 * 类描述：注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener
{
	private ImageButton ibtn_back;
	private Button btn_code, btn_register;
	private TextView tv_login;
	private EditText et_username, et_password, et_again, et_nickname, et_code;
	private ToastUtils tu;
	/**
	 * APP is the prefix every request URL starts with. PASS and NICKNAME are the query fragments
	 * appended after the username. Coding names the charset used both to decode response bytes and
	 * to URL-encode values.
	 */
	private final String APP = URLDATA.APP,//
			PASS = "&password=", NICKNAME = "&nickname=", Coding = "utf-8";
	/**
	 * urls is the registration path and url1 the code-request path; both end in "username=", so
	 * the number is appended directly.
	 */
	private final String urls = "tapi/del02002.action?username=";
	private final String url1 = "tapi/del02001.action?username=";
	/**
	 * State shared by onClick and the two requests. username is set only when a code is requested,
	 * code holds the value from the code response, and result holds the latest decoded body, which
	 * is cleared at the start and finish of each request.
	 */
	private String result = "", username = "", password = "", code = "",
			nickname = "", again = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		ActionBar actionBar = getActionBar();
		// The action bar is hidden so that only the layout's own controls show.
		actionBar.hide();

		initviews();
	}

	/**
	 * Binds the views and routes every clickable one to onClick; the phone field is et_mobile in
	 * the layout but is held as et_username.
	 */
	private void initviews()
	{
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_code = (Button) findViewById(R.id.btn_code);
		btn_code.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(this);
		et_username = (EditText) findViewById(R.id.et_mobile);
		et_password = (EditText) findViewById(R.id.et_password);
		et_again = (EditText) findViewById(R.id.et_again);
		et_nickname = (EditText) findViewById(R.id.et_nickname);
		et_code = (EditText) findViewById(R.id.et_code);
	}

	/**
	 * 定时类
	 */
	private class TimeCount extends CountDownTimer
	{
		/**
		 * Button whose label and clickability the countdown drives; getCode runs it for 60000 ms
		 * in total with 1000 ms ticks.
		 */
		private Button bt;

		public TimeCount(long millisInFuture, long countDownInterval, Button btn)
		{
			super(millisInFuture, countDownInterval);
			bt = btn;
		}

		/**
		 * When time runs out, the button becomes clickable again and is relabelled so another code
		 * can be requested.
		 */
		@Override
		public void onFinish()
		{
			bt.setText("重新验证");
			bt.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			// Each tick keeps the button unclickable and shows whole seconds left: 42500 ms
			// remaining shows 42秒, since integer division drops the fraction.
			bt.setClickable(false);
			bt.setText(millisUntilFinished / 1000 + "秒");
		}

	}

	/**
	 * 
	 * 方法描述：获取验证码
	 * 方法名称：getCode
	 */
	private void getCode()
	{
		// onClick calls this only after username has passed the empty and format checks; the URL
		// is the base, the code path and the raw number.
		if (TextUtils.isEmpty(APP) == false && TextUtils.isEmpty(url1) == false)
		{
			String url = APP + url1 + username;
			tu = new ToastUtils(this, "获取验证码");
			HttpUtil.get(url, new AsyncHttpResponseHandler()
			{

				@Override
				public void onStart()
				{
					super.onStart();
					result = "";
					// The progress toast stays up from onStart until onFinish cancels it,
					// whichever way the request ends.
					tu.showToastAlong();
				}

				@Override
				public void onFinish()
				{
					super.onFinish();
					tu.cancel();
					result = "";
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
				{
					// A success callback with any status other than 200 shows nothing.
					if (statusCode == 200)
					{
						try
						{
							// If decoding fails, result stays empty and the JSON parse below
							// throws, which ends in the parse-error toast.
							result = new String(responseBody, Coding);
						}
						catch (UnsupportedEncodingException e)
						{
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						try
						{
							JSONObject json = new JSONObject(result);
							String scode = json.getString("status");
							// Status "6" is the only success path. The message field becomes code,
							// which btn_register later compares with the typed code, and the
							// button is locked for 60 seconds.
							if (scode.equals("6"))
							{
								code = json.getString("message");
								TimeCount tc = new TimeCount(60000, 1000, btn_code);
								tc.start();
							}
							else
							{
								// Statuses "1" to "5" each map to a fixed message; any other
								// value, the empty string included, falls to the last branch.
								if (scode.equals("1"))
								{
									showToast("不是正确的手机号码");
								}
								else if (scode.equals("2"))
								{
									showToast("系统繁忙");
								}
								else if (scode.equals("3"))
								{
									showToast("当前手机号当天获取短信次数过多");
								}
								else if (scode.equals("4"))
								{
									showToast("当前IP获取短信次数过多");
								}
								else if (scode.equals("5"))
								{
									showToast("获取短信验证码过于频繁，请于XX秒后再试");
								}
								else
								{
									showToast("返回状态值为空");
								}
							}
						}
						catch (JSONException e)
						{
							// A missing "status" or "message" key also lands here, because
							// getString throws JSONException for absent keys.
							Log.e("json", "==>" + e.getMessage());
							showToast("数据解析错误");
						}
					}
				}

				@Override
				public void onFailure(Throwable e)
				{
					Log.e("login", "==>" + e.toString());
					showToast(getResources().getString(R.string.http_client_false));
				}

			});
		}
	}

	
	
	/**
	 * 
	 * 方法描述：注册
	 * 方法名称：toRegister
	 */
	private void toRegister()
	{
		// Reached only after every onClick check passes, so username, password and nickname are
		// all non-empty here.
		if (TextUtils.isEmpty(APP) == false && TextUtils.isEmpty(urls) == false)
		{
			String word = "";
			// pass starts as the raw password, so if encoding throws, the unencoded value is sent.
			String pass = password;
			try
			{
				// Encoding keeps characters such as spaces or & from breaking the query string; "a
				// b&c" becomes "a+b%26c".
				word = URLEncoder.encode(nickname, Coding);
				pass = URLEncoder.encode(password, Coding);
			}
			catch (UnsupportedEncodingException e)
			{
				Log.e("encoder", "==>" + e.getMessage());
			}
			// If encoding threw, word is still empty and falls back to the raw nickname.
			word = TextUtils.isEmpty(word) == true ? nickname : word;
			String url = APP + urls + username + PASS + pass + NICKNAME + word;
			tu = new ToastUtils(this, "正在注册");
			HttpUtil.get(url, new AsyncHttpResponseHandler()
			{
				@Override
				public void onStart()
				{
					super.onStart();
					result = "";
					tu.showToastAlong();
				}

				@Override
				public void onFinish()
				{
					super.onFinish();
					tu.cancel();
					result = "";
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
				{
					if (statusCode == 200)
					{
						try
						{
							result = new String(responseBody, Coding);
						}
						catch (UnsupportedEncodingException e)
						{
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						try
						{
							JSONObject json = new JSONObject(result);
							String scode = json.getString("status");
							// On status "1", the entered nickname and the number captured at code
							// time go into UserInfor, ProfileActivity opens, and this screen
							// finishes. Any other non-empty status shows the message sent with the
							// response.
							if (scode.equals("1"))
							{
								showToast("注册成功");
								UserInfor.nickname = nickname;
								UserInfor.username = username;
								Intent it = new Intent(RegisterActivity.this, ProfileActivity.class);
								startActivity(it);
								finish();
								overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
							}
							else if (TextUtils.isEmpty(scode) == false)
							{
								showToast(json.getString("message"));
							}
							else
							{
								showToast("返回状态值为空");
							}
						}
						catch (JSONException e)
						{
							Log.e("json", "==>" + e.getMessage());
							showToast("数据解析错误");
						}
					}
				}

				@Override
				public void onFailure(Throwable e)
				{
					Log.e("login", "==>" + e.toString());
					showToast(getResources().getString(R.string.http_client_false));
				}

			});
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_register:
			password = et_password.getText().toString();
			again = et_again.getText().toString();
			nickname = et_nickname.getText().toString();
			// sc is the typed code. The checks run in order and stop at the first failure, so a
			// code must have been received before the password rules are checked.
			String sc = et_code.getText().toString();
			// The number checked here is the one saved when the code was requested, not the
			// field's current text.
			if (TextUtils.isEmpty(username) == true)
			{
				showToast("请输入手机号码");
			}
			else if (CheckValue.isMobileNO(username) == false)
			{
				showToast("手机号码格式错误");
			}
			else if (TextUtils.isEmpty(code) == true)
			{
				showToast("请先获取验证码");
			}
			else if (code.equals(sc) == false)
			{
				showToast("验证码错误");
			}
			else if (TextUtils.isEmpty(password) == true)
			{
				showToast("请输入密码");
			}
			else if (password.length() < 6)
			{
				showToast("密码不能少于6位");
			}
			else if (password.equals(again) == false)
			{
				showToast("密码不一致");
			}
			else if (TextUtils.isEmpty(nickname))
			{
				showToast("请输入昵称");
			}
			else
			{
				toRegister();
			}
			break;
		case R.id.btn_code:
			// The number is read only here, which fixes username for the later register request.
			username = et_username.getText().toString();
			if (TextUtils.isEmpty(username) == true)
			{
				showToast("请输入手机号码");
			}
			else if (CheckValue.isMobileNO(username) == false)
			{
				showToast("手机号码格式错误");
			}
			else
			{
				getCode();
			}
			break;
		case R.id.tv_login:
			// Finishes this screen and returns to whichever activity started it, using the
			// left-push animation.
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	private Toast mToast;

	/**
	 * One Toast is created lazily and reused, so quick successive messages replace its text
	 * instead of queueing separate toasts.
	 */
	private void showToast(String msg)
	{
		if (mToast == null)
		{
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);// 设置toast居中现实
		}
		else
		{
			mToast.setText(msg);// 改变toast内容
		}
		mToast.show();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is handled here so the screen finishes with the right-push animation; false is
		// returned after finish.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
