/*
 * Builds the user's profile page: a header with avatar and nickname, a short list of recent trips,
 * and a grid of nine medals, all loaded over the network with Volley. onCreateView binds the
 * views, sizes the background image, then calls getdata. getdata fires up to four independent GET
 * requests that share the same username and the mQueue queue. Their listeners each update only
 * their own part of the screen, so they can finish in any order. Clicks open the history,
 * emergency-contact and personal-info screens. onActivityResult reacts to the last two, and
 * onDestroyView cancels every request tagged with this fragment.
 */
package com.ixvoto.zhipao.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvoto.zhipao.MyApp;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.activities.HistoryActivity;
import com.ixvoto.zhipao.activities.MainActivity;
import com.ixvoto.zhipao.activities.PersonActivity;
import com.ixvoto.zhipao.activities.SOSActivity;
import com.ixvoto.zhipao.adapters.TextListAdapter;
import com.ixvoto.zhipao.data.JSONDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.yeyclude.tools.DensityUtil;
import com.yeyclude.tools.JSONResolve;
import com.yeyclude.views.MyListView;
import com.yeyclude.views.MyScrollView;
import com.yeyclude.views.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//我的
public class MineFragment extends Fragment implements View.OnClickListener  {
	//异步请求队列
	private RequestQueue mQueue;
	//请求码与跳转标记
	private final int EXIT=0x0e;
	/**
	 * CHANGE (0x12 = 18) and SOS (0x13 = 19) serve as both the request code passed to
	 * startActivityForResult and the result code onActivityResult expects back. The child activity
	 * must return the same number for the refresh or contact update to run.
	 */
	private final int CHANGE=0x12;
	private final int SOS=0x13;
	//手机SharedPreference存储
	private SharedPreferences shared;
	/**
	 * SP_NAME and USERNAME name the preferences file and key that getdata and toRefresh read as a
	 * fallback whenever UserInfor.username is empty.
	 */
	private final String SP_NAME="zhipao";
	private final String USERNAME="username";
	//应用对象
	private MyApp app;
	/**
	 * tu is created anew on every getdata call that sends the personal-info request, and it is
	 * shown there. The personal-info, history and medal listeners all call tu.cancel(), whether
	 * they succeed or fail.
	 */
	private ToastUtils tu;
	//标题栏
	private RelativeLayout rl_top;
	private TextView tv_title;
	private ImageButton ibtn_back;
	private ImageButton ibtn_exit;
	//空布局
	private LinearLayout ll_none;
	/**
	 * btn_none sits in the empty layout that failShow and failClient reveal; onClick sends it back
	 * to getdata, so it is the retry path after a failed profile load.
	 */
	private Button btn_none;
	//总布局
	private MyScrollView sv;
	//背景图
	private ImageView iv_bg;
	//头像
	private ImageView iv_avatar;
	//昵称
	private TextView tv_nickname;
	//关注
	private TextView tv_attention_number;
	//粉丝
	private TextView tv_fans_number;
	//应急管家
	private LinearLayout ll_sos;

	//个人信息
	private LinearLayout ll_person;
	
	//image_loader网络图片设置
	private DisplayImageOptions options;
	//行程出行
		//历史记录
		public static List<Map<String, Object>> listItems;
		/**
		 * tv_more opens HistoryActivity only when the static listItems is non-null. That happens
		 * only after a history response with non-empty data. Because the field is static, it keeps
		 * the last parsed list even across new fragment instances.
		 */
		private TextView tv_more;
		private LinearLayout ll_htop;
		private TextView tv_none_history;
		private MyListView list_history;
		private TextListAdapter adapter1;
		/**
		 * listItems1 backs the history adapter and holds at most history_num entries. It is either
		 * a fresh ArrayList or the very same list object as listItems when no trimming was needed.
		 */
		private List<Map<String, Object>> listItems1=null;
		//样式
		private final String[] itemname1=JSONDATA.PersonHistory1;//出发时间
		private final String[] itemname2=JSONDATA.PersonHistory2;//行程名称
		//如果要增加显示种类，修改此处
	//成绩
		private TextView tv_none_success;
		/**
		 * ll wraps the nine medal images below; tv_none_success replaces it whenever medal data is
		 * missing, malformed or the request fails.
		 */
		private LinearLayout ll;
	//全国
		private ImageView iv_nation1;
		private ImageView iv_nation2;
		private ImageView iv_nation3;
	//省级
		private ImageView iv_province1;
		private ImageView iv_province2;
		private ImageView iv_province3;
	//市级
		private ImageView iv_city1;
		private ImageView iv_city2;
		private ImageView iv_city3;
	/**
	 * sos starts empty. getdata fills it from the "SOS" field, and onActivityResult copies
	 * UserInfor.contact into it after SOSActivity returns with the SOS code.
	 */
	private String sos="";
	//滚动隐藏titlebar参数
	private int height=0;
	//本页显示的历史记录条数
	private int history_num=15;
	//服务器名称
	private final String APP = URLDATA.APP;
	/**
	 * AVATAR is prefixed to the server's image_url when loading the avatar. Each endpoint path
	 * below ends in "username=", so callers append the raw username directly; the history path
	 * additionally gets "&type=1".
	 */
	private final String AVATAR = URLDATA.AVATAR;
	//用户信息
	private final String urls="tapi/info/qry06001.action?username=";
	//用户信息及应急号码
	private final String url1="tapi/info/qry06003.action?username=";
	//历史记录列表
	private final String url2="tapi/data/qry10001.action?username=";
	//获取奖章列表
	private final String url3="tapi/data/qry11003.action?&username=";
	//Toast提示
	private Toast mToast;
	/**
	 * Public no-argument constructor, which the fragment framework needs to re-create this
	 * fragment; all setup happens in onCreateView.
	 */
	public MineFragment() {
	}
	/**
	 * Binds every view first, then computes the header height, then builds the request queue and
	 * image options, then starts getdata. The scroll listener is attached last. That order matters
	 * because the listener captures height when it is constructed, and getdata's callbacks write
	 * into views that must already be bound.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View mainView = inflater.inflate(R.layout.fragment_mine, container,false);
        
		// Hides the host activity's action bar so that rl_top, which topShow and topHide restyle,
		// acts as the title bar instead.
		ActionBar actionBar=getActivity().getActionBar(); 
		actionBar.hide();
		
		rl_top=(RelativeLayout) mainView.findViewById(R.id.rl_top);
		
		ibtn_back=(ImageButton) mainView.findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ibtn_exit=(ImageButton) mainView.findViewById(R.id.ibtn_exit);
		ibtn_exit.setOnClickListener(this);
		tv_title=(TextView) mainView.findViewById(R.id.tv_title);
		
		ll_none=(LinearLayout) mainView.findViewById(R.id.ll_none);
		btn_none=(Button) mainView.findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);
		
		//总布局
		sv=(MyScrollView) mainView.findViewById(R.id.sv);
		//背景图
		iv_bg=(ImageView) mainView.findViewById(R.id.iv_bg);
		// The background is stretched to the full screen width, and its height keeps a fixed
		// 826:1145 ratio of that width.
		int  screenWidth = getResources().getDisplayMetrics().widthPixels;
		// height is the image height minus a 12dp offset converted by DensityUtil. For example,
		// with a width of 1080, 1080*826/1145 = 892080/1145 = 779 after integer division. If
		// dip2px(12) gives 36, then height is 743. Multiplying before dividing matters: 826/1145
		// alone is 0 in int arithmetic.
		height=(screenWidth*826/1145)-DensityUtil.dip2px(getActivity(), 12);
		ViewGroup.LayoutParams params=iv_bg.getLayoutParams();
		params.width=screenWidth;
		// The same integer formula as above but without the 12dp offset, so the image itself is
		// the full 779 pixels tall in the 1080 example.
		params.height=(screenWidth*826/1145);
		iv_bg.setLayoutParams(params);
		//头像
		iv_avatar=(ImageView) mainView.findViewById(R.id.iv_avatar);
		//昵称
		tv_nickname=(TextView) mainView.findViewById(R.id.tv_nickname);
		//关注
		tv_attention_number=(TextView) mainView.findViewById(R.id.tv_attention_number);
		//粉丝
		tv_fans_number=(TextView) mainView.findViewById(R.id.tv_fans_number);

		//应急管家
		ll_sos=(LinearLayout) mainView.findViewById(R.id.ll_sos);
		ll_sos.setOnClickListener(this);
		
		//个人信息
		ll_person=(LinearLayout) mainView.findViewById(R.id.ll_person);
		ll_person.setOnClickListener(this);
		//历史记录
			tv_more=(TextView) mainView.findViewById(R.id.tv_more);
			tv_more.setOnClickListener(this);
			ll_htop=(LinearLayout) mainView.findViewById(R.id.ll_htop);
			tv_none_history=(TextView) mainView.findViewById(R.id.tv_none_history);
			list_history=(MyListView) mainView.findViewById(R.id.list_history);
			// Keeps the nested list from taking focus, so the scroll view is not scrolled down to
			// it when its adapter is set.
			list_history.setFocusable(false);
			//完成情况
			//none
				tv_none_success=(TextView) mainView.findViewById(R.id.tv_none_success);
			ll=(LinearLayout) mainView.findViewById(R.id.ll);
			//运动状况
				//全国
					iv_nation1=(ImageView) mainView.findViewById(R.id.iv_nation1);
					iv_nation2=(ImageView) mainView.findViewById(R.id.iv_nation2);
					iv_nation3=(ImageView) mainView.findViewById(R.id.iv_nation3);
				//省级
					iv_province1=(ImageView) mainView.findViewById(R.id.iv_province1);
					iv_province2=(ImageView) mainView.findViewById(R.id.iv_province2);
					iv_province3=(ImageView) mainView.findViewById(R.id.iv_province3);
				//市级
					iv_city1=(ImageView) mainView.findViewById(R.id.iv_city1);
					iv_city2=(ImageView) mainView.findViewById(R.id.iv_city2);
					iv_city3=(ImageView) mainView.findViewById(R.id.iv_city3);
		
		// A new queue is created each time the view is created and is stopped in onDestroyView, so
		// its lifetime matches the view's, not the fragment's.
		mQueue=Volley.newRequestQueue(getActivity());
		//SharedPreferences初始化
		shared=getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		//获取应用对象
		app=(MyApp) getActivity().getApplication();
		// Resets app.isMine to false every time this view is created.
		app.isMine=false;
		//设置图片显示
		options=new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.bg_null_avatar)
		.showImageOnFail(R.drawable.bg_null_avatar)
		.resetViewBeforeLoading(true)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.considerExifParams(true)
		.displayer(new FadeInBitmapDisplayer(300))
		.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(getActivity(), 48)))
		.build();
		//获取数据
		getdata();
		//监听scrollview滑动状态
		sv.setOnScrollListener(new MyScrollView.OnScrollListener() {
			// hh is fixed once, when the listener object is built: height minus a 48dp value. If
			// dip2px(48) gave 144 in the example above, hh would be 743 - 144 = 599.
			int hh=height-DensityUtil.dip2px(getActivity(), 48);
			@Override
			public void onScroll(int lastY) {
				// Every scroll event re-evaluates the threshold. A lastY of 600 with hh = 599
				// calls topShow; scrolling back to 599 or less calls topHide.
				if (lastY>hh) {
					topShow();
				}else {
					topHide();
				}
			}
		});
		return mainView;
	}
	//获取网络数据
	private void getdata(){
		//获取用户名
		String username=UserInfor.username;
		// The in-memory username wins. Only an empty one falls back to preferences, where the
		// default is "", which leaves username empty.
		if (TextUtils.isEmpty(username)) {
			username=shared.getString(USERNAME, "");
		}
		
		// Only this request also requires a non-empty username. The later requests are still sent
		// with an empty username appended to their URL.
		if(!TextUtils.isEmpty(url1)&&!TextUtils.isEmpty(APP)&&!TextUtils.isEmpty(username)){
			//网址组装
			String curl=APP+url1+username;
			//构造StringRequest请求
						StringRequest stringRequest=new StringRequest(curl,new Listener<String>() {
							@Override
							public void onResponse(String result) {
								// An empty body, the literal "null" or "{}" is ignored silently;
								// this request only feeds the emergency contact and never changes
								// the layout.
								if (TextUtils.isEmpty(result)||result.equals("null")||result.equals("{}")) {
								}else {
									try {
										//转换为JSONObject对象
										JSONObject json=new JSONObject(result);
										// This endpoint reports success under the key "status"
										// with value "1". A missing key throws JSONException,
										// which is only logged.
										if (json.getString("status").equals("1")) {
											//应急联系人
									    	sos=json.getString("SOS");
									    	// org.json's getString turns a JSON null into the
									    	// string "null", so that text is normalised to empty
									    	// here.
									    	if (sos.equals("null")) {
												sos="";
											}
									    	//保存到用户信息
									    	if (!TextUtils.isEmpty(sos)) {
												// UserInfor.contact is only overwritten with a
												// non-empty number, so an empty server value never
												// erases a contact already held in memory.
												UserInfor.contact = sos;
											}
										}
									} catch (JSONException e) {
										Log.e("json", "==>"+e.getMessage());
									}
								}
							}
						}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e("error", "==>"+error.toString());
					}
				});
				// Tagging with the fragment lets onDestroyView's cancelAll(this) drop this request
				// if the view goes away before it completes.
				stringRequest.setTag(this);
				mQueue.add(stringRequest);
		}
		//网址合法性判断
				if(!TextUtils.isEmpty(APP)&&!TextUtils.isEmpty(urls)){
					//网址组装
					String url=APP+urls+username;
					//Dialog
					tu=new ToastUtils(getActivity());
					// Shown before the profile request is queued. The personal-info, history and
					// medal listeners all call tu.cancel() when they finish or fail.
					tu.showToastAlong();
					//构造StringRequest请求
					StringRequest stringRequest=new StringRequest(url,new Listener<String>() {
						@Override
						public void onResponse(String result) {
							// An empty, "null" or "{}" body hides the whole page behind the retry
							// layout and toasts a message.
							if (TextUtils.isEmpty(result)||result.equals("null")||result.equals("{}")) {
								//空布局显示
								failShow();
								showToast("返回值为空");
							}else {
								try {
									//转换为JSONObject对象
									JSONObject json=new JSONObject(result);
									// Unlike the other endpoints, this one uses the key "state"
									// for its status, and the profile object sits under
									// "personalInfo".
									String rcode=json.getString("state");
									if (rcode.equals("1")) {
										//成功，显示布局
										JSONObject js=json.getJSONObject("personalInfo");
										// An empty or "null" image_url shows the placeholder
										// drawable; otherwise ImageLoader fetches AVATAR +
										// image_url using the options built in onCreateView.
										String ava=js.getString("image_url");
										if (TextUtils.isEmpty(ava)||ava.equals("null")) {
											iv_avatar.setImageResource(R.drawable.bg_null_avatar);
										}else {
											ImageLoader.getInstance().displayImage(AVATAR+ava, iv_avatar, options);
											// UserInfor.avatar is updated only for a real URL, so
											// a missing image never clears a previously known
											// avatar.
											UserInfor.avatar=ava;
										}
										String name=js.getString("nick_name");
										if (name.equals("null")) {
											name="";
										}
										//保存到用户信息
										if(!TextUtils.isEmpty(name)){
											UserInfor.nickname=name;
										}
										tv_nickname.setText(name);
										//关注粉丝
										tv_attention_number.setText("0");
										tv_fans_number.setText("0");
										successShow();
									}else {
										// A non-empty status other than "1" shows the server's
										// "message" text. If "message" is missing, getString
										// throws and the catch below shows the parse-error toast
										// instead. An empty status shows a generic status-error
										// toast.
										if (!TextUtils.isEmpty(rcode)) {
											failShow();
											showToast(json.getString("message"));
										}else {
											failShow();
											showToast("返回状态错误");
										}
									}
								} catch (JSONException e) {
									// Any missing key or malformed JSON lands here and falls back
									// to the retry layout with a parse-error toast.
									Log.e("json", "==>"+e.getMessage());
									failShow();
									showToast("数据解析错误");
								}
							}
							//Toast提示消失
							tu.cancel();
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("error", "==>"+error.toString());
							//Toast提示消失
							tu.cancel();
							// A network or HTTP error takes the same empty layout as a bad
							// response, but shows no toast.
							failClient();
						}
					});
					stringRequest.setTag(this);
					mQueue.add(stringRequest);
				}else {
					// Reached only when APP is empty, because urls is a non-empty constant. The
					// header is then filled from the values cached in UserInfor, and the page is
					// shown as a success.
					String nick=UserInfor.nickname;
					tv_nickname.setText(nick);
					String ava=UserInfor.avatar;
					if (ava.equals("null")||TextUtils.isEmpty(ava)) {
						iv_avatar.setImageResource(R.drawable.bg_null_avatar);
					}else {
						ImageLoader.getInstance().displayImage(AVATAR+ava, iv_avatar, options);
					}
					//关注粉丝
					tv_attention_number.setText("0");
					tv_fans_number.setText("0");
					successShow();
				}
		//检测网址地址合法性
		if(!TextUtils.isEmpty(APP)&&!TextUtils.isEmpty(url2)){
			//组装网址
			String url=APP+url2+username+"&type=1";
			//构造StringRequest请求
			StringRequest stringRequest=new StringRequest(url,new Listener<String>() {
				@Override
				public void onResponse(String result) {
					// An empty history body hides the header row and the list and shows the "no
					// history" text. The adapter is left as it was.
					if (TextUtils.isEmpty(result)||result.equals("null")||result.equals("{}")) {
						ll_htop.setVisibility(View.GONE);
						list_history.setVisibility(View.GONE);
						tv_none_history.setVisibility(View.VISIBLE);
					}else {
						try {
							//转换为JSONObject对象
							JSONObject json=new JSONObject(result);
							//返回状态判断
							String rcode=json.getString("status");
							// Status "1" with data shows the list, while status "1" without data
							// and status "3" both show the empty text with a fresh empty adapter.
							// Any other status shows the empty text too.
							if (rcode.equals("1")) {
								String dd=json.getString("data");
								if (TextUtils.isEmpty(dd)||dd.equals("[]")||dd.equals("null")) {
									listItems1=new ArrayList<Map<String,Object>>();
									adapter1=new TextListAdapter(getActivity(), listItems1);
									list_history.setAdapter(adapter1);
									ll_htop.setVisibility(View.GONE);
									list_history.setVisibility(View.GONE);
									tv_none_history.setVisibility(View.VISIBLE);
								}else {
									//解析data
									JSONResolve jr=new JSONResolve(dd, itemname1, itemname2);
									// JSONResolve turns the data string into one map per row, and
									// the static listItems keeps the whole result for
									// HistoryActivity's button check.
									listItems=jr.getlistItems();
									listItems1=new ArrayList<Map<String,Object>>();
									// Only the first history_num rows are copied. With 20 parsed
									// rows and history_num 15, indices 0 to 14 go into a new list;
									// with 8 rows, no copy is made.
									if (listItems.size()>history_num) {
										for (int i = 0; i < history_num; i++) {
											listItems1.add(listItems.get(i));
										}
									}else {
										// Here listItems1 and listItems are the same object, so a
										// change through one is visible through the other.
										listItems1 =listItems;
									}
									adapter1=new TextListAdapter(getActivity(), listItems1);
									list_history.setAdapter(adapter1);
									ll_htop.setVisibility(View.VISIBLE);
									list_history.setVisibility(View.VISIBLE);
									tv_none_history.setVisibility(View.GONE);
								}
								
							}else if (rcode.equals("3")) {
								// Status "3" is treated like empty data. Setting an empty adapter
								// clears any rows left from an earlier load.
								listItems1=new ArrayList<Map<String,Object>>();
								adapter1=new TextListAdapter(getActivity(), listItems1);
								list_history.setAdapter(adapter1);
								ll_htop.setVisibility(View.GONE);
								list_history.setVisibility(View.GONE);
								tv_none_history.setVisibility(View.VISIBLE);
							}else {
								// Both branches give the same empty-history layout; an empty
								// status is not treated differently from any other unknown one.
								if (!TextUtils.isEmpty(rcode)) {
									//为空，显示空布局
									ll_htop.setVisibility(View.GONE);
									list_history.setVisibility(View.GONE);
									tv_none_history.setVisibility(View.VISIBLE);
								}else {
									//为空，显示空布局
									ll_htop.setVisibility(View.GONE);
									list_history.setVisibility(View.GONE);
									tv_none_history.setVisibility(View.VISIBLE);
								}
							}
						} catch (JSONException e) {
							// A parse error hides the list without touching the adapter, so
							// earlier rows stay in it while hidden.
							Log.e("json", "==>"+e.getMessage());
							//为空，显示空布局
							ll_htop.setVisibility(View.GONE);
							list_history.setVisibility(View.GONE);
							tv_none_history.setVisibility(View.VISIBLE);
						}
					}
					//Toast提示消失
					tu.cancel();
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("error", "==>"+error.toString());
					//Toast提示消失
					tu.cancel();
					//为空，显示空布局
					ll_htop.setVisibility(View.GONE);
					list_history.setVisibility(View.GONE);
					tv_none_history.setVisibility(View.VISIBLE);
				}
			});
			// Tagged like the other requests, so it is cancelled together with them in
			// onDestroyView.
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}else {
			//为空，显示空布局
			ll_htop.setVisibility(View.GONE);
			// Reached only when APP is empty; the history section then starts in its empty state
			// and no request is sent.
			list_history.setVisibility(View.GONE);
			tv_none_history.setVisibility(View.VISIBLE);
		}
		
		//检测网址地址合法性
		if(!TextUtils.isEmpty(APP)&&!TextUtils.isEmpty(url3)){
			//组装网址
			String url=APP+url3+username;
			//构造StringRequest请求
			StringRequest stringRequest=new StringRequest(url,new Listener<String>() {
				@Override
				public void onResponse(String result) {
					// An empty medal body hides the whole medal grid and shows the "no results"
					// text.
					if (TextUtils.isEmpty(result)||result.equals("null")||result.equals("{}")) {
						ll.setVisibility(View.GONE);
						tv_none_success.setVisibility(View.VISIBLE);
					}else {
						try {
							//转换为JSONObject对象
							JSONObject json=new JSONObject(result);
							//返回状态判断
							String rcode=json.getString("status");
							if (rcode.equals("1")) {
								// The data is read as a JSON array. Any element that is not an
								// object, or lacks its flag or value key, throws and falls through
								// to the catch below.
								String dd=json.getString("data");
								if (TextUtils.isEmpty(dd)||dd.equals("[]")||dd.equals("null")) {
									//为空，显示空布局
									ll.setVisibility(View.GONE);
									tv_none_success.setVisibility(View.VISIBLE);
								}else {
									//解析data
									JSONArray array = new JSONArray(dd);
									//9个奖章
									if (array.length()==9) {
									//全国
										//月
										JSONObject js1 = array.getJSONObject(0);
										// Elements are read by position: 0 to 2 fill the three
										// nation images, 3 to 5 the province images and 6 to 8 the
										// city images. Element i uses key "flag" followed by i+1.
										// If the array length is not exactly 9, none of these
										// images change, but the grid is still made visible
										// further down.
										String f1=js1.getString("flag1");
										// A flag of "0" shows the plain nation icon. Any other
										// flag reads nation_wide_month, and "1" to "10" each
										// select their own drawable. Any other value leaves the
										// image as it was.
										if (f1.equals("0")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation);
										}else {
										String nn=js1.getString("nation_wide_month");
										if (nn.equals("1")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation1);
										}else if (nn.equals("2")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation12);
										}else if (nn.equals("3")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation13);
										}else if (nn.equals("4")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation14);
										}else if (nn.equals("5")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation15);
										}else if (nn.equals("6")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation16);
										}else if (nn.equals("7")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation17);
										}else if (nn.equals("8")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation18);
										}else if (nn.equals("9")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation19);
										}else if (nn.equals("10")) {
											iv_nation1.setImageResource(R.drawable.icon_medal_nation10);
										}
										}
										//周
										JSONObject js2 = array.getJSONObject(1);
										// Same rule as above for element 1: flag2 of "0" gives the
										// plain icon, otherwise nation_wide_week "1" to "10"
										// chooses the drawable.
										String f2=js2.getString("flag2");
										if (f2.equals("0")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation);
										}else {
										String nn=js2.getString("nation_wide_week");
										if (nn.equals("1")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation2);
										}else if (nn.equals("2")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation22);
										}else if (nn.equals("3")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation23);
										}else if (nn.equals("4")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation24);
										}else if (nn.equals("5")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation25);
										}else if (nn.equals("6")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation26);
										}else if (nn.equals("7")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation27);
										}else if (nn.equals("8")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation28);
										}else if (nn.equals("9")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation29);
										}else if (nn.equals("10")) {
											iv_nation2.setImageResource(R.drawable.icon_medal_nation20);
										}
										}
										//日
										JSONObject js3 = array.getJSONObject(2);
										// Element 2 follows the same pattern with flag3 and
										// nation_wide_day.
										String f3=js3.getString("flag3");
										if (f3.equals("0")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation);
										}else {
										String nn=js3.getString("nation_wide_day");
										if (nn.equals("1")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation3);
										}else if (nn.equals("2")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation32);
										}else if (nn.equals("3")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation33);
										}else if (nn.equals("4")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation34);
										}else if (nn.equals("5")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation35);
										}else if (nn.equals("6")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation36);
										}else if (nn.equals("7")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation37);
										}else if (nn.equals("8")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation38);
										}else if (nn.equals("9")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation39);
										}else if (nn.equals("10")) {
											iv_nation3.setImageResource(R.drawable.icon_medal_nation30);
										}
										}
									//省级
										//月
										JSONObject js4 = array.getJSONObject(3);
										// Element 3 begins the province row: flag4 of "0" gives
										// the plain province icon, otherwise province_wide_month
										// "1" to "10" picks the image.
										String f4=js4.getString("flag4");
										if (f4.equals("0")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province);
										}else {
										String nn=js4.getString("province_wide_month");
										if (nn.equals("1")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province1);
										}else if (nn.equals("2")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province12);
										}else if (nn.equals("3")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province13);
										}else if (nn.equals("4")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province14);
										}else if (nn.equals("5")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province15);
										}else if (nn.equals("6")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province16);
										}else if (nn.equals("7")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province17);
										}else if (nn.equals("8")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province18);
										}else if (nn.equals("9")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province19);
										}else if (nn.equals("10")) {
											iv_province1.setImageResource(R.drawable.icon_medal_province10);
										}
										}
										//周
										JSONObject js5 = array.getJSONObject(4);
										String f5=js5.getString("flag5");
										if (f5.equals("0")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province);
										}else {
										String nn=js5.getString("province_wide_week");
										if (nn.equals("1")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province2);
										}else if (nn.equals("2")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province22);
										}else if (nn.equals("3")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province23);
										}else if (nn.equals("4")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province24);
										}else if (nn.equals("5")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province25);
										}else if (nn.equals("6")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province26);
										}else if (nn.equals("7")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province27);
										}else if (nn.equals("8")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province28);
										}else if (nn.equals("9")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province29);
										}else if (nn.equals("10")) {
											iv_province2.setImageResource(R.drawable.icon_medal_province20);
										}
										}
										//日
										JSONObject js6 = array.getJSONObject(5);
										String f6=js6.getString("flag6");
										if (f6.equals("0")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province);
										}else {
										String nn=js6.getString("province_wide_day");
										if (nn.equals("1")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province3);
										}else if (nn.equals("2")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province32);
										}else if (nn.equals("3")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province33);
										}else if (nn.equals("4")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province34);
										}else if (nn.equals("5")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province35);
										}else if (nn.equals("6")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province36);
										}else if (nn.equals("7")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province37);
										}else if (nn.equals("8")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province38);
										}else if (nn.equals("9")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province39);
										}else if (nn.equals("10")) {
											iv_province3.setImageResource(R.drawable.icon_medal_province30);
										}
										}
									//市级
										//月
										JSONObject js7 = array.getJSONObject(6);
										// Element 6 begins the city row, with flag7 and
										// city_wide_month deciding the image the same way;
										// elements 7 and 8 follow with the week and day keys.
										String f7=js7.getString("flag7");
										if (f7.equals("0")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city);
										}else {
										String nn=js7.getString("city_wide_month");
										if (nn.equals("1")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city1);
										}else if (nn.equals("2")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city12);
										}else if (nn.equals("3")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city13);
										}else if (nn.equals("4")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city14);
										}else if (nn.equals("5")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city15);
										}else if (nn.equals("6")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city16);
										}else if (nn.equals("7")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city17);
										}else if (nn.equals("8")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city18);
										}else if (nn.equals("9")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city19);
										}else if (nn.equals("10")) {
											iv_city1.setImageResource(R.drawable.icon_medal_city10);
										}
										}
										//周
										JSONObject js8 = array.getJSONObject(7);
										String f8=js8.getString("flag8");
										if (f8.equals("0")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city);
										}else {
										String nn=js8.getString("city_wide_week");
										if (nn.equals("1")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city2);
										}else if (nn.equals("2")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city22);
										}else if (nn.equals("3")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city23);
										}else if (nn.equals("4")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city24);
										}else if (nn.equals("5")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city25);
										}else if (nn.equals("6")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city26);
										}else if (nn.equals("7")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city27);
										}else if (nn.equals("8")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city28);
										}else if (nn.equals("9")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city29);
										}else if (nn.equals("10")) {
											iv_city2.setImageResource(R.drawable.icon_medal_city20);
										}
										}
										//日
										JSONObject js9 = array.getJSONObject(8);
										String f9=js9.getString("flag9");
										if (f9.equals("0")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city);
										}else {
										String nn=js9.getString("city_wide_day");
										if (nn.equals("1")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city3);
										}else if (nn.equals("2")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city32);
										}else if (nn.equals("3")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city33);
										}else if (nn.equals("4")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city34);
										}else if (nn.equals("5")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city35);
										}else if (nn.equals("6")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city36);
										}else if (nn.equals("7")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city37);
										}else if (nn.equals("8")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city38);
										}else if (nn.equals("9")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city39);
										}else if (nn.equals("10")) {
											iv_city3.setImageResource(R.drawable.icon_medal_city30);
										}
										}
										}
									// Reached for every status-"1" response with non-empty data,
									// including arrays whose length was not 9.
									ll.setVisibility(View.VISIBLE);
									tv_none_success.setVisibility(View.GONE);
								}
							}else {
								// A non-"1" status, empty or not, hides the medal grid the same
								// way.
								if (!TextUtils.isEmpty(rcode)) {
									//为空，显示空布局
									ll.setVisibility(View.GONE);
									tv_none_success.setVisibility(View.VISIBLE);
								}else {
									//为空，显示空布局
									ll.setVisibility(View.GONE);
									tv_none_success.setVisibility(View.VISIBLE);
								}
							}
						} catch (JSONException e) {
							// A medal parse error hides the grid even if some images were already
							// updated before the failing element.
							Log.e("json", "==>"+e.getMessage());
							//为空，显示空布局
							ll.setVisibility(View.GONE);
							tv_none_success.setVisibility(View.VISIBLE);
						}
					}
					//Toast提示消失
					tu.cancel();
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("error", "==>"+error.toString());
					//Toast提示消失
					tu.cancel();
					//为空，显示空布局
					ll.setVisibility(View.GONE);
					tv_none_success.setVisibility(View.VISIBLE);
				}
			});
			// Tagged with the fragment, so onDestroyView can cancel it.
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}else {
			//为空，显示空布局
			ll.setVisibility(View.GONE);
			tv_none_success.setVisibility(View.VISIBLE);
		}
	}
	
	//刷新
	private void toRefresh() {
		//获取用户名
		String username=UserInfor.username;
		// Uses the same username fallback as getdata. Unlike getdata, toRefresh sends nothing when
		// the username is still empty.
		if (TextUtils.isEmpty(username)) {
			username=shared.getString(USERNAME, "");
		}
		//网址合法性判断
		if(!TextUtils.isEmpty(APP)&&!TextUtils.isEmpty(urls)&&!TextUtils.isEmpty(username)){
			//网址组装
			String url=APP+urls+username;
			//构造StringRequest请求
			StringRequest stringRequest=new StringRequest(url,new Listener<String>() {
				@Override
				public void onResponse(String result) {
					if (TextUtils.isEmpty(result)||result.equals("null")||result.equals("{}")) {
					}else {
						try {
							//转换为JSONObject对象
							JSONObject json=new JSONObject(result);
							String rcode=json.getString("state");
							// A quieter version of the profile load: on status "1" only the avatar
							// and nickname are updated. There is no progress notice, no layout
							// switch and no toast, and failures are only logged.
							if (rcode.equals("1")) {
								//成功，显示布局
								JSONObject js=json.getJSONObject("personalInfo");
								String ava=js.getString("image_url");
								if (TextUtils.isEmpty(ava)||ava.equals("null")) {
									iv_avatar.setImageResource(R.drawable.bg_null_avatar);
								}else {
									ImageLoader.getInstance().displayImage(AVATAR+ava, iv_avatar, options);
									UserInfor.avatar=ava;
								}
								String name=js.getString("nick_name");
								if (name.equals("null")) {
									name="";
								}
								//保存到用户信息
								if(!TextUtils.isEmpty(name)){
									UserInfor.nickname=name;
								}
								// Unlike the avatar, the nickname view is always set, so a "null"
								// or missing nickname clears the visible text while
								// UserInfor.nickname keeps its old value.
								tv_nickname.setText(name);
							}
						} catch (JSONException e) {
							Log.e("json", "==>"+e.getMessage());
						}
					}
				}
			}, new ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("error", "==>"+error.toString());
				}
			});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Dispatches on view id. Each navigation is followed by overridePendingTransition, which
		// must come right after finish or startActivity to take effect.
		switch (v.getId()) {
		// Back closes the host activity, sliding it out to the right.
		case R.id.ibtn_back:
			//返回
			getActivity().finish();
			//按钮动画
			getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.btn_none:
			//重新获取数据
			getdata();
			break;
		case R.id.tv_more:
			// Without parsed history in the static list, a toast explains that there is none
			// instead of opening HistoryActivity.
			if (listItems!=null) {
				//全部历史记录
				Intent it=new Intent(getActivity(), HistoryActivity.class);
				startActivity(it);
				//动画
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}else {
				showToast(getResources().getString(R.string.none_history_record));
			}
			break;
		case R.id.ll_sos:
			//应急管家sos
			Intent it1=new Intent(getActivity(), SOSActivity.class);
			// Opened for a result with request code SOS; onActivityResult only picks up the new
			// contact if the result code is also SOS.
			startActivityForResult(it1,SOS);
			//动画
			getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.ll_person:
			//个人中心（登录后）
			if (!TextUtils.isEmpty(UserInfor.username)) {
				//个人信息
				Intent it=new Intent(getActivity(), PersonActivity.class);
				// Reached only when UserInfor.username is set, without the preferences fallback. A
				// CHANGE result later triggers toRefresh.
				startActivityForResult(it,CHANGE);
				//动画
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
			break;
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity instance and removes the
		// activities above it. The extra "to" carries EXIT (0x0e = 14) to tell MainActivity what
		// to do.
		case R.id.ibtn_exit:
			//退出
			Intent ite=new Intent(getActivity(),MainActivity.class);
			//清空任务栈
			ite.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ite.putExtra("to", EXIT);
			startActivity(ite);
			//动画
			getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		default:
			break;
		}
	}
	/**
	 * topShow and topHide only swap rl_top's background and the title's visibility; they are
	 * driven solely by the scroll threshold hh.
	 */
	private void topShow(){
		rl_top.setBackgroundResource(R.drawable.bg_topbar);
		tv_title.setVisibility(View.VISIBLE);
	}
	private void topHide(){
		rl_top.setBackground(null);
		tv_title.setVisibility(View.GONE);
	}
	/**
	 * successShow and failShow are exact opposites: one shows the scroll view and hides the retry
	 * layout, the other does the reverse.
	 */
	private void successShow(){
		ll_none.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
	}
	private void failShow(){
		ll_none.setVisibility(View.VISIBLE);
		sv.setVisibility(View.GONE);
	}
	/**
	 * Gives network errors the same layout as failShow but as a separate method, so that path's
	 * handling can be changed on its own.
	 */
	private void failClient(){
		ll_none.setVisibility(View.VISIBLE);
		sv.setVisibility(View.GONE);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both codes must match. For example, a CHANGE request answered with RESULT_OK runs no
		// refresh.
		super.onActivityResult(requestCode, resultCode, data);
		//个人信息回传
		if (requestCode==CHANGE&&resultCode==CHANGE) {
			//重新请求数据
			toRefresh();
		}
		//应急管家回传
		if (requestCode==SOS&&resultCode==SOS) {
			// Only the local field is updated; nothing on screen changes here.
			sos=UserInfor.contact;
		}
	}
	
	//停止异步请求
	@Override
	public void onDestroyView() {
		// Removes every request tagged with this fragment, then stops the queue's dispatchers.
		// onCreateView builds a new queue if the view is created again.
		if (mQueue!=null) {
			mQueue.cancelAll(this);
			mQueue.stop();
		}
		super.onDestroyView();
	}
	//显示Toast提示
	private void showToast(String msg){
		// Keeps one Toast object and reuses it, so rapid messages replace the text of the visible
		// toast instead of queuing several toasts.
		if(mToast==null){
			mToast=Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			//Toast对话框居中显示
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}else {
			mToast.setText(msg);
		}
		mToast.show();
	}
}
