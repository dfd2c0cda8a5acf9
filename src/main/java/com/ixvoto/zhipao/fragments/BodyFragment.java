/*
 * Fetches one user's body-composition record over HTTP with Volley and shows it as labelled values
 * in a scrolling page, or one of three fallback layouts. onCreateView binds every label, creates
 * the request queue and preferences, shows the retry layout, and then calls getdata. getdata works
 * out the username, queues a GET tagged with this fragment, and its listener parses the JSON
 * reply. The listener fills the labels and picks the final layout through successShow, emptyShow,
 * failShow or failClient. onDestroyView cancels whatever is still queued under that tag, and
 * isShow, set from the visibility hint, decides whether the loading indicator from ToastUtils is
 * shown.
 */
package com.ixvoto.zhipao.fragments;

import android.app.ActionBar;
import android.content.Context;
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
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.yeyclude.views.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one TextView per displayed measurement; all are bound in onCreateView and written only
 * from the response listener in getdata, so onCreateView must run before any request is made.
 */
public class BodyFragment extends Fragment {

	/**
	 * Base address; getdata returns without sending anything when this is empty.
	 */
	private final String APP = URLDATA.APP;
	/**
	 * Relative endpoint whose query ends in "username=", so the full request is APP + urls +
	 * username with the name appended as-is.
	 */
	private final String urls = "qjapi/direct/qry26003.action?username=";
	/**
	 * Preference file and key read as the fallback source of the username when UserInfor.username
	 * is empty.
	 */
	private final String SP_NAME = "zhipao";
	private final String USERNAME = "username";
	private String username = "";
	/**
	 * Assigned in onCreateView before the first getdata call; getdata dereferences it whenever
	 * UserInfor.username is empty.
	 */
	private SharedPreferences shared;

    private TextView tv_none;//请求数据为空
    private LinearLayout ll_none;//访问网络失败的操作
    private Button btn_none;
    private ScrollView sv;//整个页面的主要内容显示
    
    private TextView tv_water;
    private TextView tv_protein;
    private TextView tv_bone;
    private TextView tv_ffm;
    private TextView tv_gross;
    private TextView tv_fat;
    private TextView tv_body_fat;
    private TextView tv_bmi;
    private TextView tv_total_fat;
    private TextView tv_up_imbalance;
    private TextView tv_lower_imbalance;
    private TextView tv_basic;
    private TextView tv_daily;
    private TextView tv_fat_leftup;
    private TextView tv_muscle_leftup;
    private TextView tv_scale_leftup;
    private TextView tv_fat_rightup;
    private TextView tv_muscle_rightup;
    private TextView tv_scale_rightup;
    private TextView tv_fat_leftdown;
    private TextView tv_muscle_leftdown;
    private TextView tv_scale_leftdown;
    private TextView tv_fat_rightdown;
    private TextView tv_muscle_rightdown;
    private TextView tv_scale_rightdown;
    private TextView tv_fat_body;
    private TextView tv_muscle_body;
    private TextView tv_scale_body;
    private TextView tv_type;//体型
    private TextView tv_standard_weight;//标准体重
    private TextView tv_standard_muscles;//标准骨骼肌
    private TextView tv_standard_fat;//标准脂肪
    private TextView tv_age;
    private TextView tv_weight;
    private TextView tv_muscle_mass;
    private TextView tv_fat_weight;
    private TextView tv_target_weight;
    private TextView tv_weight_control;
    private TextView tv_fat_control;
    private TextView tv_muscle_control;
	
	/**
	 * Created once per view in onCreateView and stopped in onDestroyView, so a recreated view gets
	 * a fresh queue.
	 */
	private RequestQueue mQueue;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of one still on screen
     * instead of stacking.
     */
    private Toast mToast;
    
    /**
     * Replaced on every getdata call; both response callbacks cancel whichever instance is current
     * when they run.
     */
    private ToastUtils tu;
    /**
     * Mirrors the last setUserVisibleHint value; false until the hint first arrives.
     */
    private boolean isShow  = false;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_body, container, false);
		// Hides the host activity's action bar each time this fragment's view is created.
		ActionBar actionBar=getActivity().getActionBar();
		actionBar.hide();
		
		tv_none = (TextView) mainView.findViewById(R.id.tv_none);
		ll_none = (LinearLayout) mainView.findViewById(R.id.ll_none);
		btn_none = (Button) mainView.findViewById(R.id.btn_none);
		// Retry resets to the retry layout first, then re-requests; the layout changes again only
		// when a response or error arrives.
		btn_none.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				failShow();
				getdata();
			}
		});
		sv = (ScrollView) mainView.findViewById(R.id.sv);
		
		tv_water = (TextView) mainView.findViewById(R.id.tv_water);
		tv_protein = (TextView) mainView.findViewById(R.id.tv_protein);
		tv_bone = (TextView) mainView.findViewById(R.id.tv_bone);
		tv_ffm = (TextView) mainView.findViewById(R.id.tv_ffm);
		tv_gross = (TextView) mainView.findViewById(R.id.tv_gross);
		tv_fat = (TextView) mainView.findViewById(R.id.tv_fat);
		tv_body_fat = (TextView) mainView.findViewById(R.id.tv_body_fat);
		tv_bmi = (TextView) mainView.findViewById(R.id.tv_bmi);
		tv_total_fat = (TextView) mainView.findViewById(R.id.tv_total_fat);
		tv_up_imbalance = (TextView) mainView.findViewById(R.id.tv_up_imbalance);
		tv_lower_imbalance = (TextView) mainView.findViewById(R.id.tv_lower_imbalance);
		tv_basic = (TextView) mainView.findViewById(R.id.tv_basic);
		tv_daily = (TextView) mainView.findViewById(R.id.tv_daily);
		tv_fat_leftup = (TextView) mainView.findViewById(R.id.tv_fat_leftup);
		tv_muscle_leftup = (TextView) mainView.findViewById(R.id.tv_muscle_leftup);
		tv_scale_leftup = (TextView) mainView.findViewById(R.id.tv_scale_leftup);
		tv_fat_rightup = (TextView) mainView.findViewById(R.id.tv_fat_rightup);
		tv_muscle_rightup = (TextView) mainView.findViewById(R.id.tv_muscle_rightup);
		tv_scale_rightup = (TextView) mainView.findViewById(R.id.tv_scale_rightup);
		tv_fat_leftdown = (TextView) mainView.findViewById(R.id.tv_fat_leftdown);
		tv_muscle_leftdown = (TextView) mainView.findViewById(R.id.tv_muscle_leftdown);
		tv_scale_leftdown = (TextView) mainView.findViewById(R.id.tv_scale_leftdown);
		tv_fat_rightdown = (TextView) mainView.findViewById(R.id.tv_fat_rightdown);
		tv_muscle_rightdown = (TextView) mainView.findViewById(R.id.tv_muscle_rightdown);
		tv_scale_rightdown = (TextView) mainView.findViewById(R.id.tv_scale_rightdown);
		tv_fat_body = (TextView) mainView.findViewById(R.id.tv_fat_body);
		tv_muscle_body = (TextView) mainView.findViewById(R.id.tv_muscle_body);
		tv_scale_body = (TextView) mainView.findViewById(R.id.tv_scale_body);
		tv_type = (TextView) mainView.findViewById(R.id.tv_type);
		tv_standard_weight = (TextView) mainView.findViewById(R.id.tv_standard_weight);
		tv_standard_muscles = (TextView) mainView.findViewById(R.id.tv_standard_muscles);
		tv_standard_fat = (TextView) mainView.findViewById(R.id.tv_standard_fat);
		tv_age = (TextView) mainView.findViewById(R.id.tv_age);
		tv_weight = (TextView) mainView.findViewById(R.id.tv_weight);
		tv_muscle_mass = (TextView) mainView.findViewById(R.id.tv_muscle_mass);
		tv_fat_weight = (TextView) mainView.findViewById(R.id.tv_fat_weight);
		tv_target_weight = (TextView) mainView.findViewById(R.id.tv_target_weight);
		tv_weight_control = (TextView) mainView.findViewById(R.id.tv_weight_control);
		tv_fat_control = (TextView) mainView.findViewById(R.id.tv_fat_control);
		tv_muscle_control = (TextView) mainView.findViewById(R.id.tv_muscle_control);
        // Queue bound to the activity context; requests added here are tagged with this fragment
        // so they can be cancelled together.
        mQueue = Volley.newRequestQueue(getActivity());
        
        shared = getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		
		// The scroll view stays hidden from here until a reply with status "1" calls successShow.
		failShow();
		getdata();
		
		return mainView;
	}
	
	private void getdata(){
		// Both parts of the URL must be non-empty; otherwise nothing is requested and the layout
		// stays as the caller left it.
		if(TextUtils.isEmpty(APP)||TextUtils.isEmpty(urls)) return;
		// The in-memory name takes precedence; the stored preference is only read when it is
		// empty.
		username = UserInfor.username;
		if(TextUtils.isEmpty(username))
			username = shared.getString(USERNAME, "");
		// With no username at all, the retry layout is shown and no request or loading indicator
		// is started.
		if(TextUtils.isEmpty(username)){
			failShow();
			return;
		}
		String url = APP + urls +username;
		// Created even when not shown, so the unconditional tu.cancel() calls in both callbacks
		// always have an instance.
		tu= new ToastUtils(getActivity());
		if(isShow)
			tu.showToastAlong();
		// The three-argument StringRequest issues a GET; Volley delivers both callbacks on the
		// main thread, which is why they can touch views directly.
		StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String result) {
				// Rejects an empty body and the literal bodies "null" and "{}" before parsing; all
				// three end in the retry layout with a toast.
				if(!TextUtils.isEmpty(result)&&!result.equals("null")&&!result.equals("{}")){
					try {
						JSONObject json = new JSONObject(result);
						
						// A missing "status" key throws JSONException and lands in the catch
						// below.
						String rcode = json.getString("status");
						// Status "1" means data, "2" means no record, and anything else is an
						// error whose "message" is shown.
						if(rcode.equals("1")){
							JSONArray array = json.getJSONArray("data");
							// An empty array still reaches successShow, so the page appears with
							// the labels' layout defaults.
							if(array.length()>0){
								// Only the first record in the array is displayed.
								JSONObject js = array.getJSONObject(0);
								String water = js.getString("water");//水分
								// org.json's getString turns a JSON null into the text "null",
								// hence that check; a missing key throws instead, which stops the
								// remaining fields and leaves the ones already set. Example:
								// "52.3" is shown as "52.3kg".
								if(!water.equals("null")&&!TextUtils.isEmpty(water)){
									tv_water.setText(water+"kg");
								}
								String protein = js.getString("protein");//蛋白
								if(!protein.equals("null")&&!TextUtils.isEmpty(protein)){
									tv_protein.setText(protein+"kg");
								}
								String mineral = js.getString("mineral");//骨
								if(!mineral.equals("null")&&!TextUtils.isEmpty(mineral)){
									tv_bone.setText(mineral+"kg");
								}
								String ffm = js.getString("fatting_weight");//FFM
								if(!ffm.equals("null")&&!TextUtils.isEmpty(ffm)){
									tv_ffm.setText(ffm+"kg");
								}
								String tw = js.getString("weight");//体重
								if(!tw.equals("null")&&!TextUtils.isEmpty(tw)){
									tv_gross.setText(tw+"kg");
								}
								String fat = js.getString("fat");//脂肪
								if(!fat.equals("null")&&!TextUtils.isEmpty(fat)){
									tv_fat.setText(fat+"kg");
								}
								String fr = js.getString("fat_ratio");//体脂肪
								if(!fr.equals("null")&&!TextUtils.isEmpty(fr)){
									tv_body_fat.setText(fr+"%");
								}
								String bmi = js.getString("bmi");//BMI
								if(!bmi.equals("null")&&!TextUtils.isEmpty(bmi)){
									tv_bmi.setText(bmi);
								}
								String tf = js.getString("paraTrunkFatRate");//腰脂率
								if(!tf.equals("null")&&!TextUtils.isEmpty(tf)){
									tv_total_fat.setText(tf+"%");
								}
								String upim = js.getString("up_imbalantia");//上肢
								if(!upim.equals("null")&&!TextUtils.isEmpty(upim)){
									tv_up_imbalance.setText(upim+"%");
								}
								String dwonim = js.getString("down_imbalantia");//下肢
								if(!dwonim.equals("null")&&!TextUtils.isEmpty(dwonim)){
									tv_lower_imbalance.setText(dwonim+"%");
								}
								String basic = js.getString("energy_metabolic_rate");//能量
								if(!basic.equals("null")&&!TextUtils.isEmpty(basic)){
									tv_basic.setText(basic+"kal");
								}
								// Unlike the other fields, a missing-value placeholder here is
								// replaced with "0" so the range always shows both ends.
								String daily1 = js.getString("energy_expend_1");//每日消耗
								if(daily1.equals("null")||TextUtils.isEmpty(daily1))
									daily1="0";
								String daily2 = js.getString("energy_expend_2");//每日消耗
								if(daily2.equals("null")||TextUtils.isEmpty(daily2))
									daily2="0";
								// Example: energy_expend_1 "1800" and energy_expend_2 null give
								// "1800kal～0kal".
								tv_daily.setText(daily1+"kal～"+daily2+"kal");
								
								String flu = js.getString("left_up_fat");
								if(!flu.equals("null")&&!TextUtils.isEmpty(flu)){
									tv_fat_leftup.setText(flu+"kg");
								}
								String mlu = js.getString("left_up_muscle");//left up muscle
								if(!mlu.equals("null")&&!TextUtils.isEmpty(mlu)){
									tv_muscle_leftup.setText(mlu+"kg");
								}
								String slu = js.getString("left_up_fat_ratio");//上左部分脂肪比率
								if(!slu.equals("null")&&!TextUtils.isEmpty(slu)){
									tv_scale_leftup.setText(slu+"%");
								}
								
								String fru = js.getString("right_up_fat");
								if(!fru.equals("null")&&!TextUtils.isEmpty(fru)){
									tv_fat_rightup.setText(fru+"kg");
								}
								String mru = js.getString("right_up_muscle");//right up muscle
								if(!mru.equals("null")&&!TextUtils.isEmpty(mru)){
									tv_muscle_rightup.setText(mru+"kg");
								}
								String sru = js.getString("right_up_fat_ratio");//上右部分脂肪比率
								if(!sru.equals("null")&&!TextUtils.isEmpty(sru)){
									tv_scale_rightup.setText(sru+"%");
								}
								
								String fld = js.getString("left_down_fat");
								if(!fld.equals("null")&&!TextUtils.isEmpty(fld)){
									tv_fat_leftdown.setText(fld+"kg");
								}
								String mld = js.getString("left_down_muscle");//left down muscle
								if(!mld.equals("null")&&!TextUtils.isEmpty(mld)){
									tv_muscle_leftdown.setText(mld+"kg");
								}
								String sld = js.getString("left_down_fat_ratio");//下左部分脂肪比率
								if(!sld.equals("null")&&!TextUtils.isEmpty(sld)){
									tv_scale_leftdown.setText(sld+"%");
								}
								
								String frd = js.getString("right_down_fat");
								if(!frd.equals("null")&&!TextUtils.isEmpty(frd)){
									tv_fat_rightdown.setText(frd+"kg");
								}
								String mrd = js.getString("right_down_muscle");//right down muscle
								if(!mrd.equals("null")&&!TextUtils.isEmpty(mrd)){
									tv_muscle_rightdown.setText(mrd+"kg");
								}
								String srd = js.getString("right_down_fat_ratio");//下右部分脂肪比率
								if(!srd.equals("null")&&!TextUtils.isEmpty(srd)){
									tv_scale_rightdown.setText(srd+"%");
								}
								
								String fb = js.getString("body_fat");
								if(!fb.equals("null")&&!TextUtils.isEmpty(fb)){
									tv_fat_body.setText(fb+"kg");
								}
								String mb = js.getString("body_muscle");//body muscle
								if(!mb.equals("null")&&!TextUtils.isEmpty(mb)){
									tv_muscle_body.setText(mb+"kg");
								}
								String sb = js.getString("body_fat_ratio");//躯干部分脂肪比率
								if(!sb.equals("null")&&!TextUtils.isEmpty(sb)){
									tv_scale_body.setText(sb+"%");
								}
								
								String type = js.getString("body_type");
								if(!type.equals("null")&&!TextUtils.isEmpty(type)){
									tv_type.setText(type);
								}
								String sw = js.getString("standard_weight");
								if(!sw.equals("null")&&!TextUtils.isEmpty(sw)){
									tv_standard_weight.setText(sw+"kg");
								}
								String sm = js.getString("standard_muscle");
								if(!sm.equals("null")&&!TextUtils.isEmpty(sm)){
									tv_standard_muscles.setText(sm+"kg");
								}
								String sf = js.getString("standard_fat");
								if(!sf.equals("null")&&!TextUtils.isEmpty(sf)){
									tv_standard_fat.setText(sf+"kg");
								}
								
								String ba = js.getString("body_age");
								if(!ba.equals("null")&&!TextUtils.isEmpty(ba)){
									tv_age.setText(ba);
								}
								String bw = js.getString("now_weight_ratio");
								if(!bw.equals("null")&&!TextUtils.isEmpty(bw)){
									tv_weight.setText(bw+"%");
								}
								String bmm = js.getString("now_muscle_ratio");
								if(!bmm.equals("null")&&!TextUtils.isEmpty(bmm)){
									tv_muscle_mass.setText(bmm+"%");
								}
								String bfw = js.getString("now_fat_ratio");
								if(!bfw.equals("null")&&!TextUtils.isEmpty(bfw)){
									tv_fat_weight.setText(bfw+"%");
								}
								
								String mtw = js.getString("target_weight");
								if(!mtw.equals("null")&&!TextUtils.isEmpty(mtw)){
									tv_target_weight.setText(mtw+"kg");
								}
								String mwc = js.getString("weight_control");
								if(!mwc.equals("null")&&!TextUtils.isEmpty(mwc)){
									tv_weight_control.setText(mwc+"kg");
								}
								String mfc = js.getString("fat_control");
								if(!mfc.equals("null")&&!TextUtils.isEmpty(mfc)){
									tv_fat_control.setText(mfc+"kg");
								}
								String mmc = js.getString("muscal_control");
								if(!mmc.equals("null")&&!TextUtils.isEmpty(mmc)){
									tv_muscle_control.setText(mmc+"kg");
								}
								
								
							}
							// Reached after any status "1" reply that parsed fully, whether or not
							// the array held a record.
							successShow();
						}
						else if(rcode.equals("2")){
							emptyShow();
						}
						else {
							// A non-empty unknown status shows the server's "message"; if that key
							// is missing, getString throws and the parse-error toast is shown
							// instead.
							if(!TextUtils.isEmpty(rcode))
							{
								failShow();
								showToast(json.getString("message"));
							}
							else {
								failShow();
								showToast("返回状态错误");
							}
						}
					} catch (JSONException e) {
						Log.e("json", "==>"+e.getMessage());
						failShow();
						showToast("数据解析错误");
					}
				}
				else{
					failShow();
					showToast("返回值为空");
				}
				// Runs after every branch of the success listener, closing the loading indicator
				// whether parsing succeeded or not.
				tu.cancel();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network or HTTP failures use failClient, which hides tv_none with GONE rather
				// than INVISIBLE as failShow does.
				Log.e("error", "==>"+error.toString());
				tu.cancel();
				failClient();
			}
		});
		// The fragment itself is the tag, so cancelAll(this) in onDestroyView drops only this
		// fragment's requests.
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}
	/**
	 * 请求成功，显示主界面，隐藏其他
	 */
	private void successShow(){
		tv_none.setVisibility(View.GONE);
		ll_none.setVisibility(View.GONE);
		sv.setVisibility(View.VISIBLE);
	}
	/**
	 * 请求记录为空，显示为空提示
	 */
	private void emptyShow(){
		tv_none.setVisibility(View.VISIBLE);
		ll_none.setVisibility(View.GONE);
		sv.setVisibility(View.GONE);
	}
	/**
	 * 初始化页面
	 */
	private void failShow(){
		// INVISIBLE keeps tv_none's layout space while hidden; otherwise this state matches
		// failClient.
		tv_none.setVisibility(View.INVISIBLE);
		ll_none.setVisibility(View.VISIBLE);
		sv.setVisibility(View.GONE);
	}
	/**
	 * 网络或者访问服务器失败
	 */
	private void failClient(){
		tv_none.setVisibility(View.GONE);
		ll_none.setVisibility(View.VISIBLE);
		sv.setVisibility(View.GONE);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		isShow = isVisibleToUser;
	}
	@Override
	public void onDestroyView() {
		// The null check covers a fragment whose view was never created; cancelling before stop
		// keeps pending callbacks from touching the views being torn down.
		if (mQueue != null) {
            mQueue.cancelAll(this);
            mQueue.stop();
        }
		super.onDestroyView();
	}
	/**
	 * Creates the Toast on first use, centred on screen; later calls only swap its text and show
	 * it again.
	 */
	private void showToast(String msg){
        if (mToast == null) {		    
            mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
        } else {
            mToast.setText(msg);
        }
        mToast.show();
	}
}
