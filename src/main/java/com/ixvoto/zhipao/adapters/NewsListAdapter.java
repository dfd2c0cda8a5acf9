/*
 * Binds a list of maps to news rows in a ListView and picks one of two layouts per row from the
 * "type" value. Both layouts show a title, a number and an image sized to the screen width minus a
 * margin at a 2:1 ratio. The image is loaded through Universal Image Loader with rounded corners
 * and a placeholder. Type "0" rows also show content text and shorten large numbers. Other rows
 * show a status mark over an overlay view the same size as the image. Every value is read with
 * toString(), so each item needs non-null "type", "number", "url" and "title", plus "content" for
 * type "0" or "isover" otherwise.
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.yeyclude.tools.DensityUtil;

import java.util.List;
import java.util.Map;

/**
 * 新闻适配类
 * */
public class NewsListAdapter extends BaseAdapter {

	private Context context;

	private LayoutInflater sInflater;

	private List<Map<String, Object>> listItems;

	/**
	 * Target image width in pixels, fixed at construction; image heights are half of it.
	 */
	private int width = 0;

	private DisplayImageOptions options;

	public NewsListAdapter(Context ctx, List<Map<String, Object>> listItems) {

		this.context = ctx;

		this.listItems = listItems;

		this.sInflater = LayoutInflater.from(ctx);

		// Example: if the screen is 1080 pixels wide and dip2px(context, 16) returns 48, width is
		// 1032 and images become 1032x516.
		this.width = context.getResources().getDisplayMetrics().widthPixels
				- DensityUtil.dip2px(context, 16);

		// Empty or failing URLs fall back to bg_null_pic, and each view is cleared before loading
		// so a reused ImageView does not show an old picture.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.bg_null_pic)
				.showImageOnFail(R.drawable.bg_null_pic).resetViewBeforeLoading(true)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(context, 6))) // 设置图片的显示为圆角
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

		String type = listItems.get(position).get("type").toString();

		// A new row is inflated on every call and convertView is not reused, so each row is always
		// built with the layout for its own type.
		if (type.equals("0")) {
			convertView = sInflater.inflate(R.layout.item_list_news, null);

			listItemView = new ListItemView();

			listItemView.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			listItemView.tv_number = (TextView) convertView
					.findViewById(R.id.tv_number);
			listItemView.tv_content = (TextView) convertView
					.findViewById(R.id.tv_content);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.image);

			ViewGroup.LayoutParams params = listItemView.image.getLayoutParams();
			params.width = width;
			params.height = width / 2;
			listItemView.image.setLayoutParams(params);

			convertView.setTag(listItemView);

			String content = listItems.get(position).get("content").toString();

			// Map values are rendered with toString(), so the string "null" is treated as missing
			// and blanked.
			if (content.equals("null")) {
				content = "";
			}
			listItemView.tv_content.setText(content);

			String number = listItems.get(position).get("number").toString();

			if (number.equals("null") || TextUtils.isEmpty(number)) {
				number = "0";
			}

			// Counts longer than five digits lose their last four digits and gain "万+": "123456"
			// becomes "12万+", while "99999" stays as it is.
			if (number.length() > 5) {
				number = number.substring(0, number.length() - 4);
				number = number + "万+";
			}
			listItemView.tv_number.setText(number);

		} else {
			convertView = sInflater.inflate(R.layout.item_list_news2, null);

			listItemView = new ListItemView();

			listItemView.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			listItemView.tv_number = (TextView) convertView
					.findViewById(R.id.tv_number);
			listItemView.tv_mark = (TextView) convertView
					.findViewById(R.id.tv_mark);
			listItemView.view = convertView.findViewById(R.id.view);
			listItemView.image = (ImageView) convertView
					.findViewById(R.id.image);

			ViewGroup.LayoutParams params = listItemView.image.getLayoutParams();
			params.width = width;
			params.height = width / 2;
			listItemView.image.setLayoutParams(params);

			// The overlay view gets the same size as the image so that it covers it exactly.
			ViewGroup.LayoutParams params2 = listItemView.view.getLayoutParams();
			params2.width = width;
			params2.height = width / 2;
			listItemView.view.setLayoutParams(params2);

			convertView.setTag(listItemView);

			String number = listItems.get(position).get("number").toString();

			if (number.equals("null") || TextUtils.isEmpty(number)) {
				number = "0";
			}
			listItemView.tv_number.setText(number);

			String isover = listItems.get(position).get("isover").toString();

			// An "isover" of "0" marks the item as ended (已结束) on bg_status; any other value marks
			// it as in progress (进行中) on bg_state.
			if (isover.equals("0")) {
				listItemView.tv_mark.setText("已结束");
				listItemView.tv_mark.setBackgroundResource(R.drawable.bg_status);
			} else {
				listItemView.tv_mark.setText("进行中");
				listItemView.tv_mark.setBackgroundResource(R.drawable.bg_state);
			}

		}

		String url = listItems.get(position).get("url").toString();

		// Empty or "null" URLs skip the loader and set the placeholder directly.
		if (!TextUtils.isEmpty(url) && !url.equals("null")) {
			ImageLoader.getInstance().displayImage(url,listItemView.image,options);
		} else {
			listItemView.image.setImageResource(R.drawable.bg_null_pic);
		}

		String title = listItems.get(position).get("title").toString();

		if (title.equals("null")) {
			title = "";
		}
		listItemView.tv_title.setText(title);

		return convertView;
	}

	public final class ListItemView {

		public TextView tv_title;
		public TextView tv_number;
		public TextView tv_mark;
		public TextView tv_content;

		public View view;
		public ImageView image;
	}
}
