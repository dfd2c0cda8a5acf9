/*
 * Shows a ranking screen: a header row with the current user's avatar, name, gender and place,
 * above a ListView of ranked entries. Two string fields, m (area choice from the SpPop popup) and
 * n (time period toggled by the month, week and day tabs), are appended to both request URLs.
 * Every filter change calls getdata, which cancels earlier requests tagged with this fragment and
 * sends two Volley GETs: one fills the header, the other rebuilds the list adapter. UserInfor
 * static fields seed the header before the reply arrives and are updated from it. onDestroyView
 * cancels and stops the queue.
 */
package com.ixvoto.zhipao.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.adapters.RankListAdapter;
import com.ixvoto.zhipao.adapters.RankTextListAdapter;
import com.ixvoto.zhipao.data.JSONDATA;
import com.ixvoto.zhipao.data.UIDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.yeyclude.tools.DensityUtil;
import com.yeyclude.tools.JSONResolve;
import com.yeyclude.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class RankFragment extends Fragment implements View.OnClickListener {

	private final String APP = URLDATA.APP; //Url指定
	private final String AVATAR = URLDATA.AVATAR;
	/**
	 * Endpoint paths end in "username=" so getdata can append the name and then "&m=...&n=...";
	 * urls feeds the ranked list and url1 the header row.
	 */
	private final String urls = "tapi/data/qry11001.action?username=";//接口指定
	private final String url1 = "tapi/data/qry11002.action?username=";//接口指定
	/**
	 * Passed to JSONResolve together with itemname2 to turn the list reply's data array into the
	 * maps the list adapter shows.
	 */
	private final String[] itemname1 = JSONDATA.RankList1;//数组指定
	private final String[] itemname2 = JSONDATA.RankList2;//数组指定

	private final String SP_NAME = "zhipao"; //preference名称
	private final String USERNAME = "username";
	
	/**
	 * Resolved again on each getdata call, so a login that happens later is picked up.
	 */
	private String username = "";
	/**
	 * Area filter sent as the m parameter; starts at "1" and is replaced by the second column of
	 * the row picked in SpPop.
	 */
	private String m = "1";
	/**
	 * Time filter sent as n: "1" means no period, "2" month, "3" week, "4" day; TimeChange maps
	 * each value to its tab underline and header label.
	 */
	private String n = "1";

	private List<Map<String, Object>> listItems;
	private Toast mToast;
	private DisplayImageOptions options;
	private RequestQueue mQueue; // RequestQueue实例
	private LayoutInflater inflate;
	/**
	 * Holds the progress toast for the list request so the next getdata can cancel it and each
	 * callback can hide it.
	 */
	private ToastUtils tu;

	private ListView list;
	private ImageButton ibtn_back;
	private SharedPreferences shared;
	private ImageView image,iv_sex;
	private RankListAdapter myAdapter;
	private TextView tv_name,tv_out,tv_place,tv_time,tv_area,tv_area2;

	private LinearLayout ll_sort,ll_in;
	private LinearLayout ll_area;
	private RelativeLayout rl_month, rl_week,rl_day;
	private View view_month, view_week,view_day;
	private View header;

	public RankFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_rank, container,
				false);

		ActionBar actionBar = getActivity().getActionBar();
        actionBar.hide();
        
		ibtn_back = (ImageButton) rootView.findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		
		ll_sort = (LinearLayout) rootView.findViewById(R.id.ll_sort);
		ll_area = (LinearLayout) rootView.findViewById(R.id.ll_area);
		ll_area.setOnClickListener(this);
		tv_area = (TextView) rootView.findViewById(R.id.tv_area);
		
		rl_month = (RelativeLayout) rootView.findViewById(R.id.rl_month);
		rl_month.setOnClickListener(this);
		view_month = rootView.findViewById(R.id.view_month);
		rl_week = (RelativeLayout) rootView.findViewById(R.id.rl_week);
		rl_week.setOnClickListener(this);
		view_week = rootView.findViewById(R.id.view_week);
		rl_day = (RelativeLayout) rootView.findViewById(R.id.rl_day);
		rl_day.setOnClickListener(this);
		view_day = rootView.findViewById(R.id.view_day);

		list = (ListView) rootView.findViewById(R.id.list);
		inflate = getActivity().getLayoutInflater();
		// Inflated with a null root, so it takes its layout params from the ListView when it is
		// added as a header.
		header = inflate.inflate(R.layout.view_rank, null);
		image = (ImageView) header.findViewById(R.id.image);
		iv_sex = (ImageView) header.findViewById(R.id.iv_sex);
		tv_name = (TextView) header.findViewById(R.id.tv_name);
		tv_out = (TextView) header.findViewById(R.id.tv_out);
		ll_in = (LinearLayout) header.findViewById(R.id.ll_in);
		tv_time = (TextView) header.findViewById(R.id.tv_time);
		tv_area2 = (TextView) header.findViewById(R.id.tv_area);
		tv_place = (TextView) header.findViewById(R.id.tv_place);
		// The header is added before any adapter is set, as older platform versions require; later
		// setAdapter calls in getdata keep it in place.
		list.addHeaderView(header);
        
		tv_time.setText("");
		tv_area2.setText("全国");

		// A new queue is made on every view creation because onDestroyView stops the previous one.
		mQueue = Volley.newRequestQueue(getActivity());
		shared = getActivity().getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.bg_null_avatar)
				.showImageOnFail(R.drawable.bg_null_avatar)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(getActivity(), 28))).build();

		
		// Cached user values fill the header at once, so it is not blank while the first request
		// is in flight.
		tv_name.setText(UserInfor.nickname);
		String ava = UserInfor.avatar;
		// The server can send the literal text "null", so that string is treated like an empty
		// avatar path.
		if (TextUtils.isEmpty(ava)||ava.equals("null")) {
			image.setImageResource(R.drawable.bg_null_avatar);
		}else {
			ImageLoader.getInstance().displayImage(AVATAR+ava, image, options);
		}
		
		getdata();
		return rootView;
	}

	private void getdata() {

		// Requests still out for the previous filters are cancelled, so a late reply cannot replace the newer ranking.
		mQueue.cancelAll(this);
		if (!TextUtils.isEmpty(APP) && !TextUtils.isEmpty(url1)) {
			// The username comes from UserInfor first, then the "username" preference, and falls
			// back to ""; an empty name is still sent as an empty query value.
			username = UserInfor.username;
			if (TextUtils.isEmpty(username)) {
				username = shared.getString(USERNAME, "");
			}
			// For example with m "1" and n "3" the request ends in
			// qry11002.action?username=<name>&m=1&n=3.
			String url = APP + url1 + username+"&m="+m+"&n="+n;
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {

							// An empty body, "null" or "{}" leaves the header as it was.
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
								try {
									JSONObject json = new JSONObject(result);
									if (json.getString("status").equals("1")) {
										JSONArray array = json.getJSONArray("data");
										// Only the first element of data is read; an empty array,
										// like a status other than "1", shows tv_out and hides
										// ll_in.
										if (array.length()>0) {
											JSONObject js = array.getJSONObject(0);
											String ava = js.getString("img_url");
											if (TextUtils.isEmpty(ava)||ava.equals("null")) {
												image.setImageResource(R.drawable.bg_null_avatar);
											}else {
												ImageLoader.getInstance().displayImage(AVATAR+ava, image, options);
												// The cached avatar, nickname and sex are
												// overwritten only with non-empty values, so a blank
												// reply never clears what UserInfor already holds.
												UserInfor.avatar = ava;
											}
											String name = js.getString("user_name");
											if (name.equals("null")) {
												name = "";
											}
											if (!TextUtils.isEmpty(name)) {
												UserInfor.nickname = name;
											}
											tv_name.setText(name);
											
											String tt = js.getString("rank");
											// A missing rank shows tv_out; otherwise ll_in is
											// shown and tv_place gets the rank text.
											if (tt.equals("null")||TextUtils.isEmpty(tt)) {
												tv_out.setVisibility(View.VISIBLE);
												ll_in.setVisibility(View.GONE);
											}else {
												tv_out.setVisibility(View.GONE);
												ll_in.setVisibility(View.VISIBLE);
												tv_place.setText(tt);
											}
											String sex = js.getString("gender");
							            	// Any gender other than "1", including an empty one,
							            	// gets the female icon.
							            	if (sex.equals("1")) {
												iv_sex.setImageResource(R.drawable.icon_male);
											}else {
												iv_sex.setImageResource(R.drawable.icon_female);
											}
							            	if (!TextUtils.isEmpty(sex)) {
												UserInfor.sex = sex;
											}
										}else {
											tv_out.setVisibility(View.VISIBLE);
											ll_in.setVisibility(View.GONE);
										}
									} else {
										tv_out.setVisibility(View.VISIBLE);
										ll_in.setVisibility(View.GONE);
									}
								} catch (JSONException e) {
									// A malformed reply is only logged; the header keeps its
									// previous content.
									Log.e("json", "==>" + e.getMessage());
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.e("error", "==>" + e.toString());
							showToast(getResources().getString(R.string.http_client_false));
						}
					});
			// Both requests share this tag, so one cancelAll(this) in getdata or onDestroyView
			// drops them together.
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
		
		if (!TextUtils.isEmpty(APP) && !TextUtils.isEmpty(urls)) {
			username = UserInfor.username;
			if (TextUtils.isEmpty(username)) {
				username = shared.getString(USERNAME, "");
			}
			String url = APP + urls + username+"&m="+m+"&n="+n ;
			// The previous progress toast is hidden before a new one is shown, so quick filter
			// changes never stack toasts.
			if (tu != null) {
				tu.cancel();
			}
			tu = new ToastUtils(getActivity());
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {

							if (!TextUtils.isEmpty(result) && !result.equals("null") && !result.equals("{}")) {
								try {
									JSONObject json = new JSONObject(result);
									if (json.getString("status").equals("1")) {
										String dd = json.getString("data");
										if (TextUtils.isEmpty(dd)||dd.equals("null")||dd.equals("[]")) {
											// Empty data gets a new empty adapter rather than
											// being skipped, so rows from the previous filter are
											// cleared.
											listItems = new ArrayList<Map<String, Object>>();
											myAdapter = new RankListAdapter(getActivity(), listItems);
											list.setAdapter(myAdapter);
										}else {
											JSONResolve jr = new JSONResolve(dd, itemname1, itemname2);
											listItems = jr.getlistItems();
											if (listItems.size()>0) {
												// When the first parsed row has flag "1" it is
												// removed before display; with a single such row the
												// list ends up empty.
												if (listItems.get(0).get("flag").toString().equals("1")) {
													listItems.remove(0);
												}
												myAdapter = new RankListAdapter(getActivity(), listItems);
												list.setAdapter(myAdapter);
											}else {
												listItems = new ArrayList<Map<String, Object>>();
												myAdapter = new RankListAdapter(getActivity(), listItems);
												list.setAdapter(myAdapter);
											}
										}
									} else {
										listItems = new ArrayList<Map<String, Object>>();
										myAdapter = new RankListAdapter(getActivity(), listItems);
										list.setAdapter(myAdapter);
									}
								} catch (JSONException e) {
									// A parse failure leaves the old adapter in place; tv_out and
									// the list are untouched, but tu.cancel below still runs.
									Log.e("json", "==>" + e.getMessage());
								}
							}else {
								listItems = new ArrayList<Map<String, Object>>();
								myAdapter = new RankListAdapter(getActivity(), listItems);
								list.setAdapter(myAdapter);
							}
							// Placed after every branch so the progress toast is hidden on each
							// successful reply, including the parse-failure path.
							tu.cancel();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.e("error", "==>" + e.toString());
							// Only the list request hides the progress toast on failure; the
							// header request just shows the error message.
							showToast(getResources().getString(R.string.http_client_false));
							tu.cancel();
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
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.ll_area:
			// The current m is handed to the popup, so the adapter receives the area that is in
			// force now.
			SpPop sp = new SpPop(getActivity(),m);
			sp.showAsDropDown(ll_sort);
			break;
		case R.id.rl_month:
			// Tapping the active tab again resets n to "1"; for example n "2" and a month tap
			// gives "1", while n "2" and a week tap gives "3".
			if (n.equals("2")) {
				n = "1";
			}else {
				n = "2";
			}
			// TimeChange runs before getdata so the underline and label match the n value that the
			// new requests send.
			TimeChange();
			getdata();
			break;
		case R.id.rl_week:
			if (n.equals("3")) {
				n = "1";
			}else {
				n = "3";
			}
			TimeChange();
			getdata();
			break;
		case R.id.rl_day:
			if (n.equals("4")) {
				n = "1";
			}else {
				n = "4";
			}
			TimeChange();
			getdata();
			break;
		default:
			break;
		}

	}

	// spinner
	public class SpPop {

		private Context context;
		private PopupWindow popupWindow;

		private ListView splist;
		private RankTextListAdapter adapter;
		private String[][] array = UIDATA.RANKSORT;
		private String key = "";

		public SpPop(Context context,String key) {
			this.context = context;
			this.key = key;
			View view = LayoutInflater.from(this.context).inflate(
					R.layout.popup_rank, null);

			splist = (ListView) view.findViewById(R.id.list);
			adapter = new RankTextListAdapter(context, array, key);
			splist.setAdapter(adapter);
			splist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					popupWindow.dismiss();
					// Picking a row dismisses the popup, updates both area labels and m, then
					// reloads both requests with the new m.
					tv_area.setText(array[position][0]);
					m = array[position][1];
					// Positions 0 to 3 each set a fixed header area label; any later position
					// changes m and tv_area but leaves tv_area2 as it was.
					switch (position) {
					case 0:
						tv_area2.setText("全国");
						break;
					case 1:
						tv_area2.setText("全省");
						break;
					case 2:
						tv_area2.setText("同城");
						break;
					case 3:
						tv_area2.setText("好友");
						break;
					default:
						break;
					}

					getdata();
				}
			});

			popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setBackgroundDrawable(new BitmapDrawable());

			view.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean mFlag = false;
					// Only the back key is consumed; other keys return false and pass through.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						popupWindow.dismiss();
						mFlag = true;
					}
					return mFlag;
				}
			});
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
		}

		/**
		 * Focusable and outside-touch are set after showing, so update() is needed to apply them
		 * to the window already on screen.
		 */
		public void showAsDropDown(View parent) {
			popupWindow.showAsDropDown(parent);
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.update();
		}

	}
	
	/**
	 * Shows at most one underline: none for "1", the matching tab for "2" to "4"; any other n
	 * value leaves views and label unchanged.
	 */
	private void TimeChange(){
		if (n.equals("1")) {
			view_month.setVisibility(View.GONE);
			view_week.setVisibility(View.GONE);
			view_day.setVisibility(View.GONE);
			tv_time.setText("");
		}else if (n.equals("2")) {
			view_month.setVisibility(View.VISIBLE);
			view_week.setVisibility(View.GONE);
			view_day.setVisibility(View.GONE);
			tv_time.setText("本月");
		}else if (n.equals("3")) {
			view_month.setVisibility(View.GONE);
			view_week.setVisibility(View.VISIBLE);
			view_day.setVisibility(View.GONE);
			tv_time.setText("本周");
		}else if (n.equals("4")) {
			view_month.setVisibility(View.GONE);
			view_week.setVisibility(View.GONE);
			view_day.setVisibility(View.VISIBLE);
			tv_time.setText("本日");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stopping the queue after cancelling ends its dispatching, so replies cannot reach views that
	 * are being destroyed.
	 */
	@Override
	public void onDestroyView() {
		// 取消队列中以本fragment为标签的请求
		if (mQueue != null) {
			mQueue.cancelAll(this);
			mQueue.stop();
		}
		super.onDestroyView();
	}

	/**
	 * A single Toast is reused and only its text replaced, so repeated errors refresh one centred
	 * message instead of queueing several.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

}
