/*
 * Pages a fixed list of guide views in a ViewPager and, each time a page is created, attaches a
 * click listener to an R.id.btn button found in the pager. Tapping that button stores the app's
 * current version name in the "zhipao" shared preferences under the key "version", then starts
 * LoginActivity with a slide-in animation and finishes the hosting screen. The context passed to
 * the constructor must be an Activity, because the click handler casts it to one.
 */
package com.ixvoto.zhipao.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.activities.LoginActivity;

import java.util.List;

public class GuideAdapter extends PagerAdapter {

	private List<View> listViews;
	private Context scontext;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	// SharedPreferences.xml的文件名
	private static final String SP_NAME = "zhipao";
	// 是否用户第一次
	private static final String ISFIRST = "version";
	private String appversion;

	// 构造方法，参数是上下文以及页卡列表
	public GuideAdapter(Context context, List<View> listViews) {
		this.listViews = listViews;
		this.scontext = context;
		shared = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		editor = shared.edit();
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// Pages are the views themselves, so a page matches only the object that instantiateItem
		// returned for it.
		return arg0.equals(arg1);
	}

	// 销毁position位置的界面
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Index 0 puts the page first among the container's children, and the same view is
		// returned below as the page key.
		container.addView(listViews.get(position), 0);

		// The search covers the whole container, so the first R.id.btn among all pages added so
		// far is the one that gets the listener.
		Button start_btn = (Button) container.findViewById(R.id.btn);
		start_btn.setOnClickListener(Button_OnClickListener);

		return listViews.get(position);
	}

	private View.OnClickListener Button_OnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The version is saved before the activity switch, so it is stored even though
			// finish() follows.
			setGuided();
			Intent mIntent = new Intent(scontext, LoginActivity.class);
			scontext.startActivity(mIntent);
			((Activity) scontext)
					.overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
			((Activity) scontext).finish();
		}
	};

	private void setGuided() {
		try {
			// If the lookup throws, appversion keeps its earlier value, which is null before any
			// successful call, and that value is what gets stored.
			appversion = getVersionName();
		} catch (Exception e) {
			Log.e("getversion", "==>" + e.toString());
		}

		editor.putString(ISFIRST, appversion);
		// commit writes synchronously, so the value is on disk before LoginActivity starts.
		editor.commit();
	}

	// 获取当前版本号
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = scontext.getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(
				scontext.getPackageName(), 0);
		String version = packInfo.versionName;

		return version;
	}
}
