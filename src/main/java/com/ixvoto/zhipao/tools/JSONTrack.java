/*
 * Parses a response string into MapTrack objects at construction. JSONResolve turns the top-level
 * array into maps using the JSONDATA track key arrays. Each track's "pointlist" text is then
 * parsed again with the point key arrays into TrackPoint objects.
 */
package com.ixvoto.zhipao.tools;

import android.text.TextUtils;

import com.ixvoto.zhipao.data.JSONDATA;
import com.ixvoto.zhipao.modes.MapTrack;
import com.ixvoto.zhipao.modes.TrackPoint;
import com.yeyclude.tools.JSONResolve;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JSONTrack {
	private final String[] itemname1 = JSONDATA.TrackPointsList1;
	private final String[] itemname2 = JSONDATA.TrackPointsList2;
	
	private final String[] itemname3 = JSONDATA.PointsList1;
	private final String[] itemname4 = JSONDATA.PointsList2;
	private List<MapTrack> mtList;
	private String result = "";
	public JSONTrack(String result){
		this.result = result;
		mtList = new ArrayList<MapTrack>();
		getlistItems();
	}
	
	private void getlistItems(){  
		JSONResolve jr = new JSONResolve(result, itemname1,itemname2);
		List<Map<String, Object>> listItems = jr.getlistItems();
		for(int i = 0;i<listItems.size();i++){
			MapTrack mt = new MapTrack();
			// Each map must hold every key read here; a missing one gives null, and toString
			// throws out of the constructor.
			mt.setId(listItems.get(i).get("trackid").toString());
			mt.setLength(listItems.get(i).get("length").toString());
			mt.setLat(listItems.get(i).get("lat").toString());
			mt.setLon(listItems.get(i).get("lon").toString());
			String plist = listItems.get(i).get("pointlist").toString();
			List<TrackPoint> tpList = new ArrayList<TrackPoint>();
			// "null", empty or "[]" leaves an empty point list rather than null.
			if(!plist.equals("null")&&!TextUtils.isEmpty(plist)&&!plist.equals("[]"))
			{
				JSONResolve jr1 = new JSONResolve(plist, itemname3,itemname4);
				List<Map<String, Object>> listItems2 = jr1.getlistItems();
				for(int j = 0;j<listItems2.size();j++){
					// Only position and mac are set, so last and next keep their "0" defaults.
					TrackPoint tp = new TrackPoint();
					tp.setLat(listItems2.get(j).get("lat").toString());
					tp.setLon(listItems2.get(j).get("lon").toString());
					tp.setMac(listItems2.get(j).get("macaddress").toString());
					tpList.add(tp);
				}
			}
			mt.setPoints(tpList);
			mtList.add(mt);
		}
	}
   
    public List<MapTrack> getTrackList(){
    	return this.mtList;
    }


}
