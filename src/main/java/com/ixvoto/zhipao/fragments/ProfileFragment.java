/*
 * Profile screen with a back button, avatar, name and date fields, and a three-tab ViewPager
 * holding BmdFragment, BodyFragment and HeartFragment in that order. Tapping a tab header moves
 * the pager to that index, and GuidePageChangeListener calls toCurrent so the header highlight
 * follows the selected page, whether reached by tap or swipe. The avatar is loaded through
 * Universal Image Loader with a placeholder for missing or failed images. The static TextViews
 * point into the current view and are cleared in onDestroyView.
 */
package com.ixvoto.zhipao.fragments;

import android.app.ActionBar;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.adapters.ProfilePagerAdapter;
import com.ixvoto.zhipao.modes.UserInfor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.yeyclude.tools.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人资料
 */
public class ProfileFragment extends Fragment implements View.OnClickListener{
	
	// 控件变量
	private ImageButton ibtn_back;
	private LinearLayout ll_bmd,ll_body,ll_artery;//骨密度、人体成分、动脉硬化
	private TextView tv_bmd,tv_body,tv_artery;
	private View view_bmd,view_body,view_artery;
	private ViewPager viewPager;
	/**
	 * Static, so they can be reached without an instance of this fragment; they refer to the
	 * latest inflated layout and are null after onDestroyView, so any writer must check for null.
	 */
	public static TextView tv_name,tv_birth,tv_sex,tv_time;
	private ImageView iv_avatar;
	// 列表
	private List<Fragment> fragments;
	private ProfilePagerAdapter myAdapter;
	private DisplayImageOptions options;
	/**
	 * Base URL prefix; the avatar name from UserInfor is appended to it.
	 */
	private final String AVATAR = URLDATA.AVATAR;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_profile, container, false);
		// 隐藏标题栏
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
				
		// 标题
		ibtn_back = (ImageButton) mainView.findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ll_bmd = (LinearLayout) mainView.findViewById(R.id.ll_bmd);
		ll_bmd.setOnClickListener(this);
		tv_bmd = (TextView) mainView.findViewById(R.id.tv_bmd);
		view_bmd = mainView.findViewById(R.id.view_bmd);
		ll_body = (LinearLayout) mainView.findViewById(R.id.ll_body);
		ll_body.setOnClickListener(this);
		tv_body = (TextView) mainView.findViewById(R.id.tv_body);
		view_body = mainView.findViewById(R.id.view_body);
		ll_artery = (LinearLayout) mainView.findViewById(R.id.ll_artery);
		ll_artery.setOnClickListener(this);
		tv_artery = (TextView) mainView.findViewById(R.id.tv_artery);
		view_artery = mainView.findViewById(R.id.view_artery);
		
		// 动态
		viewPager = (ViewPager) mainView.findViewById(R.id.viewPager);
		iv_avatar = (ImageView) mainView.findViewById(R.id.iv_avatar);
		tv_name = (TextView) mainView.findViewById(R.id.tv_name);
		tv_birth = (TextView) mainView.findViewById(R.id.tv_birth);
		tv_sex = (TextView) mainView.findViewById(R.id.tv_sex);
		tv_time = (TextView) mainView.findViewById(R.id.tv_time);
		
		//显示图片的配置
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.bg_null_avatar)
				.showImageOnFail(R.drawable.bg_null_avatar)
				.resetViewBeforeLoading(true)
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))
				.displayer(new RoundedBitmapDisplayer(DensityUtil.dip2px(getActivity(), 28)))
				.build();
		String ava = UserInfor.avatar;
		// An empty avatar or the literal text "null" skips the network load and shows the
		// placeholder directly.
		if(!TextUtils.isEmpty(ava) && !ava.equals("null")){
			ImageLoader.getInstance().displayImage(AVATAR + ava, iv_avatar, options);
		}else{
			iv_avatar.setImageResource(R.drawable.bg_null_avatar);
		}
		// List order fixes the pager indices that onClick and toCurrent use: 0 is BmdFragment, 1
		// is BodyFragment, 2 is HeartFragment.
		fragments = new ArrayList<Fragment>();
		fragments.add(new BmdFragment());
		fragments.add(new BodyFragment());
		fragments.add(new HeartFragment());
		myAdapter = new ProfilePagerAdapter(getActivity().getSupportFragmentManager(), fragments);
		viewPager.setAdapter(myAdapter);
		// Page changes drive toCurrent, which keeps the tab highlight in step with swipes as well
		// as taps.
		viewPager.setOnPageChangeListener(new GuidePageChangeListener());
		// With only three pages, a limit of 3 keeps every page alive, so all three are created up
		// front and none is rebuilt when the user switches tabs.
		viewPager.setOffscreenPageLimit(3);
		
		
		return mainView;
	}
	
	@Override
	public void onDestroyView() {
		// 静态控件随界面销毁释放，不再持有旧的Activity
		tv_name = tv_birth = tv_sex = tv_time = null;
		super.onDestroyView();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			// The transition is overridden after finish so the slide animation applies to this
			// activity's exit.
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.ll_bmd:
			if (viewPager != null) {
				// The index check skips setCurrentItem when that page is already shown; the
				// highlight is then changed through onPageSelected, not here.
				if (viewPager.getCurrentItem() != 0) {
					viewPager.setCurrentItem(0);
				}
			}
			break;
		case R.id.ll_body:
			if (viewPager != null) {
				if (viewPager.getCurrentItem() != 1) {
					viewPager.setCurrentItem(1);
				}
			}
			break;
		case R.id.ll_artery:
			if (viewPager != null) {
				if (viewPager.getCurrentItem() != 2) {
					viewPager.setCurrentItem(2);
				}
			}
			break;
		default:
			break;
		}
	}
	
	// 设置当前界面
	private void toCurrent(int position) {
		// Each case turns one header label blue and shows its underline, and turns the other two
		// black with their underlines hidden but still taking space; any other position changes
		// nothing.
		switch (position) {
		case 0:
			tv_bmd.setTextColor(getResources().getColor(R.color.word_blue));
			view_bmd.setVisibility(View.VISIBLE);
			tv_body.setTextColor(getResources().getColor(R.color.word_black));
			view_body.setVisibility(View.INVISIBLE);
			tv_artery.setTextColor(getResources().getColor(R.color.word_black));
			view_artery.setVisibility(View.INVISIBLE);
			break;
		case 1:
			tv_bmd.setTextColor(getResources().getColor(R.color.word_black));
			view_bmd.setVisibility(View.INVISIBLE);
			tv_body.setTextColor(getResources().getColor(R.color.word_blue));
			view_body.setVisibility(View.VISIBLE);
			tv_artery.setTextColor(getResources().getColor(R.color.word_black));
			view_artery.setVisibility(View.INVISIBLE);
			break;
		case 2:
			tv_bmd.setTextColor(getResources().getColor(R.color.word_black));
			view_bmd.setVisibility(View.INVISIBLE);
			tv_body.setTextColor(getResources().getColor(R.color.word_black));
			view_body.setVisibility(View.INVISIBLE);
			tv_artery.setTextColor(getResources().getColor(R.color.word_blue));
			view_artery.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Only onPageSelected acts; scroll progress and scroll-state changes are ignored.
	 */
	public class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// 设置当前选中的标签
			toCurrent(position);
		}
	}

}
