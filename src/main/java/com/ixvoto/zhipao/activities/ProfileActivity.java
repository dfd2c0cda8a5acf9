/*
 * Shows a profile form where the user picks sex with two toggle buttons, a birth date from a
 * date-picker dialog, and height and weight by scrolling two horizontal rulers whose centre value
 * is computed from the scroll offset. initviews builds the rulers and their listeners. onClick
 * copies the displayed values into the birth, height and weight fields and checks them, then
 * toProfile sends everything as query parameters in one Volley GET request. On state "1" the
 * chosen sex is copied to UserInfor and the activity closes. Requests are tagged with the activity
 * so onDestroy can cancel them.
 */
package com.ixvoto.zhipao.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.ixvoto.zhipao.views.MyHorizontalScrollView;
import com.ixvoto.zhipao.views.MyHorizontalScrollView.OnScrollListener;
import com.yeyclude.views.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人资料
 */
public class ProfileActivity extends Activity implements OnClickListener{

	
	private ImageButton ibtn_back,ibtn_male,ibtn_female;
	private Button btn_ok;
	private MyHorizontalScrollView hsv1,hsv2; 
	private LinearLayout ll_birth,ll_height,ll_weight;//生日选择,身高,体重
	private static final String APP = URLDATA.APP;
	/**
	 * The path ends in "username=", so toProfile appends the user name directly and adds every
	 * other parameter with "&".
	 */
	private static final String urls="tapi/info/del06001.action?username=";
	private static final String SP_NAME="zhipao";
	private static final String USERNAME="username";
	private String username="";
	private final static String mode1="yyyy-MM-dd";
	private TextView tv_birth,tv_height,tv_weight;
	/**
	 * Number of height ticks, labelled 10 to 290. The scroll formulas use height_num*10 as the
	 * full range of the ruler.
	 */
	private int height_num=29;
	/**
	 * Half the width of the height scroll view in pixels. Zero means it has not been measured yet.
	 */
	private int hb=0;//屏幕一半
	/**
	 * Set once the first layout pass with non-zero widths has produced the initial height text, so
	 * the two layout listeners stop recomputing it.
	 */
	private boolean getH=false;//专门获取高度
	/**
	 * Number of weight ticks, labelled 0 to 190, giving a range of 200.
	 */
	private int weight_num=20;
	private int wb=0;//屏幕一半
	private boolean getW=false;//专门获取体重
	/**
	 * Sent as the gender parameter, and copied to UserInfor.sex only after a successful save.
	 */
	private String sex="1";//性别：1男，0女
	private LayoutInflater mInflater;
	private SharedPreferences shared;//个人信息保存文件
	private RequestQueue mQueue;
	private int mYear,mMonth,mDay;
	/**
	 * Uses the same yyyy-MM-dd shape that onDateSet writes into tv_birth, so onCreateDialog can
	 * parse that text back.
	 */
	private SimpleDateFormat matter1;
	private ToastUtils tu;//数据请求窗
	private Toast mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		initviews();
	}

	@SuppressLint("InflateParams") private void initviews() {
		mInflater = LayoutInflater.from(this);
		ibtn_back=(ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ibtn_male=(ImageButton) findViewById(R.id.ibtn_male);
		ibtn_male.setOnClickListener(this);
		ibtn_female=(ImageButton) findViewById(R.id.ibtn_female);
		ibtn_female.setOnClickListener(this);
		btn_ok=(Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		ll_birth=(LinearLayout) findViewById(R.id.ll_birth);
		ll_birth.setOnClickListener(this);
		tv_birth=(TextView) findViewById(R.id.tv_birth);
		tv_weight=(TextView) findViewById(R.id.tv_weight);//体重显示中央值
		hsv2=(MyHorizontalScrollView) findViewById(R.id.hsv2);//体重滚动区滚动测量
		ll_weight=(LinearLayout) findViewById(R.id.ll_weight);
		tv_height=(TextView) findViewById(R.id.tv_height);//身高显示中央值
		hsv1=(MyHorizontalScrollView) findViewById(R.id.hsv1);//身高滚动区滚动测量
		ll_height=(LinearLayout) findViewById(R.id.ll_height);//身高滚动区
		//身高体重刻度生成
		for (int i = 0; i < height_num; i++) {
			View avaView= mInflater.inflate(R.layout.item_grid_ruler, null);
			TextView tv=(TextView) avaView.findViewById(R.id.tv_number);
			int tt=(i+1)*10;
			tv.setText(Integer.toString(tt));
			ll_height.addView(avaView);
		}
		for (int i = 0; i < weight_num; i++) {
			View avaView= mInflater.inflate(R.layout.item_grid_ruler, null);
			TextView tv=(TextView) avaView.findViewById(R.id.tv_number);
			int tt=i*10;
			tv.setText(Integer.toString(tt));
			ll_weight.addView(avaView);
		}
		//监听身高滚动位置
		hsv1.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(int scrollX) {
				// Converts the pixel under the centre of the view into a ruler value. For example,
				// a 2900px ruler, hb=540 and scrollX=1160 give (1700)*290/2900=170, and the text
				// shows 175.
				int rh=ll_height.getWidth();
				// Falls back to measuring here if a scroll arrives before either layout listener
				// has set hb.
				if(hb==0){
					int svh=hsv1.getWidth();
					hb=svh/2;
				}
				int hh=(hb+scrollX)*height_num*10/rh;
				tv_height.setText(Integer.toString(hh+5));
			}
		});
		//监听体重滚动位置
		hsv2.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScroll(int scrollX) {
				int rh=ll_weight.getWidth();
				if(wb==0){
					int svh=hsv2.getWidth();
					wb=svh/2;
				}
				// With a 2000px ruler, wb=540 and scrollX=160 this gives 700*200/2000=70, shown as
				// 65. The -5 offset is the mirror of the height ruler's +5.
				int hh=(wb+scrollX)*weight_num*10/rh;
				tv_weight.setText(Integer.toString(hh-5));
			}
		});
		//获取身高滚动区初始值
		ll_height.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Equals the scroll formula with scrollX=0, since sh*5*height_num is (sh/2)*290.
				// For example, sh=1080 and lh=2900 give 54, shown as 59.
				if(!getH){
					int sh=hsv1.getWidth();
					int lh = ll_height.getWidth();
					if(sh!=0&&lh!=0){
						int hh=height_num*sh*5/lh;//取经验近似值
						String str=Integer.toString(hh+5);
						tv_height.setText(str);
						hb=sh/2;
						getH=true;
					}
				}
			}
		});
		// The same computation is attached to the scroll view as well as the ruler, so whichever
		// finishes layout first with both widths non-zero sets the value. getH makes the second
		// one a no-op.
		hsv1.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(!getH){
					int sh=hsv1.getWidth();
					int lh = ll_height.getWidth();
					if(sh!=0&&lh!=0){
						int hh=height_num*sh*5/lh;//取经验近似值
						String str=Integer.toString(hh+5);
						tv_height.setText(str);
						hb=sh/2;
						getH=true;
					}
				}
			}
		});
		//获取体重滚动区初始值
		ll_weight.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Both widths must be non-zero, because layout passes can run before the views are
				// sized, and dividing by lh=0 would throw.
				if(!getW){
					int sh=hsv2.getWidth();
					int lh = ll_weight.getWidth();
					if(sh!=0&&lh!=0){
						int hh=weight_num*sh*5/lh;//取经验近似值
						String str=Integer.toString(hh-5);
						tv_weight.setText(str);
						wb=sh/2;
						getW=true;
					}
				}
			}
		});
		hsv2.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if(!getW){
					int sh=hsv2.getWidth();
					int lh = ll_weight.getWidth();
					if(sh!=0&&lh!=0){
						int hh=weight_num*sh*5/lh;//取经验近似值
						String str=Integer.toString(hh-5);
						tv_weight.setText(str);
						wb=sh/2;
						getW=true;
					}
				}
			}
		});
		mQueue = Volley.newRequestQueue(this);
		shared= getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
		//初始化日历时分
		Calendar dateAndTime = Calendar.getInstance(Locale.CHINA); 
		mYear= dateAndTime.get(Calendar.YEAR); 
		mMonth= dateAndTime.get(Calendar.MONTH); 
		mDay= dateAndTime.get(Calendar.DAY_OF_MONTH); 
		// matter1 is created here rather than at field declaration. It is used only by
		// onCreateDialog, which runs after onCreate.
		matter1 = new SimpleDateFormat(mode1);
	}

	private void toProfile() {
		// Prefers the in-memory login name and only falls back to the saved preference when it is
		// empty. If both are empty the method returns without a request or a toast.
		username=UserInfor.username;//获得单例登录用户名
		if(TextUtils.isEmpty(username)){
			username=shared.getString(USERNAME, "");//获得登录用户名
		}
		if(TextUtils.isEmpty(APP)||TextUtils.isEmpty(urls)||TextUtils.isEmpty(username)) return;//用户没登录
		String nick = "";
        // Only the nickname is URL-encoded. If encoding fails, nick stays empty and the request is
        // still sent.
        try {
                nick=URLEncoder.encode(UserInfor.nickname, "UTF-8");
        } catch (UnsupportedEncodingException e) {
                Log.e("nick", "==>"+e.getMessage());
        }
		String url=APP+urls+username+"&nickName="+nick
				+"&realName=&gender="+sex+"&birthday="+birth
				+"&height="+height+"&weight="+weight+"&stepLength=";
		tu = new ToastUtils(ProfileActivity.this, "正在保存");
		tu.showToastAlong();
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// A blank body, the literal "null" or an empty JSON object are all treated
						// as no data, not parsed.
						if (TextUtils.isEmpty(result)||result.equals("null")||result.equals("{}")) {
							// 返回为空
							showToast("返回值为空");
						} else {
							JSONObject json;
							try {
								json = new JSONObject(result);
								// getString throws if "state" is missing, which lands in the
								// JSONException branch. The same happens when a non-"1" state has
								// no "message".
								String rcode=json.getString("state");
								if(rcode.equals("1")){//成功
									showToast("保存成功");
									if(sex.equals("1")){//保存性别
										UserInfor.sex="1";//保存登录用户性别到单例
									}else if(sex.equals("0")){
										UserInfor.sex="0";//保存登录用户性别到单例
									}
									finish();
									overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
								}else if(!TextUtils.isEmpty(rcode)){
									showToast(json.getString("message"));
								}else{
									showToast("返回状态错误");
								}
							} catch (JSONException e) {
								Log.e("json", "==>"+e.getMessage());
								showToast("数据解析错误");
							}
						}
						// Runs after every success-listener path, including parse errors, so the
						// "saving" popup is always dismissed. The error listener dismisses it
						// separately.
						tu.cancel();
					}
				}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					Log.e("error", "==>"+e.toString());
					tu.cancel();
					showToast(getResources().getString(R.string.http_client_false));
				}
		});
		// The tag lets onDestroy's cancelAll(this) drop pending requests, so no callback touches
		// the views after the activity is gone.
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			// toProfile reads the height, weight and birth fields, not the TextViews, so they must
			// be refreshed here before it is called.
			height=tv_height.getText().toString();
			weight=tv_weight.getText().toString();
			birth=tv_birth.getText().toString();
			if(TextUtils.isEmpty(birth)){
				showToast("请选择出生日期");
			}else if(TextUtils.isEmpty(height)){
				showToast("请选择身高");
			}else if(TextUtils.isEmpty(weight)){
				showToast("请选择体重");
			}else{
				toProfile();
			}
			break;
		case R.id.ibtn_male:
			// Redraws the two toggle images only when the selection actually changes.
			if(!sex.equals("1")){
				sex="1";
				ibtn_male.setImageResource(R.drawable.select_on);
				ibtn_female.setImageResource(R.drawable.select_off);
			}
			break;
		case R.id.ibtn_female:
			if(!sex.equals("0")){
				sex="0";
				ibtn_male.setImageResource(R.drawable.select_off);
				ibtn_female.setImageResource(R.drawable.select_on);
			}
			break;
		case R.id.ll_birth:
			// Stores the current text so onCreateDialog can start the picker at the date already
			// chosen.
			birth=tv_birth.getText().toString();
			// Managed dialogs are created once per id, so onCreateDialog runs only on the first
			// showDialog(1). Later openings reuse the same picker.
			showDialog(1);
			break;
		default:
			break;
		}
	}
	private String birth="";
	private String height="";
	private String weight="";
	 private OnDateSetListener mDateSetListener = new OnDateSetListener() {
         @Override
         public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        	 String mm,dd;
        	 mYear=year;
        	 // monthOfYear is zero-based. It is shifted by one and zero-padded, so year 1990,
        	 // monthOfYear 2 and day 7 become "1990-03-07".
        	 if(monthOfYear<=8){
        		 mMonth=monthOfYear + 1;
        		 mm="0"+mMonth;
        	 }else{
        		 mMonth=monthOfYear + 1;
        		 mm=String.valueOf(mMonth);
        	 }
        	 if(dayOfMonth<=9){
        		 mDay=dayOfMonth ;
        		 dd="0"+mDay;
        	 }else{
        		 mDay=dayOfMonth ;
        		 dd=String.valueOf(mDay);
        	 }
        	 String str = new StringBuilder().append(mYear).append("-")
        	     	   .append(mm).append("-").append(dd).toString();
        	 tv_birth.setText(str);
         }
	 };

	 @Override
	 protected Dialog onCreateDialog(int id) {
		 DatePickerDialog dialog =null;
         if (id ==1){
        	 // If parsing fails, dateAndTime keeps the current date, so the picker opens on today
        	 // instead of the stored text.
        	 if(!TextUtils.isEmpty(birth)){
        		 //初始化日历时分
        		 Calendar dateAndTime = Calendar.getInstance(Locale.CHINA); 
        		 Date d1;
        		 try {
        			 d1 = matter1.parse(birth);
        			 dateAndTime.setTime(d1); 
        		 } catch (ParseException e) {
        			 Log.e("日期转化",e.toString());
        		 }
        		 mYear= dateAndTime.get(Calendar.YEAR); 
        		 mMonth= dateAndTime.get(Calendar.MONTH); 
        		 mDay= dateAndTime.get(Calendar.DAY_OF_MONTH); 
        	 }
        	 dialog = new DatePickerDialog(
        			 this,
        			 mDateSetListener,
        			 mYear, mMonth, mDay);
        	DatePicker datePicker=dialog.getDatePicker();
        	Date nd=new Date();
        	// Caps the picker at the current moment so a birth date in the future cannot be
        	// chosen.
        	datePicker.setMaxDate(nd.getTime());
         }
         // Returns null for any id other than 1.
         return dialog;
     }
	 @Override
		protected void onDestroy() {
			if(mQueue!=null){
				mQueue.cancelAll(this);
			}
			super.onDestroy();
		}
	 private void showToast(String msg) {
			// Reuses one Toast, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (mToast == null) {
				mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
				mToast.setGravity(Gravity.CENTER, 0, 0);	
			}else{
				mToast.setText(msg);
			}
			mToast.show();
		}
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			switch(keyCode){
			// Closes with the same right-slide animation as the back button and returns false, so
			// the default back handling is skipped.
			case KeyEvent.KEYCODE_BACK://按返回键
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				return false;
			}
			return super.onKeyDown(keyCode, event);//其它事件不处理
		}    
}
