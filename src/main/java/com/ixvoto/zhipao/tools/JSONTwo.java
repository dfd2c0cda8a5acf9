/*
 * Parses a JSON array into parent rows and, for one chosen field, child rows. Each object's fields
 * named in Resultname1 are stored under the matching Itemname1 keys. The field whose item name
 * equals key is parsed again with JSONResolve into its own list. Results can be appended to lists
 * the caller supplies, and start and end mark the rows this call added.
 */
package com.ixvoto.zhipao.tools;

import android.text.TextUtils;
import android.util.Log;

import com.yeyclude.tools.JSONResolve;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTwo {
	private String result;// 接收的字符串
	private String[] Resultname1, Itemname1;
	private String[] Resultname2, Itemname2;// 要解析的项名称
	private List<List<Map<String, Object>>>  childList;
	private List<Map<String, Object>> parentList;
	private String key = "";
	private int start,end;

	public JSONTwo(String result, String key, String[] Resultname1,
			String[] Itemname1, String[] Resultname2, String[] Itemname2,List<Map<String, Object>> parentList,List<List<Map<String, Object>>> childList) {
		this.result = result;
		this.key = key;
		this.Resultname1 = Resultname1;
		this.Itemname1 = Itemname1;
		this.Resultname2 = Resultname2;
		this.Itemname2 = Itemname2;
		this.parentList = parentList;
		this.childList = childList;
		getlistItems();
	}
	
	
	public JSONTwo(String result, String key, String[] Resultname1,
			String[] Itemname1, String[] Resultname2, String[] Itemname2) {
		this.result = result;
		this.key = key;
		this.Resultname1 = Resultname1;
		this.Itemname1 = Itemname1;
		this.Resultname2 = Resultname2;
		this.Itemname2 = Itemname2;
		this.parentList = new ArrayList<Map<String, Object>>();
		this.childList = new ArrayList<List<Map<String, Object>>>();
		getlistItems();
	}
	
    
    

    private void getlistItems() {
    	start = parentList.size();
		int children = childList.size();
		try {
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				JSONObject json = array.getJSONObject(i);
				for (int j = 0; j < Resultname1.length; j++) {
					// Itemname1 must be at least as long as Resultname1. getString throws
					// JSONException for a missing field, which ends the whole parse while earlier
					// rows stay.
					map.put(Itemname1[j], json.getString(Resultname1[j]));
					if (Itemname1[j].equals(key)) {
						String s = json.getString(Resultname1[j]);
						List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
						// "null", empty or "[]" still adds an empty child list, which keeps one
						// child per parent when key appears once in Itemname1.
						if(!s.equals("null")&&!TextUtils.isEmpty(s)&&!s.equals("[]")){
							JSONResolve jr = new JSONResolve(s, Resultname2,Itemname2);
							List<Map<String, Object>> listItems1 = jr
									.getlistItems();
							childList.add(listItems1);
						}else{
							childList.add(listItems);
						}
						
					}
				}
				parentList.add(map);
			}
		} catch (JSONException e) {
			Log.e("JSONEception", "解析错误-->" + e.toString());
			Log.e("JSONEception", "解析错误-->" + result);
		} catch (Exception e) {
			Log.e("err", "==>"+e.toString());
		}
		// An element that failed after its child array was read added no parent row: drop its child too.
		if (childList.size() - children > parentList.size() - start) {
			childList.remove(childList.size() - 1);
		}
		end = parentList.size();
	}

	public List<List<Map<String, Object>>> getChildList() {
		return childList;
	}

	public List<Map<String, Object>> getParentList() {
		return parentList;
	}
	
	public int numberofadd(){
		// Example: given a list of 10 rows and 5 new objects, start is 10 and end is 15, giving 5.
		return end - start;
	}

}
