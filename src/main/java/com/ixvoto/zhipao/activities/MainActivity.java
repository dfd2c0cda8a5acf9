/*
 * Drives a screen that lays out two image buttons, checks a remote version file when a MyApp flag
 * allows it, loads a news list, and fetches the user's recommended plan and actual progress into
 * text views and a two-part progress bar. All network calls go through one Volley queue and are
 * tagged with this activity, so onDestroy can cancel them before the views they touch go away.
 * onCreate must run initviews before getdata, because getdata and toPlan use the views,
 * preferences, queue and MyApp reference that initviews assigns. Once toPlan has run, it runs
 * again on every resume, so the figures refresh when the user returns. Taps lead to the tracking
 * screen after a Bluetooth LE check, and two back presses within three seconds close the activity.
 */
package com.ixvoto.zhipao.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvoto.zhipao.MyApp;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.adapters.NewsListAdapter;
import com.ixvoto.zhipao.data.JSONDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.yeyclude.tools.DensityUtil;
import com.yeyclude.tools.JSONResolve;
import com.yeyclude.views.MyListView;
import com.yeyclude.views.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity implements View.OnClickListener {
	/**
	 * NEARBY is the default and outgoing value of the "to" extra. EXIT in that extra sends the
	 * user to login. REQUEST_ENABLE_BT pairs the Bluetooth enable request with its result.
	 */
	private final int NEARBY = 4, EXIT = 14, REQUEST_ENABLE_BT = 16;
	/**
	 * URL pieces joined by concatenation: APP2 + url1 gives the version XML, and APP2 + urls +
	 * USERID + userid gives the news list. APP + url3 and APP + url2, each followed by the
	 * username, give the plan and progress queries.
	 */
	private final String APP = URLDATA.APP,
			APP2 = URLDATA.APP2, Coding = "utf-8",
			USERID = "&userid=", urls = "?action=app&do=index",
			url1 = "version.xml",
			url2 = "tapi/direct/qry27002.action?username=",
			url3 = "tapi/direct/qry27001.action?username=";
	/**
	 * Passed unchanged to JSONResolve, which turns the news JSON into list rows.
	 */
	private final String[] itemname1 = JSONDATA.NewsList1,
			itemname2 = JSONDATA.NewsList2;
	/**
	 * Preferences file name and the keys read for the stored user id and username.
	 */
	private final String SP_NAME = "zhipao", USERid = "userid",
			USERNAME = "username";
	private String userid = "", username = "";
	private SharedPreferences shared;
	private RequestQueue mQueue;
	private MyApp app;
	private Toast mToast;
	private Dialog dialog = null;
	private String appversion = "";
	/**
	 * isExit is the double-back flag that handler resets. isStart stays true until toPlan first
	 * completes, and onResume checks it.
	 */
	private boolean isExit = false, isStart = true;
	private ImageButton ibtn_track, ibtn_gps;
	private TextView tv_history, tv_step_recommend, tv_time_recommend,
			tv_speed_recommend, tv_step_actual, tv_time_actual,
			tv_speed_actual, tv_finish, view, tv_more;
	private LinearLayout ll_news;
	private MyListView list;
	private ScrollView sv;
	private ToastUtils tu;
	private NewsListAdapter myAdapter;
	/**
	 * Rows behind the news list; the item click handler reads "id" and "isover" from them, and
	 * they are only replaced when a news response arrives.
	 */
	private List<Map<String, Object>> listItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActionBar actionBar = this.getActionBar();
		// Reset here; toPlan clears it at its end, so it is already false by the time onResume
		// checks it.
		isStart = true;
		actionBar.hide();
		// Must come first: getdata and toPlan read shared, mQueue, app and the views, which are
		// all assigned in initviews.
		initviews();
		getdata();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Only onNewIntent routes through selectTab, so a "to" extra on the intent that created
		// the activity is not acted on.
		selectTab();
	}

	private void selectTab() {
		Intent i = getIntent();
		// A missing extra falls back to NEARBY, which hits the default branch and does nothing;
		// only EXIT leaves this screen.
		int index = i.getIntExtra("to", NEARBY);
		switch (index) {
		case EXIT:

			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			finish();
			break;
		default:
			break;
		}
	}

	private void initviews() {
		sv = (ScrollView) findViewById(R.id.sv);
		ibtn_track = (ImageButton) findViewById(R.id.ibtn_track);
		ibtn_track.setOnClickListener(this);
		ibtn_gps = (ImageButton) findViewById(R.id.ibtn_gps);
		ibtn_gps.setOnClickListener(this);
		// 两个按钮平分剩余屏幕宽度，高宽比为 99:172
		int w_screen = (getResources().getDisplayMetrics().widthPixels - DensityUtil
				.dip2px(this, 72)) / 2;
		int h_screen = w_screen * 99 / 172;
		ViewGroup.LayoutParams la1 = ibtn_track.getLayoutParams();
		la1.width = w_screen;
		la1.height = h_screen;
		ibtn_track.setLayoutParams(la1);
		ViewGroup.LayoutParams la2 = ibtn_gps.getLayoutParams();
		la2.width = w_screen;
		la2.height = h_screen;
		ibtn_gps.setLayoutParams(la2);

		tv_history = (TextView) findViewById(R.id.tv_history);
		tv_history.setOnClickListener(this);
		tv_step_recommend = (TextView) findViewById(R.id.tv_step_recommend);
		tv_time_recommend = (TextView) findViewById(R.id.tv_time_recommend);
		tv_speed_recommend = (TextView) findViewById(R.id.tv_speed_recommend);
		tv_step_actual = (TextView) findViewById(R.id.tv_step_actual);
		tv_time_actual = (TextView) findViewById(R.id.tv_time_actual);
		tv_speed_actual = (TextView) findViewById(R.id.tv_speed_actual);
		tv_finish = (TextView) findViewById(R.id.tv_finish);
		view = (TextView) findViewById(R.id.view);
		ll_news = (LinearLayout) findViewById(R.id.ll_news);
		tv_more = (TextView) findViewById(R.id.tv_more);
		tv_more.setOnClickListener(this);
		list = (MyListView) findViewById(R.id.list);
		list.setFocusable(false);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Rows whose id is empty or the text "null" are ignored. Other rows open
				// DetailActivity with the row's id and isover as string extras.
				String id = listItems.get(position).get("id").toString();
				if (TextUtils.isEmpty(id) || id.equals("null")) {
				} else {
					String isover = listItems.get(position).get("isover")
							.toString();
					Intent it = new Intent(MainActivity.this,
							DetailActivity.class);
					it.putExtra("id", id);
					it.putExtra("isover", isover);
					startActivity(it);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
				}
			}
		});
		// Same file and keys that getdata and toPlan later read for the user id and username.
		shared = getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(this);
		app = (MyApp) this.getApplication();
	}

	private void getdata() {
		// url1 is a non-empty constant, so this test always passes and the MyApp flag alone
		// decides.
		if (!TextUtils.isEmpty(url1)) {
			// The flag is cleared before its value is acted on, so the version request is sent
			// only when getFirst still reported true.
			boolean isf = app.getFirst();
			app.setFirst(false);
			if (isf) {
				try {
					// If the package lookup throws, the error is only logged and appversion keeps
					// its previous value.
					appversion = this.getVersionName();
				} catch (Exception e) {
					Log.e("getversion", "==>" + e.toString());
				}
				String url = APP2 + url1;
				StringRequest stringRequest = new StringRequest(url,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String result) {
								if (result != null && !TextUtils.isEmpty(result)
										&& !result.trim().equals("")) {
									String vurl = "", serviceVersion = "";
									// Parses the response as XML and keeps the text of the last
									// version and url start tags seen. parser.next() moves from
									// each start tag to its text node before getText reads it.
									InputStream tInputStringStream = new ByteArrayInputStream(
											result.getBytes());
									XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
									try {
										parser.setInput(tInputStringStream,
												Coding); // 设置输入流 并指明编码方式
										int eventType = parser.getEventType();
										while (eventType != XmlPullParser.END_DOCUMENT) {
											switch (eventType) {

											case XmlPullParser.START_TAG:
												if (parser.getName().equals(
														"version")) {
													parser.next();
													serviceVersion = parser
															.getText();
												} else if (parser.getName()
														.equals("url")) {
													parser.next();
													vurl = parser.getText();
												}
												break;
											default:
												break;

											}
											eventType = parser.next();
										}
										// Versions are compared as plain strings, so any
										// difference opens the update dialog, as long as a url was
										// found. For example, server "1.10" against installed
										// "1.9" triggers it, and so would an older server version.
										if (!TextUtils.isEmpty(vurl)
												&& !serviceVersion
														.equals(appversion)) {
											Dialog(vurl);
										}
									} catch (IOException e) {
										Log.e("next", "==>" + e.getMessage());
									} catch (XmlPullParserException e) {
										Log.e("xml", "==>" + e.getMessage());
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError e) {
								Log.e("error", "==>" + e.toString());
							}
						});
				// Every request carries this activity as its tag, so onDestroy's cancelAll(this)
				// drops them all.
				stringRequest.setTag(this);
				mQueue.add(stringRequest);
			}
		}
		// Plan and progress requests are queued without waiting for the version check, so
		// responses may arrive in any order.
		toPlan();
		// If either URL part is empty, no news request is made and only the scroll view is shown.
		if (TextUtils.isEmpty(APP2) || TextUtils.isEmpty(urls)) {
			sv.setVisibility(View.VISIBLE);
		} else {
			// The stored user id, or an empty one if none is stored, is appended after "&userid=".
			userid = shared.getString(USERid, "");
			String url = APP2 + urls + USERID + userid;
			tu = new ToastUtils(this);
			// The long toast started here is cancelled in both the success and the error listener,
			// whatever the response holds.
			tu.showToastAlong();
			StringRequest stringRequest1 = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							try {
								JSONObject json = new JSONObject(result);
								String code = json.getString("code");
								// Only code "000" counts as success. Any other non-empty code
								// shows the server's message, and an empty code shows a generic
								// error; both hide the news block.
								if (code.equals("000")) {
									String dd = json.getString("data");
									// An empty, "null" or "[]" data field installs an empty
									// adapter and hides the news block, so listItems never keeps
									// rows from an earlier response.
									if (!TextUtils.isEmpty(dd)
											&& !dd.equals("null")
											&& !dd.equals("[]")) {
										JSONResolve jr = new JSONResolve(dd,
												itemname1, itemname2);
										listItems = jr.getlistItems();
										myAdapter = new NewsListAdapter(
												MainActivity.this, listItems);
										list.setAdapter(myAdapter);
										if (listItems.size() > 0) {
											ll_news.setVisibility(View.VISIBLE);
											list.setVisibility(View.VISIBLE);
										} else {
											ll_news.setVisibility(View.GONE);
											list.setVisibility(View.GONE);
										}
									} else {
										listItems = new ArrayList<Map<String, Object>>();
										myAdapter = new NewsListAdapter(
												MainActivity.this, listItems);
										list.setAdapter(myAdapter);
										ll_news.setVisibility(View.GONE);
										list.setVisibility(View.GONE);
									}
								} else if (!TextUtils.isEmpty(code)) {
									showToast(json.getString("message"));
									ll_news.setVisibility(View.GONE);
									list.setVisibility(View.GONE);
								} else {
									showToast("返回状态值错误");
									ll_news.setVisibility(View.GONE);
									list.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								Log.e("json", "==>" + e.getMessage());
								showToast("返回值解析错误");
								ll_news.setVisibility(View.GONE);
								list.setVisibility(View.GONE);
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
							ll_news.setVisibility(View.GONE);
							list.setVisibility(View.GONE);
							// On network failure the scroll view is made visible; the success
							// paths leave its visibility as it was.
							sv.setVisibility(View.VISIBLE);
						}
					});
			stringRequest1.setTag(this);
			mQueue.add(stringRequest1);
		}
	}

	private void toPlan() {
		if (!TextUtils.isEmpty(APP) && !TextUtils.isEmpty(url3)) {
			// The in-memory username is preferred and the stored one is the fallback; an empty
			// name is still sent as part of the URL.
			username = UserInfor.username;
			if (TextUtils.isEmpty(username))
				username = shared.getString(USERNAME, "");
			String url = APP + url3 + username;
			StringRequest stringRequest2 = new StringRequest(url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String result) {
							// Empty, "null" and "{}" bodies are reported as no data without being
							// parsed.
							if (TextUtils.isEmpty(result)
									|| result.equals("null")
									|| result.equals("{}")) {
								showToast("返回值为空");
							} else {
								try {
									JSONObject json = new JSONObject(result);
									String rcode = json.getString("status");
									// Status "1" fills the three recommended fields, and each
									// empty or "null" value is shown as "0". Any other non-empty
									// status shows the server's message, and an empty status shows
									// a generic error.
									if (rcode.equals("1")) {
										String step_recommend = json
												.getString("stepCountSuggest");
										if (TextUtils.isEmpty(step_recommend)
												|| step_recommend.equals("null")) {
											step_recommend = "0";
										}
										tv_step_recommend.setText(step_recommend);

										String time_recommend = json
												.getString("time");
										if (TextUtils.isEmpty(time_recommend)
												|| time_recommend
														.equals("null")) {
											time_recommend = "0";
										}
										tv_time_recommend.setText(time_recommend);

										String speed_recommend = json
												.getString("speed");
										if (TextUtils.isEmpty(speed_recommend)
												|| speed_recommend.equals("null")) {
											speed_recommend = "0";
										}
										tv_speed_recommend
												.setText(speed_recommend);
									} else if (!TextUtils.isEmpty(rcode)) {
										showToast(json.getString("message"));
									} else {
										showToast("返回状态错误");
									}
								} catch (JSONException e) {
									Log.e("json", "==>" + e.getMessage());
									showToast("数据解析错误");
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							// Failures of the plan request are only logged, so the recommended
							// fields keep their last text.
							Log.e("error", "==>" + e.toString());
						}
					});
			stringRequest2.setTag(this);
			mQueue.add(stringRequest2);
		}
		// url2 is a non-empty constant, so this local branch runs only when APP is empty; it fills
		// fixed sample values instead of querying.
		if (TextUtils.isEmpty(APP) || TextUtils.isEmpty(url2)) {
			tv_step_recommend.setText("10000");
			tv_time_recommend.setText("200");
			tv_speed_recommend.setText("5");
			tv_step_actual.setText("0");
			tv_time_actual.setText("0");
			tv_speed_actual.setText("0");
			// With the fixed scale "99", ss is 99, so bg_full_finish1 is used, the label reads
			// "99%" and the two parts get weights 99 and 1.
			String scale = "99";
			if (TextUtils.isEmpty(scale) || scale.equals("null")) {
				scale = "0";
			}
			int ss = Integer.parseInt(scale);
			// At 100 and above, bg_full_finish2 is used and the remainder view is hidden, and both
			// keep their earlier layout weights. Below 100 the row is split by weights ss and 100
			// - ss.
			if (ss > 99) {
				tv_finish.setBackgroundResource(R.drawable.bg_full_finish2);
			} else {
				tv_finish.setBackgroundResource(R.drawable.bg_full_finish1);
			}
			if (ss >= 100) {
				view.setVisibility(View.GONE);
			} else {
				// Below 12 the label is blank, so "8%" leaves tv_finish empty; from 12 up the
				// number is shown with a percent sign.
				if (ss < 12) {
					tv_finish.setText("");
				} else {
					tv_finish.setText(scale + "%");
				}
				// A width of 0 with weights makes the LinearLayout share the row in the ratio ss :
				// 100 - ss, at the height DensityUtil.dip2px gives for 24.
				LinearLayout.LayoutParams la1 = new LinearLayout.LayoutParams(
						0, DensityUtil.dip2px(this, 24), ss);
				tv_finish.setLayoutParams(la1);
				LinearLayout.LayoutParams la2 = new LinearLayout.LayoutParams(
						0, DensityUtil.dip2px(this, 24), 100 - ss);
				view.setLayoutParams(la2);
			}
		} else {
			username = UserInfor.username;
			if (TextUtils.isEmpty(username))
				username = shared.getString(USERNAME, "");
			// Same username choice as the plan request: UserInfor first, then preferences.
			String url = APP + url2 + username;

			StringRequest stringRequest3 = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							if (TextUtils.isEmpty(result)
									|| result.equals("null")
									|| result.equals("{}")) {
								showToast("返回值为空");
							} else {
								try {
									JSONObject json = new JSONObject(result);
									String rcode = json.getString("status");
									if (rcode.equals("1")) {
										String step_actual = json
												.getString("stepCountComplete");
										if (TextUtils.isEmpty(step_actual)
												|| step_actual.equals("null")) {
											step_actual = "0";
										}
										tv_step_actual.setText(step_actual);

										String time_actual = json
												.getString("time");
										if (TextUtils.isEmpty(time_actual)
												|| time_actual.equals("null")) {
											time_actual = "0";
										}
										tv_time_actual.setText(time_actual);

										String speed_actual = json
												.getString("speed");
										if (TextUtils.isEmpty(speed_actual)
												|| speed_actual.equals("null")) {
											speed_actual = "0";
										}
										tv_speed_actual.setText(speed_actual);

										// The last character of percentComplete is stripped, so
										// "45%" becomes "45". An empty or "null" value becomes
										// "0%" and therefore 0.
										String ps = json
												.getString("percentComplete");
										if (TextUtils.isEmpty(ps)
												|| ps.equals("null")) {
											ps = "0%";
										}
										String scale = ps.substring(0,
												ps.length() - 1);
										int ss = Integer.parseInt(scale);
										// Same bar logic as the local branch: "45%" gives weights
										// 45 and 55 with the label "45%", and "100%" hides view.
										if (ss > 99) {
											tv_finish
													.setBackgroundResource(R.drawable.bg_full_finish2);
										} else {
											tv_finish
													.setBackgroundResource(R.drawable.bg_full_finish1);
										}
										if (ss >= 100) {
											view.setVisibility(View.GONE);
										} else {
											if (ss < 12) {
												tv_finish.setText("");
											} else {
												tv_finish.setText(scale + "%");
											}
											LinearLayout.LayoutParams la1 = new LinearLayout.LayoutParams(
													0,
													DensityUtil.dip2px(
															MainActivity.this,
															24), ss);
											tv_finish.setLayoutParams(la1);
											LinearLayout.LayoutParams la2 = new LinearLayout.LayoutParams(
													0,
													DensityUtil.dip2px(
															MainActivity.this,
															24), 100 - ss);
											view.setLayoutParams(la2);
										}
									} else if (!TextUtils.isEmpty(rcode)) {
										showToast(json.getString("message"));
									} else {
										showToast("返回状态错误");
									}
								} catch (JSONException e) {
									Log.e("json", "==>" + e.getMessage());
									showToast("数据解析错误");
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							// Failures of the progress request are only logged, so the actual
							// fields and the bar keep their last state.
							Log.e("error", "==>" + e.toString());
						}
					});
			stringRequest3.setTag(this);
			mQueue.add(stringRequest3);
		}
		// Cleared after every run, so from then on onResume calls toPlan again on each resume.
		isStart = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_track:
			// Checks, in order, BLE support, a Bluetooth adapter and whether Bluetooth is on. If
			// it is off, the system enable prompt is shown, and onActivityResult goes on to
			// TrackActivity when the user accepts.
			if (!getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH_LE)) {
				showToast("设备不支持BLE");
			} else {
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				final BluetoothAdapter mBluetoothAdapter = bluetoothManager
						.getAdapter();
				if (mBluetoothAdapter == null) {
					showToast("设备不支持蓝牙");
				} else {
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableBtIntent,
								REQUEST_ENABLE_BT);
					} else {
						Intent it = new Intent(MainActivity.this,
								TrackActivity.class);
						it.putExtra("to", NEARBY);
						startActivity(it);
						overridePendingTransition(R.anim.push_left_in,
								R.anim.push_left_out);
					}
				}
			}
			break;
		case R.id.tv_history:
			// Opens the history screen only when UserInfor holds a username; otherwise the tap
			// does nothing.
			if (!TextUtils.isEmpty(UserInfor.username)) {
				Intent it = new Intent(MainActivity.this, PersonActivity.class);
				startActivity(it);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the enable prompt only shows a toast. Accepting opens TrackActivity with the
		// same "to" extra as a direct tap.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			showToast("未打开蓝牙");
		} else if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			Intent it = new Intent(MainActivity.this, TrackActivity.class);
			it.putExtra("to", NEARBY);
			startActivity(it);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	protected void Dialog(final String vurl) {
		// Stored in the dialog field. The positive button opens vurl through ACTION_VIEW, and the
		// negative button only dismisses.
		dialog = new AlertDialog.Builder(this).setTitle("更新提示")
				.setMessage("是否立刻更新？")
				.setPositiveButton("立刻更新", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						i.setData(Uri.parse(vurl));
						startActivity(i);
					}
				}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Returns this package's versionName; a failed lookup is thrown up to getdata, which logs it.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		String version = packInfo.versionName;
		return version;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// toPlan clears isStart at its end, and onCreate has already run it by now, so each resume
		// fetches plan and progress again.
		if (!isStart) {
			toPlan();
		}
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// Cancels every request tagged with this activity, so no listener updates views after
			// destruction.
			mQueue.cancelAll(this);
		}
		super.onDestroy();
	}

	private void showToast(String msg) {
		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The first back press sets isExit, shows a hint and posts a message that clears the
			// flag after 3000 ms. A second press within that window finishes the activity.
			if (!isExit) {
				isExit = true;
				String exit = getBaseContext().getResources().getString(
						R.string.again_exit);
				showToast(exit);
				handler.sendEmptyMessageDelayed(0, 3000);
				return true;
			} else {
				finish();
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the thread that created the activity and only resets isExit; the message's content
	 * is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
}
