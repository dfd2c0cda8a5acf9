/*
 * Application subclass that holds process-wide flags shared by the screens and sets up the shared
 * image loader when the process starts.
 */
package com.ixvoto.zhipao;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class MyApp extends Application {

	// 本次进程是否首次检测版本
	private boolean first = true;
	// 我的页面是否需要重新加载
	public boolean isMine = false;
	private String lat = "";
	private String lon = "";
	private String address = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// This runs once per process before any activity is created, so every later
		// ImageLoader.getInstance() call finds the loader configured; the default configuration
		// uses this Application as its context.
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));
	}

	public boolean getFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
