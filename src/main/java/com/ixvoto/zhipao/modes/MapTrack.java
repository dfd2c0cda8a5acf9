/*
 * Holds one running track as strings: its id, total length, centre latitude and longitude, and its
 * TrackPoint nodes. The setters turn the literal text "null" into a default.
 */
package com.ixvoto.zhipao.modes;

import android.text.TextUtils;

import java.util.List;

public class MapTrack {
	protected String tId = "";//跑步轨迹编号	
	protected String tLength = "";// 跑步轨迹总千米数
	protected String tLat = "";//中心点纬度
	protected String tLon = "";//中心点经度
	protected List<TrackPoint> points = null;//节点	
	
	//===============getter/setter==========
    public void setId(String id) {
        // A null argument throws NullPointerException here and in setLength, unlike setLat and
        // setLon, which store "0".
        this.tId = id.equals("null")?"":id;
    }

    public String getId() { 
        return tId;
    }
    
    public void setLength(String length) {
        this.tLength = length.equals("null")?"":length;
    }

    public String getLength() { 
        return tLength;
    }
    
    
    public void setLat(String lat) {
        this.tLat = (TextUtils.isEmpty(lat)||lat.equals("null"))?"0":lat;
    }
    
    public String getLat() {
        return tLat;
    }
    
    public void setLon(String lon) {
        this.tLon = (TextUtils.isEmpty(lon)||lon.equals("null"))?"0":lon;
    }
    
    public String getLon() {
        return tLon;
    }
    
    public void setPoints(List<TrackPoint> points) {
        // Keeps the caller's list itself; getPoints returns null until this is called.
        this.points = points;
    }
   
    public List<TrackPoint> getPoints() {
        return this.points;
    }
}
