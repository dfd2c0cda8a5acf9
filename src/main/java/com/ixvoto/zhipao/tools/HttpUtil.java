/*
 * Sends every GET and POST through one shared AsyncHttpClient with a 5000 ms timeout. Responses
 * arrive asynchronously at the handler passed in.
 */
package com.ixvoto.zhipao.tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();
	static{
		client.setTimeout(5000);
	}
	public static void get(String urlString, AsyncHttpResponseHandler  res) // 用一个完整url获取一个string对象
	{
		client.get(urlString, res);
	}
	public static void get(String urlString, RequestParams params, AsyncHttpResponseHandler  res) // url里面带参数
	{
		client.get(urlString, params, res);
	}
	public static void post(String urlString, RequestParams params, AsyncHttpResponseHandler  res) // 带参数的post请求
	{
		client.post(urlString, params, res);
	}
	/**
	 * Java picks this overload for a BinaryHttpResponseHandler because it is the more specific
	 * type.
	 */
	public static void get(String uString, BinaryHttpResponseHandler   bHandler)   // 下载数据使用，会返回byte数据
	{
		client.get(uString, bHandler);
	}
	/**
	 * Changes made to the returned client apply to every later call.
	 */
	public static AsyncHttpClient getClient()
	{
		return client;
	}
}
