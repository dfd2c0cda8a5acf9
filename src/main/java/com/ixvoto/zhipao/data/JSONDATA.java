/*
 * Holds pairs of string arrays, a ...1 and a ...2 array for each kind of data, where both arrays
 * in a pair have the same length and their entries line up by index. Any lookup that matches the
 * two by position depends on keeping that order.
 */
package com.ixvoto.zhipao.data;

/** JSON字段 **/
public class JSONDATA {
	
	// 新闻列表字段
	public static final String[] NewsList1 = { "image", "title", "num","summary", "info_id", "info_type", "is_over" };
	/**
	 * Seven entries that match NewsList1 one for one, so a new field must go at the same index in
	 * both arrays.
	 */
	public static final String[] NewsList2 = { "url", "title", "number","content", "id", "type", "isover" };
	
	// 历史纪录信息字段
	public static final String[] PersonHistory1 = { "track_name", "duration","consume", "track_length" };
	public static final String[] PersonHistory2 = { "content", "time","consume", "length" };
	
	// 成就列表字段
	public static final String[] PersonSuccess1 = { "内容", "时间" };
	public static final String[] PersonSuccess2 = { "content", "time" };
	
	// 用户排行数据字段
	public static final String[] RankList1 = { "user_name", "img_url","total_mileage", "gender", "user_id", "flag" };
	public static final String[] RankList2 = { "name", "url", "total", "sex","id", "flag" };

	// 轨迹列表字段
	public static final String[] TrackPointsList1 = { "trail_id",
			"trail_length", "latitude", "longitude", "list" };
	public static final String[] TrackPointsList2 = { "trackid", "length",
			"lat", "lon", "pointlist" };

	// 点列表字段
	public static final String[] PointsList1 = { "mac", "latitude", "longitude" };
	public static final String[] PointsList2 = { "macaddress", "lat", "lon" };

}
