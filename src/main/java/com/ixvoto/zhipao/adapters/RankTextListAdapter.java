/*
 * Shows a list of name and id pairs as single text rows, colouring the selected row word_blue and
 * the rest word_black. The selection is the key given at construction or through setKey, which
 * redraws the list. Each row is a String array with the display name at index 0 and the id at
 * index 1.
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

/**
 * 排行榜适配类
 * */
public class RankTextListAdapter extends BaseAdapter {

	private Context context;

    private String[][] listItems;

	private LayoutInflater sInflater;
    
    /**
     * Id of the highlighted row; an empty value means nothing is selected yet.
     */
    private String key = "";

	public RankTextListAdapter(Context ctx, String[][] list,String k) {

		this.context = ctx;

		this.listItems = list;

		this.sInflater = LayoutInflater.from(ctx);
        
        this.key = k;
	}

    public void setKey(String k){
        
        this.key = k;
        
        // Makes the list call getView again for visible rows, so the colours follow the new key.
        this.notifyDataSetChanged();
    }
	public int getCount() {

		return this.listItems.length;
	}

	public String[] getItem(int arg0) {

		return this.listItems[arg0];
	}

	public long getItemId(int arg0) {

		return arg0;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		ListItemView listItemView = null;

		if(convertView == null){
            listItemView = new ListItemView();
            
            convertView = sInflater.inflate(R.layout.item_list_ranktext, null);
			
            listItemView.item_tv = (TextView) convertView.findViewById(R.id.item_tv);
            
            convertView.setTag(listItemView);
		}else{
			listItemView = (ListItemView)convertView.getTag();
		}
        
        // Index 0 holds the display text and index 1 the id that is compared with key.
        String name = listItems[position][0];
        
        if(name.equals("null")){
            name = "";
        }
		listItemView.item_tv.setText(name);

        String id = listItems[position][1];

        // 未选中时高亮第一项，否则高亮与key相同的项
        if(TextUtils.isEmpty(key)){
            // A null key also counts as empty, so the first row is highlighted. Both branches set
            // a colour because rows are recycled and may still carry an old highlight.
            if(position == 0){
                listItemView.item_tv.setTextColor(context.getResources().getColor(R.color.word_blue));    
            }else{
                listItemView.item_tv.setTextColor(context.getResources().getColor(R.color.word_black));
            }
        }else{
            // Every row whose id equals key is highlighted, so duplicate ids colour several rows.
            if(id.equals(key)){
                listItemView.item_tv.setTextColor(context.getResources().getColor(R.color.word_blue));    
            }else{
                listItemView.item_tv.setTextColor(context.getResources().getColor(R.color.word_black));
            }
        }

		return convertView;
	}

	public final class ListItemView {

		public TextView item_tv;
	}
}
