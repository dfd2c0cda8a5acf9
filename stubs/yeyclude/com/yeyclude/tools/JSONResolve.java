/* Stand-in for the outside library com.yeyclude (no registry serves it): a JSON array to one map
 * per element, field names[j] stored under itemnames[j]. */
package com.yeyclude.tools;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResolve {
	private List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

	public JSONResolve(String result, String[] names, String[] itemnames) {
		try {
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				for (int j = 0; j < names.length; j++) {
					map.put(itemnames[j], json.getString(names[j]));
				}
				listItems.add(map);
			}
		} catch (JSONException e) {
			Log.e("JSONResolve", "==>" + e.toString());
		}
	}

	public List<Map<String, Object>> getlistItems() {
		return listItems;
	}
}
