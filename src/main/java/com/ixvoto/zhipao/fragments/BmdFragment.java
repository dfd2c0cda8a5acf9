/*
 * Fetches one user's bone density report over HTTP with Volley and shows it on screen, also
 * filling the header text views that ProfileFragment exposes as static fields. onCreateView binds
 * the views, sizes the chart image from the screen width and starts getdata. getdata resolves the
 * username, sends the request and, on a status of "1", copies each JSON field into a text view. It
 * then places a dot on the age/T-value chart and a point on a three-label T-value scale.
 * successShow, emptyShow, failShow and failClient switch between the report, the "no data" text
 * and the retry block.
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
import android.widget.FrameLayout;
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
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.yeyclude.tools.DensityUtil;
import com.yeyclude.views.ToastUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BmdFragment extends Fragment {
    private TextView tv_none;// 返回数据为空
    private LinearLayout ll_none;// 网络连接失败
    /**
     * Retry button for the failure block: it resets to the failure layout and then calls getdata
     * again.
     */
    private Button btn_none;
    private TextView tv_bmd;// 骨密度值
    private TextView tv_bua; // 超声波幅
    private TextView tv_sos; // 超声波速
    private TextView tv_t; // T值
    private TextView tv_z; // Z值
    private TextView tv_life; // 生活建议
    private TextView tv_date; // 检测日期
    private TextView tv_result; // T值检测结果
    private TextView tv_hint1; // T值检测结果提示语
    private TextView tv_hint2;
    private ScrollView sv;
    private ImageView iv_tvalue; // T值结果图
    private View view_black; //实际结果标记点
    private TextView tv1; // T值刻度上端标签
    private TextView tv2;  //T值刻度中间标签
    private TextView tv3;  //T值刻度下端标签
    private View view_point; //T值刻度位置点
    private TextView tv_point; //T值刻度位置点文案

    private RequestQueue mQueue;
    private ToastUtils tu;
    private Toast mToast;


    /**
     * APP and urls are joined with the username into the request URL; getdata returns without
     * sending anything if either is empty.
     */
    private final String APP = URLDATA.APP;
    private final String urls = "qjapi/direct/qry26001.action?username=";

    private SharedPreferences shared;
    private final String SP_NAME = "zhipao";
    private final String USERNAME = "username";
    private String username = "";

    /**
     * Hold the T and Z strings from the last response, with the literal "null" already turned into
     * ""; an empty value_t skips all T-value drawing.
     */
    private String value_t = "";
    private String value_z = "";

    /**
     * Set once in onCreateView and used as the pixel base for the chart dot's coordinates; they
     * stay 0 until then.
     */
    private int imageW = 0;
    private int imageH = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_bmd, container,
                false);
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.hide();

        tv_none = (TextView) mainView.findViewById(R.id.tv_none);
        ll_none = (LinearLayout) mainView.findViewById(R.id.ll_none);
        btn_none = (Button) mainView.findViewById(R.id.btn_none);
        // The retry shows the failure layout first, so it stays up while the new request runs and
        // after a failed one.
        btn_none.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failShow();
                getdata();
            }
        });

        sv = (ScrollView) mainView.findViewById(R.id.sv);
        //T值结果图
        iv_tvalue = (ImageView) mainView.findViewById(R.id.iv_tvalue);
        //根据宽度设置高度
        imageW = (getResources().getDisplayMetrics().widthPixels - (DensityUtil.dip2px(getActivity(), 40))) / 2;
        // Keeps the 497:426 width-to-height proportion with integer division, e.g. 480 * 426 / 497
        // = 411px.
        imageH = (imageW * 426) / 497;
        ViewGroup.LayoutParams layoutParams1 = iv_tvalue.getLayoutParams();
        layoutParams1.width = imageW;
        layoutParams1.height = imageH;
        iv_tvalue.setLayoutParams(layoutParams1);
        //实际结果标记点
        view_black = mainView.findViewById(R.id.view_black);
        // The chart dot stays hidden until a response carries both a T value and an age above 19.
        view_black.setVisibility(View.GONE);


        tv_result = (TextView) mainView.findViewById(R.id.tv_result);
        tv_hint1 = (TextView) mainView.findViewById(R.id.tv_hint1);
        tv_hint2 = (TextView) mainView.findViewById(R.id.tv_hint2);
        tv_bmd = (TextView) mainView.findViewById(R.id.tv_bmd);
        tv_bua = (TextView) mainView.findViewById(R.id.tv_bua);
        tv_sos = (TextView) mainView.findViewById(R.id.tv_sos);
        tv_t = (TextView) mainView.findViewById(R.id.tv_t);
        tv_z = (TextView) mainView.findViewById(R.id.tv_z);
        tv_life = (TextView) mainView.findViewById(R.id.tv_life);

        tv1= (TextView) mainView.findViewById(R.id.tv1);
        tv2= (TextView) mainView.findViewById(R.id.tv2);
        tv3= (TextView) mainView.findViewById(R.id.tv3);

        //T值结果提示
        view_point = mainView.findViewById(R.id.view_point);
        // The scale point and its label stay hidden until a T value falls in one of the three
        // drawn ranges, -4 to 2.
        view_point.setVisibility(View.GONE);
        tv_point = (TextView) mainView.findViewById(R.id.tv_point);
        tv_point.setVisibility(View.GONE);

        tv_date = (TextView) mainView.findViewById(R.id.tv_date);

        // A new queue is made per view and stopped in onDestroyView, so each created view owns its
        // own queue.
        mQueue = Volley.newRequestQueue(getActivity());

        shared = getActivity().getSharedPreferences(SP_NAME,
                Context.MODE_PRIVATE);

        // Puts the failure layout up before the first request, so the report only appears once
        // successShow runs.
        failShow();

        getdata();
        return mainView;
    }

    /**
     * Resolves the username, sends one GET and routes the response into the views. Every exit ends
     * in one of the four show methods or leaves the current layout as it is.
     */
    private void getdata() {
        if (TextUtils.isEmpty(APP) || TextUtils.isEmpty(urls)) {
            return;
        }
        username = UserInfor.username;

        if (TextUtils.isEmpty(username)) {
            // UserInfor.username is used first; the stored preference is only read when that is
            // empty.
            username = shared.getString(USERNAME, "");
        }

        // With no username from either source, no request is sent and the failure layout stays.
        if (TextUtils.isEmpty(username)) {
            failShow();
            return;
        }

        // The username is appended as the last query value.
        String url = APP + urls + username;
        // A new ToastUtils is made on every call. Every exit of both listeners below reaches
        // tu.cancel().
        tu = new ToastUtils(getActivity());
        tu.showToastAlong();
        StringRequest stringRequest = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        // An empty body and the literal bodies "null" and "{}" are all treated as
                        // empty results before any JSON parsing.
                        if (TextUtils.isEmpty(result) || result.equals("null") || result.equals("{}")) {
                            failShow();
                            showToast("返回值为空");
                            tu.cancel();
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            // getString throws JSONException when "status" is missing, which lands
                            // in the catch block below.
                            String rcode = json.getString("status"); //状态码
                            if (rcode.equals("1")) {
                                //状态码正常
                                JSONArray array = json.getJSONArray("data");
                                // Only the first element of "data" is read. An empty array skips
                                // all filling but still reaches successShow.
                                if (array.length() > 0) {
                                    JSONObject js = array.getJSONObject(0);
                                    //fragment_profile中使用
                                    String age = js.getString("age");
                                    // org.json's getString returns the text "null" for a JSON
                                    // null, so each field is compared with "null" and replaced by
                                    // "". A missing key throws instead.
                                    if (age.equals("null")) {
                                        age = "";
                                    }

                                    String sex = js.getString("gender");
                                    if (sex.equals("null")) {
                                        sex = "";
                                    }

                                    String pnum = js.getString("peopleNum");
                                    if (pnum.equals("null")) {
                                        pnum = "";
                                    }
                                    // Writes straight into ProfileFragment's static text views, so
                                    // those fields must already refer to views when a response
                                    // arrives.
                                    ProfileFragment.tv_birth.setText("（" + pnum + "）");

                                    String name = js.getString("name");
                                    if (name.equals("null")) {
                                        name = "";
                                    }
                                    ProfileFragment.tv_name.setText(name);

                                    // Joins age and gender for the header, e.g. age "30" and
                                    // gender "男" give "30岁，男". Only a gender gives just the
                                    // gender, and neither gives "".
                                    String as = "";
                                    if (!TextUtils.isEmpty(age)) {
                                        as = age + "岁";
                                    }
                                    if (!TextUtils.isEmpty(sex)) {
                                        if (!TextUtils.isEmpty(as)) {
                                            as = as + "，" + sex;
                                        } else {
                                            as = sex;
                                        }
                                    }
                                    ProfileFragment.tv_sex.setText(as);

                                    String date = js.getString("report_date"); //日期
                                    // The date is only written when present; otherwise both date
                                    // views keep their earlier text.
                                    if (!TextUtils.isEmpty(date) && !date.equals("null")) {
                                        ProfileFragment.tv_time.setText(date + "检测");
                                        //本界面
                                        tv_date.setText(date);

                                    }

                                    String bmd = js.getString("sti"); //骨密度
                                    if (bmd.equals("null")) {
                                        bmd = "";
                                    }
                                    tv_bmd.setText(bmd);

                                    String bua = js.getString("bua"); //超声波幅
                                    if (bua.equals("null")) {
                                        bua = "";
                                    }
                                    tv_bua.setText(bua);

                                    String sos = js.getString("sos"); //超声波速
                                    if (sos.equals("null")) {
                                        sos = "";
                                    }
                                    tv_sos.setText(sos);

                                    value_t = js.getString("t"); //T值
                                    if (value_t.equals("null")) {
                                        value_t = "";
                                    }
                                    tv_t.setText(value_t);
                                    // The same T text is used as the label beside the point on the
                                    // scale.
                                    tv_point.setText(value_t);

                                    value_z = js.getString("z"); //Z值
                                    if (value_z.equals("null")) {
                                        value_z = "";
                                    }
                                    tv_z.setText(value_z);

                                    String suggest = js.getString("suggest"); //生活建议
                                    if (suggest.equals("null")) {
                                        suggest = "";
                                    }
                                    tv_life.setText(suggest);

                                    //显示骨密度报告
                                    if (!TextUtils.isEmpty(value_t)) {
                                        // value_t is non-empty here, and its text is parsed as a
                                        // double.
                                        double t = Double.parseDouble(value_t);//T值
                                        if (!TextUtils.isEmpty(age)) {
                                            double ag = Double.parseDouble(age);
                                            // The chart dot is only placed for an age above 19.
                                            // With no usable age, its visibility is left as it
                                            // was.
                                            if (ag > 19) {
                                                // Maps age linearly so that 20 gives 0 and 100 gives
                                                // 1, e.g. age 60 gives (60 - 20) / 80 = 0.5.
                                                double wb = (ag - 20) / 80;

                                                // Maps T so that 2.00 gives 0 and -4.00 gives 1,
                                                // e.g. T = -1 gives (-1 - 2) / -6 = 0.5.
                                                double hb = (t - 2.00) / -6.00;

                                                // Scales a position on the 497-wide image grid to
                                                // the real width, e.g. wb 0.5 gives imageW * 263 /
                                                // 497.
                                                int ww = (int) (imageW * (103 + 320 * wb) / 497);

                                                // Same on the 426-high grid, e.g. hb 0.5 gives
                                                // imageH * 206.5 / 426, truncated to an int.
                                                int hh = (int) (imageH * (81 + 251 * hb) / 426);

                                                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view_black.getLayoutParams();
                                                layoutParams.height = DensityUtil.dip2px(getActivity(), 6);
                                                layoutParams.width = DensityUtil.dip2px(getActivity(), 6);
                                                // Subtracting 3dp, half the 6dp dot size, centres
                                                // the dot on (ww, hh) rather than putting its corner
                                                // there.
                                                layoutParams.setMargins(ww - DensityUtil.dip2px(getActivity(), 3), hh - DensityUtil.dip2px(getActivity(), 3), 0, 0);
                                                view_black.setLayoutParams(layoutParams);
                                                view_black.setVisibility(View.VISIBLE);
                                            }
                                        }

                                        //T值评估
                                        if (t <= -2.5) {
                                            tv_result.setText("骨质疏松");
                                            tv_hint2.setVisibility(View.GONE);
                                            tv_hint1.setVisibility(View.VISIBLE);
                                        } else if (t < -1) {
                                            tv_result.setText("骨质少孔");
                                            tv_hint2.setVisibility(View.GONE);
                                            tv_hint1.setVisibility(View.VISIBLE);
                                        } else {
                                            tv_result.setText("骨质正常");
                                            tv_hint2.setVisibility(View.VISIBLE);
                                            tv_hint1.setVisibility(View.GONE);
                                        }

                                        // Picks which 2-unit window the three labels show and
                                        // places the point inside an 80dp tall bar. Here T = 2
                                        // sits at the top and T = 1 gives scale 0.5, i.e. 40dp
                                        // down.
                                        if (t > 0 && t <= 2) {
                                            tv1.setText("2.00");
                                            tv2.setText("1.00");
                                            tv3.setText("0.00");
                                            double scale = (1.00 - (t / 2.00)); //计算本身在柱状图的位置
                                            //左右
                                            int w = DensityUtil.dip2px(getActivity(), 130);
                                            //上下
                                            int hh = (int) (DensityUtil.dip2px(getActivity(), 80) * scale);

                                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view_point.getLayoutParams();
                                            layoutParams.height = DensityUtil.dip2px(getActivity(), 4);
                                            layoutParams.width = DensityUtil.dip2px(getActivity(), 4);

                                            // The top margin puts the point at the T position; the
                                            // left margin is a fixed 130dp.
                                            layoutParams.setMargins(w, hh, 0, 0);
                                            view_point.setLayoutParams(layoutParams);
                                            view_point.setVisibility(View.VISIBLE);


                                            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) tv_point.getLayoutParams();
                                            int w2 = DensityUtil.dip2px(getActivity(), 135);
                                            // The text starts 5dp right of the point and 5sp above
                                            // it, so it lines up with the point.
                                            int hh2 = hh - DensityUtil.sp2px(getActivity(), 5);
                                            layoutParams2.setMargins(w2, hh2, 0, 0);
                                            tv_point.setLayoutParams(layoutParams2);
                                            tv_point.setVisibility(View.VISIBLE);


                                        } else if (t > -2 && t <= 0) {
                                            tv1.setText("0.00");
                                            tv2.setText("-1.00");
                                            tv3.setText("-2.00");

                                            // Grows from 0 at T = 0 to 1 at T = -2, i.e. 80dp
                                            // down.
                                            double scale = t / -2.00;

                                            int w = DensityUtil.dip2px(getActivity(), 130);

                                            int hh = (int) (DensityUtil.dip2px(getActivity(), 80) * scale);

                                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view_point.getLayoutParams();
                                            layoutParams.height = DensityUtil.dip2px(getActivity(), 4);
                                            layoutParams.width = DensityUtil.dip2px(getActivity(), 4);


                                            layoutParams.setMargins(w, hh, 0, 0);
                                            view_point.setLayoutParams(layoutParams);
                                            view_point.setVisibility(View.VISIBLE);


                                            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) tv_point.getLayoutParams();
                                            int w2 = DensityUtil.dip2px(getActivity(), 135);
                                            int hh2 = hh - DensityUtil.sp2px(getActivity(), 5);
                                            layoutParams2.setMargins(w2, hh2, 0, 0);
                                            tv_point.setLayoutParams(layoutParams2);
                                            tv_point.setVisibility(View.VISIBLE);

                                        } else if (t >= -4 && t <= -2) {
                                            tv1.setText("-2.00");
                                            tv2.setText("-3.00");
                                            tv3.setText("-4.00");
                                            // Gives 0 at T = -2 and 1 at T = -4, e.g. T = -3 gives
                                            // (-1) / -2 = 0.5, i.e. 40dp down.
                                            double scale = ((t + 2.00) / -2.00); //计算本身在柱状图的位置

                                            int w = DensityUtil.dip2px(getActivity(), 130);

                                            int hh = (int) (DensityUtil.dip2px(getActivity(), 80) * scale);

                                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view_point.getLayoutParams();
                                            layoutParams.height = DensityUtil.dip2px(getActivity(), 4);
                                            layoutParams.width = DensityUtil.dip2px(getActivity(), 4);



                                            layoutParams.setMargins(w, hh, 0, 0);
                                            view_point.setLayoutParams(layoutParams);
                                            view_point.setVisibility(View.VISIBLE);






                                            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) tv_point.getLayoutParams();
                                            int w2 = DensityUtil.dip2px(getActivity(), 135);
                                            int hh2 = hh - DensityUtil.sp2px(getActivity(), 5);
                                            layoutParams2.setMargins(w2, hh2, 0, 0);
                                            tv_point.setLayoutParams(layoutParams2);
                                            tv_point.setVisibility(View.VISIBLE);

                                        }
                                    } else {
                                        // Without a T value, the rest of the report is still
                                        // filled and shown; only the result text reports the gap.
                                        tv_result.setText("报告数据缺少T值");
                                    }
                                }
                                // Status "1" always shows the report, whether or not the data
                                // array had an entry.
                                successShow();
                            } else if (rcode.equals("2")) {
                                //返回值为空
                                emptyShow();
                            } else if (!TextUtils.isEmpty(rcode)) {
                                // Any other non-empty status shows the server's "message". If that
                                // key is missing, getString throws and the catch shows the parse
                                // error instead.
                                failShow();
                                showToast(json.getString("message"));
                            } else {
                                // An empty status string gets a fixed error toast.
                                failShow();
                                showToast("返回状态错误");
                            }
                        } catch (JSONException e) {
                            // Any missing key in the status or data object ends here, after the
                            // views filled so far were already changed.
                            Log.e("json", "==>" + e.getMessage());
                            failShow();
                            showToast("数据解析错误");
                        }
                        // Covers all paths except the early empty-body return above, which calls
                        // cancel itself.
                        tu.cancel();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport or HTTP failures use failClient, which hides tv_none entirely rather
                // than leaving it invisible.
                Log.e("error", "==>" + error.toString());
                tu.cancel();
                failClient();
            }
        });
        // The fragment is the tag, so onDestroyView can cancel exactly this fragment's pending
        // requests.
        stringRequest.setTag(this);
        mQueue.add(stringRequest);
    }

    /**
     * Report visible, both placeholders removed from layout.
     */
    private void successShow() {
        tv_none.setVisibility(View.GONE);
        ll_none.setVisibility(View.GONE);
        sv.setVisibility(View.VISIBLE);
    }

    /**
     * Used for status "2": only the "no data" text is shown.
     */
    private void emptyShow() {
        tv_none.setVisibility(View.VISIBLE);
        ll_none.setVisibility(View.GONE);
        sv.setVisibility(View.GONE);
    }

    private void failShow() {
        // INVISIBLE keeps tv_none's space in the layout, unlike failClient's GONE, so the retry
        // block sits in a slightly different place.
        tv_none.setVisibility(View.INVISIBLE);
        ll_none.setVisibility(View.VISIBLE);
        sv.setVisibility(View.GONE);
    }

    /**
     * Network-error layout: the retry block is shown and both other views are removed from the
     * layout.
     */
    private void failClient() {
        tv_none.setVisibility(View.GONE);
        ll_none.setVisibility(View.VISIBLE);
        sv.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        // Cancelling by tag before stopping keeps pending listeners from touching this fragment's
        // views after they are gone.
        if (mQueue != null) {
            mQueue.cancelAll(this);
            mQueue.stop();
        }
        super.onDestroyView();
    }

    /**
     * One Toast is kept and reused, so a new message replaces the text of one still on screen
     * rather than queuing another toast.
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
