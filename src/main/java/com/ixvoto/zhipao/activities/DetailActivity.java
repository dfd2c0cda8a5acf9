/*
 * Shows the detail of one item fetched by its id and lets the user send a join request for it.
 * initviews reads the "id" and "isover" extras, and a non-empty id starts getdata. getdata fills
 * the title, the HTML body and the join button's visibility from the JSON reply. Tapping the
 * button runs toJoin, which sends the username and id and hides the button on success. Both
 * requests share one Volley queue and are tagged with this activity so onDestroy can cancel them.
 * They also share the tu progress toast and the single mToast.
 */
package com.ixvoto.zhipao.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.yeyclude.views.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends Activity implements OnClickListener {

	private ImageButton ibtn_back;
	private TextView tv_title;
	private Button btn_ok;
	private Toast mToast;
	private WebView wv;

	/**
	 * APP is the base of the join request and APP2 the base of the detail request.
	 */
	private final String APP = URLDATA.APP;
	private final String APP2 = URLDATA.APP2;
	private final String Coding = "utf-8";
	/**
	 * Appended to APP2 and followed by the id; id "42" gives APP2 +
	 * "?action=app&do=infodetail&infoid=42".
	 */
	private final String urls = "?action=app&do=infodetail&infoid=";
	/**
	 * Followed by the username, then "&activityID=" and the id, to form the join request.
	 */
	private final String url1 = "tapi/del02003.action?username=";
	/**
	 * Passed to loadDataWithBaseURL together with Coding, so the description is rendered as HTML.
	 */
	static final String mimeType = "text/html; charset=utf-8";

	private final String SP_NAME = "zhipao";
	private final String USERNAME = "username";
	private SharedPreferences shared;
	private String username = "";
	/**
	 * Set from the "id" extra and null when that extra is absent, which is why every use checks it
	 * first.
	 */
	private String id = "";

	private RequestQueue mQueue;
	/**
	 * Replaced by each request; a callback cancels whichever instance is current when it runs.
	 */
	private ToastUtils tu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		initviews();
	}

	private void initviews() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
		wv = (WebView) findViewById(R.id.wv);
		mQueue = Volley.newRequestQueue(this);
		shared = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		Intent it = getIntent();
		id = it.getStringExtra("id");
		// Without an id no request is made and the button keeps its layout state.
		if (id != null && !TextUtils.isEmpty(id)) {
			getdata();
			
			String isover = it.getStringExtra("isover");
			// "0" greys out the button and makes it unclickable; any other value, including a
			// missing extra, enables it in green.
			if (isover != null && isover.equals("0")) {
				btn_ok.setClickable(false);
				btn_ok.setBackgroundResource(R.drawable.bg_btn_gray);
			} else {
				btn_ok.setClickable(true);
				btn_ok.setBackgroundResource(R.drawable.bg_btn_green);
			}
		}
	}

	private void getdata() {
		if (!TextUtils.isEmpty(APP2) && !TextUtils.isEmpty(urls)) {
			String url = APP2 + urls + id;
			tu = new ToastUtils(this);
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(
					url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							try {
								JSONObject json = new JSONObject(result);
								String code = json.getString("code");
								// "000" is success; any other non-empty code shows the server's
								// "message", and an empty code shows a generic error.
								if (code.equals("000")) {
									// messagecode {}或null 则为信息不存在
									String dd = json.getString("data");
									// The data is also compared as text because an empty object
									// reads as "{}" and a JSON null as "null".
									if (!TextUtils.isEmpty(dd)
											&& !dd.equals("null")
											&& !dd.equals("{}")) {
										JSONObject js = json
												.getJSONObject("data");
										String title = js.getString("title");
										// A JSON null title comes back as the text "null" and is
										// shown as empty.
										if (title.equals("null")) {
											title = "";
										}
										tv_title.setText(title);

										String con = js
												.getString("description");
										if (!TextUtils.isEmpty(con)
												&& !con.equals("null")) {
											wv.loadDataWithBaseURL(null, con, mimeType, Coding, null);
											wv.setVisibility(View.VISIBLE);
										} else {
											wv.setVisibility(View.GONE);
										}

										String info_type = js
												.getString("info_type");
										// "1" shows the join button and "0" hides it; any other
										// value leaves it as it is.
										if (info_type.equals("1")) {
											btn_ok.setVisibility(View.VISIBLE);
										} else if (info_type.equals("0")) {
											btn_ok.setVisibility(View.GONE);
										}
									}
								} else if (!TextUtils.isEmpty(code)) {
									showToast(json.getString("message"));
								} else {
									showToast("返回状态值错误");
								}
							} catch (JSONException e) {
								Log.e("json", "==>" + e.getMessage());
								showToast("返回值解析错误");
							}
							// Runs after both success and a parse failure, so the progress toast
							// always closes once a reply arrives.
							tu.cancel();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							tu.cancel();
							showToast(getResources().getString(
									R.string.http_client_false));
						}
					});
			// The tag lets onDestroy drop this request with cancelAll(this).
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}

	private void toJoin() {
		// The static UserInfor value comes first and the stored preference is the fallback; if
		// both are empty no request is sent and nothing is shown.
		username = UserInfor.username;
		if (TextUtils.isEmpty(username)) {
			username = shared.getString(USERNAME, "");
		}
		if (!TextUtils.isEmpty(APP) && !TextUtils.isEmpty(url1)
				&& !TextUtils.isEmpty(username)) {
			// Username "a" and id "42" give APP + "tapi/del02003.action?username=a&activityID=42".
			String url = APP + url1 + username + "&activityID=" + id;
			tu = new ToastUtils(this, "正在提交");
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(
					url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							try {
								JSONObject json = new JSONObject(result);
								String code = json.getString("status");
								// Status "1" means the join was accepted, and hiding the button
								// keeps it from being sent again from this screen.
								if (code.equals("1")) {
									showToast(json.getString("message"));
									btn_ok.setVisibility(View.GONE);
								} else if (!TextUtils.isEmpty(code)) {
									showToast(json.getString("message"));
								} else {
									showToast("返回状态值错误");
								}
							} catch (JSONException e) {
								Log.e("json", "==>" + e.getMessage());
								showToast("返回值解析错误");
							}
							tu.cancel();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							tu.cancel();
							showToast(getResources().getString(
									R.string.http_client_false));
						}
					});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			if (id != null && !TextUtils.isEmpty(id)) {
				toJoin();
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// Cancelling the tagged requests stops their callbacks from running after the views
			// are gone.
			mQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private void showToast(String msg) {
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
		boolean action;
		// Back closes the screen with the same slide animation as the back button and returns
		// false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			action = false;
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		} else {
			action = super.onKeyDown(keyCode, event);
		}
		return action;
	}
}
