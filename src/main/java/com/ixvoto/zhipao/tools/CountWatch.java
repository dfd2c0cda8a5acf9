/*
 * Counts seconds once per second and shows them as HH:MM:SS in an optional TextView, using a
 * Handler message loop. toStart clears pending ticks and schedules the first one. Each tick
 * updates and reschedules itself until stopped, and toFinish cancels the loop.
 */
package com.ixvoto.zhipao.tools;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

public class CountWatch {
	private TextView tv;
	private long timeusedinsec = 0l;
	/**
	 * Unlike the displayed seconds, init never resets this, so getTime keeps growing across
	 * restarts unless setTime is called.
	 */
	private long tcount = 0l;
	private boolean isstop = false;
	private Handler cwHandler;
	
	public CountWatch(TextView t){
		this.tv = t;
		// The no-argument Handler binds to the looper of the constructing thread, so build this on
		// the UI thread for the TextView updates.
		cwHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				// 每秒刷新一次并继续计时
				case 8:
					if (!isstop) {
						updateView();
						cwHandler.sendEmptyMessageDelayed(8, 1000);
					}
					break;
				}
			}
		};
		
	}
	
	 public void toStart(){
		 cwHandler.removeMessages(8);
		 this.init();
		 // The first tick comes after one second, so the view shows "00:00:00" until then.
		 cwHandler.sendEmptyMessageDelayed(8, 1000);
	 }
	 
	 public void toFinish(){
		 cwHandler.removeMessages(8);
		 this.isstop = true;
		 cwHandler.sendEmptyMessage(0);
	 }
	 
	 public long getCount(){
		 return timeusedinsec;
	 }
	 
	 public long getTime(){
		 return tcount;
	 }
	 
	 public void setTime(long t){
		 this.tcount = t;
	 }
	 
	 
	 private void init(){
		 this.isstop = false;
		 this.timeusedinsec = 0l;
		 if(tv != null){
			 this.tv.setText("00:00:00");
		 }
	 }
	 
	 private void updateView(){
		 this.timeusedinsec++;
		 this.tcount++;

		 int hour = (int) (this.timeusedinsec / 3600);
		 // Example: 3725 seconds gives hour 1, minute 62 % 60 = 2, second 5, shown as "01:02:05".
		 int minute = (int) (this.timeusedinsec / 60 % 60);
		 int second = (int) (this.timeusedinsec % 60);
		 String time = "";
		 if (hour < 10) {
			 time = time + "0" + hour;
		 } else {
			 time = time + hour;
		 }
		 if (minute < 10) {
			 time = time + ":0" + minute;
		 } else {
			 time = time + ":" + minute;
		 }
		 if (second < 10) {
			 time = time + ":0" + second;
		 } else {
			 time = time + ":" + second;
		 }
		 if(tv != null){
			 this.tv.setText(time);
		 }
		 
		 if(this.tcount > 10*60*1000l){
			 toFinish();
		 }
	 }
}
