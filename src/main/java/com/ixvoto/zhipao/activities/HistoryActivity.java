/*
 * Screen listing every recorded run. It hides the action bar and shows MineFragment's static
 * listItems through a TextListAdapter. The back button closes it with a slide-right animation.
 */
package com.ixvoto.zhipao.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.adapters.TextListAdapter;
import com.ixvoto.zhipao.fragments.MineFragment;

/** 全部运动记录 **/
public class HistoryActivity extends Activity implements OnClickListener {

	private ImageButton ibtn_back;
	private ListView lv_history;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		lv_history = (ListView) findViewById(R.id.lv_history);
		// It loads nothing of its own: the rows are whatever MineFragment.listItems holds when
		// this screen is created, so MineFragment must have filled that list first.
		lv_history.setAdapter(new TextListAdapter(this, MineFragment.listItems));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			// This is called right after finish() so that the closing uses the slide-right pair
			// instead of the default transition.
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}
}
