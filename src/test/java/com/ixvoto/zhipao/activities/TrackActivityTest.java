/*
 * Tests for TrackActivity's four tabs. openFromHome, also used by other tests, sets a logged-in
 * user, turns on LE support and the adapter, taps the track button on MainActivity and builds the
 * activity from the recorded intent. The test waits for the timing bar after a position fix, then
 * clicks each tab. It checks that only that tab's marker view is shown, its label is blue while
 * the rest are black, and its icon is the "on" drawable. Finally, the same map View and the timing
 * bar prove the nearby tab kept its state.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.fragments.NearbyFragmentTest;
import com.ixvoto.zhipao.modes.UserInfor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class TrackActivityTest extends AppTestBase {

	/** A logged-in user on the home page with Bluetooth LE on taps the track button. */
	public static TrackActivity openFromHome() {
		UserInfor.username = "13800138000";
		UserInfor.contact = "";
		Context ctx = RuntimeEnvironment.getApplication();
		// The LE feature flag and an enabled adapter are both set before MainActivity is built.
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter()).setEnabled(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ibtn_track).performClick();
		return Robolectric.buildActivity(TrackActivity.class, nextStarted(main)).setup().get();
	}

	public static BluetoothAdapter adapter() {
		return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
	}

	@Test
	public void tabsShowTheirFragmentsAndKeepState() throws Exception {
		startServer(NearbyFragmentTest.DATA);
		TrackActivity track = openFromHome();
		View map = track.findViewById(R.id.map);
		assertTrue(map.isShown());
		// The position fix at latitude 39.91, longitude 116.4 is what brings up the timing bar
		// awaited next.
		NearbyFragmentTest.fix(track, 39.91, 116.4);
		waitFor(() -> track.findViewById(R.id.ll_timing).isShown());
		// tab, its icon, a view only its fragment has, the icon when marked
		int[][] tabs = {{R.id.ll_rank, R.id.iv_rank, R.id.tv_rank, R.id.ll_sort, R.drawable.icon_rank_on},
				{R.id.ll_profile, R.id.iv_profile, R.id.tv_profile, R.id.ll_bmd, R.drawable.icon_profile_on},
				{R.id.ll_mine, R.id.iv_mine, R.id.tv_mine, R.id.ll_sos, R.drawable.icon_mine_on},
				{R.id.ll_nearby, R.id.iv_nearby, R.id.tv_nearby, R.id.map, R.drawable.icon_nearby_on}};
		for (int[] t : tabs) {
			track.findViewById(t[0]).performClick();
			runFor(100);
			for (int[] o : tabs) {
				View only = track.findViewById(o[3]);
				// A marker view that does not exist yet counts as not shown, so tabs never opened
				// pass as hidden.
				assertEquals(o == t, only != null && only.isShown());
				assertEquals(track.getResources().getColor(o == t ? R.color.word_blue : R.color.word_black),
						((TextView) track.findViewById(o[2])).getCurrentTextColor());
			}
			assertEquals(t[4], shadowOf(((ImageView) track.findViewById(t[1])).getDrawable()).getCreatedFromResId());
		}
		// assertSame requires the identical View object, so a rebuilt nearby fragment would fail
		// here.
		assertSame(map, track.findViewById(R.id.map));
		assertTrue(track.findViewById(R.id.ll_timing).isShown());
	}
}
