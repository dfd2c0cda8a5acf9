/*
 * Shows one user's heart-related readings: onCreateView builds the page, sizes the header image
 * and fills fixed reference-range labels, then getdata fetches the values over Volley. The
 * response listener parses JSON into the ten value TextViews and the result text, then calls one
 * of successShow, emptyShow or failShow; the error listener calls failClient. Those four methods
 * only switch visibility among the no-data text, the retry block and the scroll view. getdata
 * needs mQueue and shared to be set first, and onDestroyView cancels any request still tagged with
 * this fragment.
 */
package com.ixvoto.zhipao.fragments;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.UIDATA;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.yeyclude.tools.DensityUtil;
import com.yeyclude.views.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 心脏
 */
public class HeartFragment extends Fragment {

	private ScrollView sv;
	/**
	 * tv_indexN shows the Nth value parsed from the response and tv_rangeN holds its fixed range
	 * label set in onCreateView, so the two sets must stay paired by number.
	 */
	private TextView tv_none, tv_result, tv_index1, tv_index2, tv_index3,tv_index4, tv_index5, tv_index6, tv_index7,tv_index8, tv_index9, tv_index10,
			tv_range1, tv_range2, tv_range3,tv_range4, tv_range5, tv_range6, tv_range7, tv_range8, tv_range9, tv_range10, tv_explan;
	private LinearLayout ll_none;
	private Button btn_none;
	private Toast mToast;
	private ToastUtils tu;

	// 网络变量
	private RequestQueue mQueue;
	// 网络地址
	private final String APP = URLDATA.APP;
	/**
	 * getdata joins APP, this path and the username into the request URL, and does nothing at all
	 * if APP or this path is empty.
	 */
	private final String urls = "qjapi/direct/qry26002.action?username=";
	private final String SP_NAME = "zhipao";
	private final String USERNAME = "username";

	private String username = "";

	private ImageView image;

	/**
	 * Mirrors the last setUserVisibleHint value; getdata shows the long loading toast only while
	 * this is true.
	 */
	private boolean isShow = false;
	private SharedPreferences shared;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_heart, container, false);
		// 隐藏标题栏
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();

		// 无数据或者网络异常
		tv_none = (TextView) mainView.findViewById(R.id.tv_none);
		ll_none = (LinearLayout) mainView.findViewById(R.id.ll_none);
		btn_none = (Button) mainView.findViewById(R.id.btn_none);
		btn_none.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the retry block again before re-requesting; the layout changes only once
				// the new response or error arrives.
				failShow();
				getdata();
			}
		});

		// 滚动视图
		sv = (ScrollView) mainView.findViewById(R.id.sv);

		image = (ImageView) mainView.findViewById(R.id.image);
		// 获得屏幕的宽
		int windowWidth = getResources().getDisplayMetrics().widthPixels;
		// Example: on a 1080 px wide screen, if dip2px returns 48, imageW is 1032 and imageH is
		// 1032 * 591 / 952 = 640 after integer division, keeping a fixed aspect ratio.
		int imageW = windowWidth - DensityUtil.dip2px(getActivity(), 16);
		int imageH = imageW * 591 / 952;
		ViewGroup.LayoutParams params = image.getLayoutParams();
		params.width = imageW;
		params.height = imageH;
		image.setLayoutParams(params);

		tv_index1 = (TextView) mainView.findViewById(R.id.tv_index1);
		tv_range1 = (TextView) mainView.findViewById(R.id.tv_range1);
		tv_range1.setText("[60-100]");
		tv_index2 = (TextView) mainView.findViewById(R.id.tv_index2);
		tv_range2 = (TextView) mainView.findViewById(R.id.tv_range2);
		tv_range2.setText("[30%-45%]");
		tv_index3 = (TextView) mainView.findViewById(R.id.tv_index3);
		tv_range3 = (TextView) mainView.findViewById(R.id.tv_range3);
		tv_range3.setText("[1800-2500]");
		tv_index4 = (TextView) mainView.findViewById(R.id.tv_index4);
		tv_range4 = (TextView) mainView.findViewById(R.id.tv_range4);
		tv_range4.setText("[2300-3500]");
		tv_index5 = (TextView) mainView.findViewById(R.id.tv_index5);
		tv_range5 = (TextView) mainView.findViewById(R.id.tv_range5);
		tv_range5.setText("[>0.9]");
		tv_index6 = (TextView) mainView.findViewById(R.id.tv_index6);
		tv_range6 = (TextView) mainView.findViewById(R.id.tv_range6);
		tv_range6.setText("[90-130]");
		tv_index7 = (TextView) mainView.findViewById(R.id.tv_index7);
		tv_range7 = (TextView) mainView.findViewById(R.id.tv_range7);
		tv_range7.setText("[60-85]");
		tv_index8 = (TextView) mainView.findViewById(R.id.tv_index8);
		tv_range8 = (TextView) mainView.findViewById(R.id.tv_range8);
		tv_range8.setText("[30-45]");
		tv_index9 = (TextView) mainView.findViewById(R.id.tv_index9);
		tv_range9 = (TextView) mainView.findViewById(R.id.tv_range9);
		tv_range9.setText("[85-110]");
		tv_index10 = (TextView) mainView.findViewById(R.id.tv_index10);
		tv_range10 = (TextView) mainView.findViewById(R.id.tv_range10);
		tv_range10.setText("[<0.80]");
		tv_result = (TextView) mainView.findViewById(R.id.tv_result);
		tv_explan = (TextView) mainView.findViewById(R.id.tv_explan);
		tv_explan.setText(UIDATA.HeartExplain);
		// 网络变量
		mQueue = Volley.newRequestQueue(getActivity());
		// 本地信息
		shared = getActivity().getSharedPreferences(SP_NAME, getActivity().MODE_PRIVATE);

		// mQueue and shared must be assigned above before this call, since getdata uses both; the
		// scroll view stays hidden until a successful status arrives.
		failShow();
		getdata();
		return mainView;
	}

	/**
	 * 获取数据
	 */
	private void getdata() {
		if (!TextUtils.isEmpty(APP) && !TextUtils.isEmpty(urls)) {
			// The in-memory UserInfor name wins and the stored preference is only a fallback; if
			// both are empty, no request is sent and the retry block stays visible.
			username = UserInfor.username;
			
			if (TextUtils.isEmpty(username)) {
				username = shared.getString(USERNAME, "");
			}
			if (TextUtils.isEmpty(username)) {
				failShow();
			} else {
				String url = APP + urls + username;
				// A fresh ToastUtils is created on every request even when no toast is shown,
				// because both listeners call tu.cancel().
				tu = new ToastUtils(getActivity());
				if(isShow)
				tu.showToastAlong();
				StringRequest stringRequest = new StringRequest(url,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String result) {
								// An empty body, the literal text "null" and an empty object "{}"
								// are all treated as no data.
								if (!TextUtils.isEmpty(result) && !result.equals("null") && !result.equals("{}")) {

									try {
										JSONObject json = new JSONObject(result);
										String rcode = json.getString("status");
										// Status "1" fills the views, "2" means no record, any
										// other non-empty status shows the server's message, and
										// an empty status shows a fixed error.
										if (rcode.equals("1")) {
											JSONArray array = json.getJSONArray("data");
											if (array.length() > 0) {
												// Only the first record is read; an empty array
												// still reaches successShow, leaving the labels with
												// whatever text they had before.
												JSONObject js = array.getJSONObject(0);
												String rr = js.getString("result");
												// Each field overwrites its label only when it is
												// non-empty and not the text "null", so a missing
												// value keeps the previous text.
												if (!rr.equals("null") && !TextUtils.isEmpty(rr)) {
													tv_result.setText(rr);
												}
												
												// getString throws when a key is absent, which jumps
												// to the catch block and shows the failure layout
												// even though earlier labels may already have been
												// updated.
												String heart_rate = js.getString("heart_rate");
												if (!heart_rate.equals("null") && !TextUtils.isEmpty(heart_rate)) {
													tv_index1.setText(heart_rate);
												}
												String ejection_time = js.getString("ejection_time");
												if (!ejection_time.equals("null") && !TextUtils.isEmpty(ejection_time)) {
													tv_index2.setText(ejection_time);
												}
												String lheart_strain = js.getString("lheart_strain");
												if (!lheart_strain.equals("null") && !TextUtils.isEmpty(lheart_strain)) {
													tv_index3.setText(lheart_strain);
												}
												String heart_perfusion = js.getString("heart_perfusion");
												if (!heart_perfusion.equals("null") && !TextUtils.isEmpty(heart_perfusion)) {
													tv_index4.setText(heart_perfusion);
												}
												String heart_index = js.getString("heart_index");
												if (!heart_index.equals("null") && !TextUtils.isEmpty(heart_index)) {
													tv_index5.setText(heart_index);
												}
												String sbp = js.getString("sbp");
												if (!sbp.equals("null") && !TextUtils.isEmpty(sbp)) {
													tv_index6.setText(sbp);
												}
												String dbp = js.getString("dbp");
												if (!dbp.equals("null") && !TextUtils.isEmpty(dbp)) {
													tv_index7.setText(dbp);
												}
												String pulse_pressure = js.getString("pulse_pressure");
												if (!pulse_pressure.equals("null") && !TextUtils.isEmpty(pulse_pressure)) {
													tv_index8.setText(pulse_pressure);
												}
												String central_pressure = js.getString("central_pressure");
												if (!central_pressure.equals("null") && !TextUtils.isEmpty(central_pressure)) {
													tv_index9.setText(central_pressure);
												}
												String increase_index = js.getString("increase_index");
												if (!increase_index.equals("null") && !TextUtils.isEmpty(increase_index)) {
													tv_index10.setText(increase_index);
												}
												
											} 
											successShow();
										} else if (rcode.equals("2")) {
											emptyShow();
										} else if (!TextUtils.isEmpty(rcode)) {
											failShow();
											showToast(json.getString("message"));
										} else {
											failShow();
											showToast("返回状态错误");
										}
									} catch (JSONException e) {
										Log.e("json", "==>" + e.getMessage());
										failShow();
										showToast("数据解析错误");
									}
								} else {
									failShow();
									showToast("返回值为空");
								}
								// Runs after every branch above, so the loading toast is dismissed
								// whatever the parse result.
								tu.cancel();
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError e) {
								Log.e("error", "==>" + e.toString());
								tu.cancel();
								// Transport errors use failClient rather than failShow and show no
								// toast.
								failClient();
							}
						});
				// The tag lets onDestroyView cancel exactly this fragment's pending requests.
				stringRequest.setTag(this);
				mQueue.add(stringRequest);
			}
		}
	}

	/**
	 * 获取数据成功显示
	 */
	private void successShow() {
		tv_none.setVisibility(View.GONE);
		ll_none.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
	}

	/**
	 * 获取数据为空显示
	 */
	private void emptyShow(){
		// Used for status "2": only the no-data text is visible.
		tv_none.setVisibility(View.VISIBLE);
		ll_none.setVisibility(View.GONE);
		sv.setVisibility(View.GONE);
	}
	
	/**
	 * 获取数据失败显示
	 */
	private void failShow(){
		// INVISIBLE keeps the no-data text's space in the layout, while failClient uses GONE, so
		// the retry block can sit at a different position in the two failure cases.
		tv_none.setVisibility(View.INVISIBLE);
		ll_none.setVisibility(View.VISIBLE);
		sv.setVisibility(View.GONE);
	}

	/**
	 * 网络请求失败显示
	 */
	private void failClient() {
		tv_none.setVisibility(View.GONE);
		ll_none.setVisibility(View.VISIBLE);
		sv.setVisibility(View.GONE);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Called by the ViewPager as pages change, possibly before onCreateView, so only a flag is
		// stored here.
		isShow = isVisibleToUser;
	}

	@Override
	public void onDestroyView() {
		if (mQueue != null) {
			// Cancels pending requests first, so their listeners do not touch views of the
			// destroyed layout, then stops the queue.
			mQueue.cancelAll(this);
			mQueue.stop();
		}
		super.onDestroyView();
	}

	/**
	 * 显示提示信息
	 * 
	 * @param text
	 *            显示的文本
	 */
	private void showToast(String text) {
		// One Toast is reused so a new message replaces the one showing instead of queueing behind
		// it.
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}

}
