/*
 * Binds ranking entries, each a map with "url", "name", "sex" and "total", to recycled ListView
 * rows. Each row shows the rank as position plus one, a badge for the top ten, a gender icon, the
 * name with a capped width and the total with a "km" suffix. The avatar is loaded by Universal
 * Image Loader from URLDATA.AVATAR followed by the item's url and is drawn with rounded corners.
 * The list order is taken as the rank order, and nothing here sorts it.
 */
package com.ixvoto.zhipao.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.yeyclude.tools.DensityUtil;

import java.util.List;
import java.util.Map;

/**
 * 排行榜适配类
 * */
public class RankListAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater sInflater;

	private List<Map<String, Object>> listItems;

	private final String AVATAR = URLDATA.AVATAR;

	private int width = 0;

	private DisplayImageOptions options;

	public RankListAdapter(Context ctx, List<Map<String, Object>> listItems) {

		this.context = ctx;

		this.listItems = listItems;

		this.sInflater = LayoutInflater.from(ctx);

		// Room left for the name after subtracting dip2px(context, 140) from the screen width; it
		// is applied as the name's maximum width.
		this.width = context.getResources().getDisplayMetrics().widthPixels
				- DensityUtil.dip2px(context, 140);

		// Uses corner radius dip2px(context, 28), with bg_null_avatar for empty or failed loads.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.bg_null_avatar)
				.showImageOnFail(R.drawable.bg_null_avatar).resetViewBeforeLoading(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 28))) // 设置图片的显示为圆角
				.build();
	}

	public int getCount() {

		return this.listItems.size();
	}

	public Object getItem(int arg0) {

		return this.listItems.get(arg0);
	}

	public long getItemId(int arg0) {

		return arg0;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {

		ListItemView listItemView = null;

		// Rows are recycled through the tag holder, so every field below is set on each call to
		// overwrite what an earlier position left behind.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = sInflater.inflate(R.layout.item_list_rank, null);

			listItemView.tv_position = (TextView) convertView
					.findViewById(R.id.tv_position);
			listItemView.tv_name = (TextView) convertView
					.findViewById(R.id.tv_name);
			listItemView.tv_name.setMaxWidth(width);
			listItemView.tv_total = (TextView) convertView
					.findViewById(R.id.tv_total);
			listItemView.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			listItemView.iv_no = (ImageView) convertView
					.findViewById(R.id.iv_no);
			listItemView.iv_sex = (ImageView) convertView
					.findViewById(R.id.iv_sex);

			convertView.setTag(listItemView);

		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		String url = listItems.get(position).get("url").toString();

		if (!TextUtils.isEmpty(url) && !url.equals("null")) {
			// The item's url is appended to the AVATAR prefix to form the full address.
			ImageLoader.getInstance().displayImage(AVATAR + url,
					listItemView.iv_avatar, options);
		} else {
			listItemView.iv_avatar.setImageResource(R.drawable.bg_null_avatar);
		}

		String name = listItems.get(position).get("name").toString();

		if (name.equals("null")) {
			name = "";
		}
		listItemView.tv_name.setText(name);

		String sex = listItems.get(position).get("sex").toString();

		// Only "1" selects the male icon; any other value, including "null", shows the female
		// icon.
		if (sex.equals("1")) {
			listItemView.iv_sex.setImageResource(R.drawable.icon_male);
		} else {
			listItemView.iv_sex.setImageResource(R.drawable.icon_female);
		}

		// Position 0 gets icon_no1, positions 1 to 9 share icon_no2to10, and from 10 on the badge
		// is hidden; the hide branch is needed because a recycled row may still show a badge.
		if (position == 0) {
			listItemView.iv_no.setImageResource(R.drawable.icon_no1);
			listItemView.iv_no.setVisibility(View.VISIBLE);
		} else if (position > 0 && position < 10) {
			listItemView.iv_no.setImageResource(R.drawable.icon_no2to10);
			listItemView.iv_no.setVisibility(View.VISIBLE);
		} else {
			listItemView.iv_no.setVisibility(View.GONE);
		}

		// Ranks are one-based, so position 0 shows "1".
		listItemView.tv_position.setText(Integer.toString(position+1));

		String total = listItems.get(position).get("total").toString();
		
		// A missing total shows as "0km".
		if (total.equals("null") || TextUtils.isEmpty(total)) {
			total = "0";
		}
		
		listItemView.tv_total.setText(total + "km");

		return convertView;
	}

	public final class ListItemView {

		public TextView tv_position;
		public TextView tv_name;
		public TextView tv_total;

		public ImageView iv_avatar;
		public ImageView iv_no;
		public ImageView iv_sex;
	}
}
