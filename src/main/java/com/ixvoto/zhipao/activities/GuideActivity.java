/*
 * On first launch, and when the app's version name differs from the stored one, shows a three-page
 * intro; otherwise it opens LoginActivity at once. onCreate compares the "version" preference with
 * the installed versionName to decide this. initview fills a ViewPager through GuideAdapter and
 * ties a CirclePageIndicator to it. This activity only reads the preference.
 */
package com.ixvoto.zhipao.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.adapters.GuideAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {

	private ViewPager pager;
	private GuideAdapter guideAdapter;
	private CirclePageIndicator indicator;
	private List<View> listviews;

	private SharedPreferences shared;
	private static final String SP_NAME = "zhipao";
	/**
	 * The preference key is "version"; its stored value is compared with versionName.
	 */
	private static final String ISFIRST = "version";
	private String vo = "";
	private String vn = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		shared = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		vo = shared.getString(ISFIRST, "");

		// If the version name can't be read, vn stays empty, and a user with a stored version is
		// sent to login.
		try {
			vn = getVersionName();
		} catch (Exception e) {
			Log.e("vn", "=>" + e.toString());
		}
		// Empty stored value shows the guide; equal values go to login; different values with a
		// known vn show the guide, e.g. stored "1.0" and installed "1.1"; an unknown vn goes to
		// login.
		if (TextUtils.isEmpty(vo)) {
			initview();
		} else {
			if (vo.equals(vn)) {
				toLogin();
			} else if (!TextUtils.isEmpty(vn)) {
				initview();
			} else {
				toLogin();
			}
		}
	}

	@SuppressLint("InflateParams")
	private void initview() {
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		listviews = new ArrayList<View>();

		View view1 = LayoutInflater.from(this)
				.inflate(R.layout.guideview1, null);

		View view2 = LayoutInflater.from(this)
				.inflate(R.layout.guideview2, null);

		View view3 = LayoutInflater.from(this)
				.inflate(R.layout.guideview3, null);

		listviews.add(view1);
		listviews.add(view2);
		listviews.add(view3);

		guideAdapter = new GuideAdapter(this, listviews);
		pager.setAdapter(guideAdapter);
		
		indicator.setViewPager(pager);
		// Scales the dot radius to 4 dp; at density 2.0 it is 8 px.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setRadius(4 * density);
		// Unselected dots are transparent inside, so only their white outline shows; the current
		// page's dot is filled white.
		indicator.setPageColor(0x00000000);
		indicator.setFillColor(0xffffffff);
		indicator.setStrokeColor(0xffffffff);
	}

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
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void toLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		// finish after startActivity keeps this screen off the back stack, so back from login does
		// not return here.
		finish();
	}
}
