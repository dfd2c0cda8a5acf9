package com.ixvoto.zhipao.modes;

import android.text.TextUtils;

/**
 * Every field is a string. Missing values fall back to "0", except the node id.
 */
public class TrackPoint {
	protected String pLat = "";//纬度
	protected String pLon = "";//经度
	protected String pMac = "";//节点id
	protected String pLast = "0";//0 开始点 1 普通路过点 2 目的地终点
	protected String pNext = "0";//0 没有完成下一个节点数据 1 完成下一个节点数据
	
    public void setLat(String id) {
        // Empty, null or the text "null" become "0", so a coordinate is never empty.
        this.pLat = (TextUtils.isEmpty(id)||id.equals("null"))?"0":id;
    }
    
    public String getLat() {
        return pLat;
    }
    
    public void setLon(String id) {
        this.pLon = (TextUtils.isEmpty(id)||id.equals("null"))?"0":id;
    }
    
    public String getLon() {
        return pLon;
    }
    
    
    public void setMac(String id) {
        // A missing node id becomes empty, not "0" like the other fields.
        this.pMac = (TextUtils.isEmpty(id)||id.equals("null"))?"":id;
    }
   
    public String getMac() {
        return pMac;
    }
    
    public void setLast(String id) {
        // A missing value falls back to "0", the start-point code.
        this.pLast = (TextUtils.isEmpty(id)||id.equals("null"))?"0":id;
    }
    
    public String getLast() {
        return pLast;
    }
    
    public void setNext(String id) {
        // A missing value falls back to "0", meaning the next node's data is not done.
        this.pNext = (TextUtils.isEmpty(id)||id.equals("null"))?"0":id;
    }
    
    public String getNext() {
        return pNext;
    }
}
