/*
 * Binds activity records, each a map with "time", "content", "length" and "consume", to recycled
 * ListView rows. The time in seconds is shown as hours, minutes and seconds. The length in metres
 * switches to kilometres above 1000. The consumption gets a "Kcal" suffix. Missing or "null"
 * numeric values count as "0", while non-numeric time or length values make the parse calls throw.
 */
package com.ixvoto.zhipao.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvoto.zhipao.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class TextListAdapter extends BaseAdapter{
    
    private Context context;
    
    private List<Map<String,Object>> listItems;
    
    private LayoutInflater sInflater;
    
    /**
     * Pattern for the hour, minute and second of the day, formatted in the default time zone.
     */
    private final String mode = "HH时mm分ss秒";
    
    /**
     * A single formatter is built once and shared by all rows.
     */
    private SimpleDateFormat aFormat;
    
    public TextListAdapter(Context ctx,List<Map<String, Object>> listItems){
        
        this.context = ctx;
        
        this.listItems = listItems;
        
        this.sInflater = LayoutInflater.from(ctx);
        
        aFormat = new SimpleDateFormat(mode);
    }
    
    public int getCount(){
        
        return this.listItems.size();
    }
    
    public Object getItem(int arg0){
        
        return this.listItems.get(arg0);
    }
    
    public long getItemId(int arg0){
        
        return arg0;
    }
    
    @SuppressLint("InflateParams")
    public View getView(int position, View convertView, ViewGroup parent){
        
        ListItemView listItemView = null;
		
		if(convertView == null){
			listItemView = new ListItemView();
			
			convertView = sInflater.inflate(R.layout.item_list_text, null);
			
			listItemView.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			listItemView.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			listItemView.tv_consume = (TextView) convertView.findViewById(R.id.tv_consume);
			listItemView.tv_length = (TextView) convertView.findViewById(R.id.tv_length);
			
			convertView.setTag(listItemView);
		}else{
			listItemView = (ListItemView)convertView.getTag();
		}
        
        String time = listItems.get(position).get("time").toString();
        
        if(time.equals("null") || TextUtils.isEmpty(time)){
            time = "0";
        }
        // 秒数转为毫秒并减去时区偏移，按时长显示
        long l = Long.parseLong(time);
        l = l * 1000;
        // Formatting in the default zone adds its raw offset back, so the output reads as the
        // duration itself: 3725 seconds gives 3725000 ms and prints 01时02分05秒.
        l -= TimeZone.getDefault().getRawOffset();
        Date d = new Date(l);
        
        listItemView.tv_time.setText(aFormat.format(d));
        
        String content = listItems.get(position).get("content").toString();
        
        if(content.equals("null")){
            content = "";
        }
        
        listItemView.tv_content.setText(content);
        
        String length = listItems.get(position).get("length").toString();
        
        if(length.equals("null") || TextUtils.isEmpty(length)){
        	length = "0";
        }
        
        // A zero length shows a bare "0" with no unit.
        if(length.equals("0")){
        	listItemView.tv_length.setText("0");
        }else{
        	Double aDouble = Double.parseDouble(length);
        	Double cDouble = aDouble / 1000;
        	// Only values strictly above 1000 metres use km: "2500" shows "2.5km", while "1000"
        	// gives 1.0, stays in metres and shows "1000.0m", and "800" shows "800.0m".
        	if(cDouble > 1){
        		String aStrDouble = Double.toString(cDouble.doubleValue());
        		listItemView.tv_length.setText(aStrDouble + "km");
        	}else{
        		String aStrDouble = Double.toString(aDouble.doubleValue());
        		listItemView.tv_length.setText(aStrDouble + "m");
        	}
        }
        
        String consume = listItems.get(position).get("consume").toString();
        
        if(consume.equals("null") || TextUtils.isEmpty(consume)){
            consume = "0";
        }
        
        // For example, "350" shows as "350Kcal".
        listItemView.tv_consume.setText(consume + "Kcal");
        
        return convertView;
    }
    
    public final class ListItemView {
    	
        public TextView tv_time;
        public TextView tv_content;
        public TextView tv_length;
        public TextView tv_consume;
    }
}
