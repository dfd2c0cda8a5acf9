/*
 * Holds one track node as strings: its position, node id, a position code (start, pass-through or
 * end) and a flag for whether the next node's data is done. Each setter maps null, empty or "null"
 * input to a default.
 */
package com.ixvoto.zhipao.modes;

import android.text.TextUtils;

public class TrackPoint {
	/**
	 * Starts empty, but setLat and setLon store "0" for empty input, so only an unset point reads
	 * as "".
	 */
	protected String pLat = "";//纬度
	protected String pLon = "";//经度
	protected String pMac = "";//节点id
	protected String pLast = "0";//0 开始点 1 普通路过点 2 目的地终点
	protected String pNext = "0";//0 没有完成下一个节点数据 1 完成下一个节点数据
	
    public void setLat(String lat) {
        this.pLat = (TextUtils.isEmpty(lat)||lat.equals("null"))?"0":lat;
    }
    
    public String getLat() {
        return pLat;
    }
    
    public void setLon(String lon) {
        this.pLon = (TextUtils.isEmpty(lon)||lon.equals("null"))?"0":lon;
    }
    
    public String getLon() {
        return pLon;
    }
    
    
    public void setMac(String mac) {
        this.pMac = (TextUtils.isEmpty(mac)||mac.equals("null"))?"":mac;
    }
   
    public String getMac() {
        return pMac;
    }
    
    public void setLast(String last) {
        this.pLast = (TextUtils.isEmpty(last)||last.equals("null"))?"0":last;
    }
    
    public String getLast() {
        return pLast;
    }
    
    public void setNext(String next) {
        this.pNext = (TextUtils.isEmpty(next)||next.equals("null"))?"0":next;
    }
    
    public String getNext() {
        return pNext;
    }
}
