/*
 * Hosts four tab pages in the fragments_track container and switches between them from a bottom
 * bar. The opening tab comes from the "to" intent extra, which is read again when a new intent
 * arrives. OnTabSelected creates each fragment on first use and adds it once; afterwards it only
 * hides the current one and shows the chosen one, so pages keep their state. current holds the
 * visible fragment and num the selected tab code, which onClick uses to ignore taps on the tab
 * already shown. Icons and label colours are reset on every switch, so exactly one tab is
 * highlighted.
 */
package com.ixvoto.zhipao.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoto.zhipao.MyApp;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.fragments.MineFragment;
import com.ixvoto.zhipao.fragments.NearbyFragment;
import com.ixvoto.zhipao.fragments.ProfileFragment;
import com.ixvoto.zhipao.fragments.RankFragment;

public class TrackActivity extends FragmentActivity implements View.OnClickListener {

	private LinearLayout ll_nearby, ll_rank, ll_profile, ll_mine;
	private TextView tv_nearby, tv_rank, tv_profile, tv_mine;
	private ImageView iv_nearby, iv_rank, iv_profile, iv_mine;
	private NearbyFragment nearby;
	private RankFragment rank;
	private ProfileFragment profile;
	private MineFragment mine;

	/**
	 * Tab codes, which are also the values of the "to" extra; any other value selects NEARBY.
	 */
	private final int NEARBY = 4, RANK = 5, PROFILE = 6, MINE = 7;
	/**
	 * Every switch after the first hides this fragment before showing another.
	 */
	private Fragment current = null;

	private int num = NEARBY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);// 碎片由initviews重新添加,不恢复旧的
		setContentView(R.layout.activity_track);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		initviews();
	}

	/**
	 * Only the four bar items get click listeners; the icons and labels are kept to repaint the
	 * selection. selectTab runs last because OnTabSelected uses these views.
	 */
	private void initviews() {
		ll_nearby = (LinearLayout) findViewById(R.id.ll_nearby);
		ll_nearby.setOnClickListener(this);
		tv_nearby = (TextView) findViewById(R.id.tv_nearby);
		iv_nearby = (ImageView) findViewById(R.id.iv_nearby);

		ll_rank = (LinearLayout) findViewById(R.id.ll_rank);
		ll_rank.setOnClickListener(this);
		tv_rank = (TextView) findViewById(R.id.tv_rank);
		iv_rank = (ImageView) findViewById(R.id.iv_rank);

		ll_profile = (LinearLayout) findViewById(R.id.ll_profile);
		ll_profile.setOnClickListener(this);
		tv_profile = (TextView) findViewById(R.id.tv_profile);
		iv_profile = (ImageView) findViewById(R.id.iv_profile);

		ll_mine = (LinearLayout) findViewById(R.id.ll_mine);
		ll_mine.setOnClickListener(this);
		tv_mine = (TextView) findViewById(R.id.tv_mine);
		iv_mine = (ImageView) findViewById(R.id.iv_mine);
		selectTab();
	}

	private void selectTab() {
		// Without the extra, NEARBY is used; for example "to" = 6 opens PROFILE, while 9 falls to
		// the default branch, which also resets num.
		int tab = getIntent().getIntExtra("to", NEARBY);
		num = tab;
		switch (tab) {
		case NEARBY:
			OnTabSelected(NEARBY);
			break;
		case RANK:
			OnTabSelected(RANK);
			break;
		case PROFILE:
			OnTabSelected(PROFILE);
			break;
		case MINE:
			OnTabSelected(MINE);
			break;
		default:
			num = NEARBY;
			OnTabSelected(NEARBY);
			break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent is needed because selectTab reads getIntent(); without it a later "to" extra
		// would be ignored and the first one used again.
		setIntent(intent);
		selectTab();
	}

	/**
	 * Each case has three paths. On the very first call the fragment is just added. If it is
	 * already added, it is shown and current is hidden. Otherwise it is added while current is
	 * hidden. Then num and current are updated, the chosen tab gets its _on icon and word_blue
	 * text, and the other three go back to plain icons and word_black.
	 */
	private void OnTabSelected(int n) {
		FragmentTransaction transaction;
		switch (n) {
		case NEARBY:
			if (nearby == null)
				nearby = new NearbyFragment();
			// current is null only on the first call, when there is nothing to hide.
			if (current == null) {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.fragments_track, nearby);
				transaction.commit();
			} else if (nearby.isAdded()) {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(current).show(nearby);
				transaction.commit();
			} else {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(current).add(R.id.fragments_track, nearby);
				transaction.commit();
			}
			num = NEARBY;
			current = nearby;
			// The whole bar is repainted rather than just the old and new tabs, so it does not
			// matter which tab was active before.
			iv_nearby.setImageResource(R.drawable.icon_nearby_on);
			tv_nearby.setTextColor(getResources().getColor(R.color.word_blue));
			iv_rank.setImageResource(R.drawable.icon_rank);
			tv_rank.setTextColor(getResources().getColor(R.color.word_black));
			iv_profile.setImageResource(R.drawable.icon_profile);
			tv_profile.setTextColor(getResources().getColor(R.color.word_black));
			iv_mine.setImageResource(R.drawable.icon_mine);
			tv_mine.setTextColor(getResources().getColor(R.color.word_black));
			break;
		case RANK:
			if (rank == null)
				rank = new RankFragment();
			if (current == null) {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.fragments_track, rank);
				transaction.commit();
			} else if (rank.isAdded()) {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(current).show(rank);
				transaction.commit();
			} else {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(current).add(R.id.fragments_track, rank);
				transaction.commit();
			}
			num = RANK;
			current = rank;
			iv_nearby.setImageResource(R.drawable.icon_nearby);
			tv_nearby.setTextColor(getResources().getColor(R.color.word_black));
			iv_rank.setImageResource(R.drawable.icon_rank_on);
			tv_rank.setTextColor(getResources().getColor(R.color.word_blue));
			iv_profile.setImageResource(R.drawable.icon_profile);
			tv_profile.setTextColor(getResources().getColor(R.color.word_black));
			iv_mine.setImageResource(R.drawable.icon_mine);
			tv_mine.setTextColor(getResources().getColor(R.color.word_black));
			break;
		case PROFILE:
			if (profile == null)
				profile = new ProfileFragment();
			if (current == null) {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.fragments_track, profile);
				transaction.commit();
			} else if (profile.isAdded()) {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(current).show(profile);
				transaction.commit();
			} else {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(current).add(R.id.fragments_track, profile);
				transaction.commit();
			}
			num = PROFILE;
			current = profile;
			iv_nearby.setImageResource(R.drawable.icon_nearby);
			tv_nearby.setTextColor(getResources().getColor(R.color.word_black));
			iv_rank.setImageResource(R.drawable.icon_rank);
			tv_rank.setTextColor(getResources().getColor(R.color.word_black));
			iv_profile.setImageResource(R.drawable.icon_profile_on);
			tv_profile.setTextColor(getResources().getColor(R.color.word_blue));
			iv_mine.setImageResource(R.drawable.icon_mine);
			tv_mine.setTextColor(getResources().getColor(R.color.word_black));
			break;
		case MINE:
			if (mine == null)
				mine = new MineFragment();
			if (current == null) {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(R.id.fragments_track, mine);
				transaction.commit();
			} else if (mine.isAdded()) {
				transaction = getSupportFragmentManager().beginTransaction();
				// When the application's isMine flag is set, the existing MineFragment is removed
				// and a fresh one added in the same transaction, so that page is built again; the
				// flag is only read here, not cleared.
				MyApp app = (MyApp) getApplication();
				if (app.isMine) {
					transaction.remove(mine);
					mine = new MineFragment();
					transaction.hide(current).add(R.id.fragments_track, mine);
				} else {
					// Otherwise the existing page is shown as it is, like the other tabs.
					transaction.hide(current).show(mine);
				}
				transaction.commit();
			} else {
				transaction = getSupportFragmentManager().beginTransaction();
				transaction.hide(current).add(R.id.fragments_track, mine);
				transaction.commit();
			}
			num = MINE;
			// current is set after the transaction is built, so it refers to the new instance when
			// the page was rebuilt.
			current = mine;
			iv_nearby.setImageResource(R.drawable.icon_nearby);
			tv_nearby.setTextColor(getResources().getColor(R.color.word_black));
			iv_rank.setImageResource(R.drawable.icon_rank);
			tv_rank.setTextColor(getResources().getColor(R.color.word_black));
			iv_profile.setImageResource(R.drawable.icon_profile);
			tv_profile.setTextColor(getResources().getColor(R.color.word_black));
			iv_mine.setImageResource(R.drawable.icon_mine_on);
			tv_mine.setTextColor(getResources().getColor(R.color.word_blue));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Taps on the tab already selected are ignored, which avoids a hide and show of the same
		// fragment.
		switch (v.getId()) {
		case R.id.ll_nearby:
			if (num != NEARBY)
				OnTabSelected(NEARBY);
			break;
		case R.id.ll_rank:
			if (num != RANK)
				OnTabSelected(RANK);
			break;
		case R.id.ll_profile:
			if (num != PROFILE)
				OnTabSelected(PROFILE);
			break;
		case R.id.ll_mine:
			if (num != MINE)
				OnTabSelected(MINE);
			break;
		default:
			break;
		}
	}

}
