/*
 * Sets an emergency contact number. Tapping either row opens EditActivity for the number or its
 * confirmation, and onActivityResult puts the edited text into tv_mobile or tv_again. btn_ok
 * checks that both texts match and form a valid mobile number, then getdata sends the number with
 * the username through a Volley GET. On status "1" the number is stored in UserInfor.contact and
 * the activity finishes with result code SOS. Pending requests tagged with this activity are
 * cancelled in onDestroy.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.yeyclude.tools.CheckValue;
import com.yeyclude.views.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类名称：SOSActivity
 * 类描述：紧急联系人号码设置
 */
public class SOSActivity extends Activity implements View.OnClickListener
{
	private ImageButton ibtn_back;
	private Button btn_ok;
	private RequestQueue mQueue;
	private SharedPreferences shared;
	private LinearLayout ll_again,ll_mobile;
	private TextView tv_again,tv_mobile;
	
	/**
	 * EDIT is both the request code sent to EditActivity and the result code accepted back; SOS is
	 * the result code returned to the caller after a successful save.
	 */
	private final int SOS=19,EDIT=17;
	private final String APP = URLDATA.APP;
	private final String urls = "tapi/info/del06003.action?username=";
	/**
	 * Preferences file and key used to find the username when UserInfor.username is empty.
	 */
	private final String SP_NAME = "zhipao", USERNAME = "username";
	/**
	 * mobile and again are copied from the text views on each click; mobile is what getdata sends.
	 */
	private String username = "",mobile="",again="";
	private ToastUtils tu;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sos);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		initviews();
	}

	private void initviews()
	{
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		ll_mobile = (LinearLayout) findViewById(R.id.ll_mobile);
		ll_mobile.setOnClickListener(this);
		tv_mobile = (TextView) findViewById(R.id.tv_mobile);
		
		ll_again = (LinearLayout) findViewById(R.id.ll_again);
		ll_again.setOnClickListener(this);
		tv_again = (TextView) findViewById(R.id.tv_again);
		
		mQueue = Volley.newRequestQueue(this);
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// A contact already held in UserInfor is shown as the starting value; tv_again keeps the
		// layout's text.
		if (TextUtils.isEmpty(UserInfor.contact) == false)
		{
			tv_mobile.setText(UserInfor.contact);
		}
	}
	
	
	/**
	 * The username comes from UserInfor first, then from preferences. If both are empty, no
	 * request is sent and no message is shown.
	 */
	private void getdata()
	{
		// 获取用户名
		username = UserInfor.username;
		if (TextUtils.isEmpty(username) == true)
		{
			username = shared.getString(USERNAME, "");
		}
		if (TextUtils.isEmpty(APP) == false && TextUtils.isEmpty(urls) == false && TextUtils.isEmpty(username) == false)
		{
			// The number is appended unencoded after &sos=; onClick has already checked its
			// format.
			String url = APP + urls + username +"&sos="+mobile;
			tu = new ToastUtils(this, "正在保存");
			tu.showToastAlong();
			// 请求
			StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>()
			{
				public void onResponse(String result)
				{
					// An empty body, or the literal text "null" or "{}", counts as no data.
					if (TextUtils.isEmpty(result) == true || result.equals("null") == true || result.equals("{}") == true)
					{
						showToast("返回值为空");
					}
					else
					{
						try
						{
							JSONObject json = new JSONObject(result);
							String  rcode = json.getString("status");
							if (rcode.equals("1"))
							{
								showToast(json.getString("message"));
								if (TextUtils.isEmpty(mobile) == false)
								{
									// UserInfor.contact changes only here, so initviews shows the
									// new number the next time the screen opens.
									UserInfor.contact = mobile;
								}
								Intent it = getIntent();
								// Returning SOS with the launching intent tells the caller that
								// the contact was saved.
								setResult(SOS, it);
								finish();
								overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
							}
							else if (TextUtils.isEmpty(rcode) == false)
							{
								showToast(json.getString("message"));
							}
							else
							{
								showToast("返回状态错误");
							}
						}
						catch (JSONException e)
						{
							Log.e("json", "==>" + e.getMessage());
							showToast("数据解析错误");
						}
					}
					// Runs after every branch, including a parse error, so the progress toast is
					// always cancelled once a response arrives.
					tu.cancel();
				}
			}, new Response.ErrorListener()
			{
				public void onErrorResponse(VolleyError e)
				{
					Log.e("error", "==>" + e.toString());
					tu.cancel();
					showToast(getResources().getString(R.string.http_client_false));
				}
			});
			// Tagging the request with this activity lets onDestroy cancel it through
			// cancelAll(this).
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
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
		case R.id.btn_ok:
			mobile = tv_mobile.getText().toString();
			again = tv_again.getText().toString();
			if (TextUtils.isEmpty(mobile))
			{
				showToast("请输入紧急联系人手机");
			}
			else if (CheckValue.isMobileNO(mobile) == false)
			{
				showToast("手机号码格式错误");
			}
			else if (TextUtils.isEmpty(again))
			{
				showToast("请再次输入紧急联系人手机");
			}
			else if (mobile.equals(again)==false)
			{
				showToast("手机号码不一致");
			}
			else
			{
				getdata();
			}
			break;
		case R.id.ll_mobile:
			mobile = tv_mobile.getText().toString();
			Intent it=new Intent(this, EditActivity.class);
			it.putExtra("name", mobile);
			// Flag "4" marks the number row and "5" the confirmation row; onActivityResult reads
			// the returned flag to pick which text view receives the returned name.
			it.putExtra("flag", "4");
			startActivityForResult(it, EDIT);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.ll_again:
			again = tv_again.getText().toString();
			Intent it1=new Intent(this, EditActivity.class);
			it1.putExtra("name", again);
			it1.putExtra("flag", "5");
			startActivityForResult(it1, EDIT);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		default:
			break;
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result is applied only when EDIT is both the request and the result code and data is
		// present; flags other than "4" and "5" change nothing.
		if(requestCode==EDIT&&resultCode==EDIT&&data!=null)
		{
			String f = data.getStringExtra("flag");
			if(f.equals("4"))
			{
				tv_mobile.setText(data.getStringExtra("name"));
			}
			else if(f.equals("5"))
			{
				tv_again.setText(data.getStringExtra("name"));
			}
		}
	}
	
	protected void onDestroy()
	{
		if (mQueue != null)
		{
			// Cancelling before super.onDestroy means Volley will not deliver responses to
			// listeners that touch this activity's views.
			mQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	private Toast mToast;

	private void showToast(String msg)
	{
		// The single toast is reused, so a new message replaces the one on screen.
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
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back finishes with the right-push animation, the same as ibtn_back.
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
