/*
 * Tests for TestActivity, which lights one image per beacon as Bluetooth LE scan results arrive in
 * track order. The tests take the scan callback registered on Robolectric's shadow adapter and
 * call it directly or from another thread. They read each ImageView's tag to see which beacons are
 * lit. MACS[i] is the beacon that lights IMAGES[i].
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.ImageView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class TestActivityTest extends AppTestBase {
	static final String[] MACS = {"78:A5:04:83:98:C4", "78:A5:04:83:94:F9", "78:A5:04:83:8B:DA", "78:A5:04:88:39:87"};
	static final int[] IMAGES = {R.id.image1, R.id.image2, R.id.image3, R.id.image4};

	@Test
	public void beaconsLightInTurnAndASkipWarns() {
		BluetoothAdapter adapter = TrackActivityTest.adapter();
		shadowOf(adapter).setEnabled(true);
		TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
		// In the order 0,2,1,2,3 the second result skips beacon 1. Traced: 1000, then still 1000
		// with the off-track toast, then 1100, 1110 and 1111 as beacons 1, 2 and 3 arrive.
		int[] order = {0, 2, 1, 2, 3};
		String[] lit = {"1000", "1000", "1100", "1110", "1111"};
		for (int i = 0; i < order.length; i++) {
			// Each result reports RSSI -60 and an empty scan record.
			shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(MACS[order[i]]), -60, new byte[0]);
			runFor(10);
			String s = "";
			for (int id : IMAGES)
				s += ((ImageView) test.findViewById(id)).getTag();
			assertEquals(lit[i], s);
			if (i == 0)
				assertNull(ShadowToast.getTextOfLatestToast());
			if (i == 1) // skipped the second beacon
				assertEquals("您出了跑道", ShadowToast.getTextOfLatestToast());
		}
		// When the lap is done, the last image is drawn from the green circle resource.
		assertEquals(R.drawable.bg_circle_green,
				shadowOf(((ImageView) test.findViewById(R.id.image4)).getDrawable()).getCreatedFromResId());
	}

	/** On a device the scan results come on a binder thread; and scanning goes on after a pause. */
	@Test
	public void resultsOffTheMainThreadAndAfterResume() throws Exception {
		BluetoothAdapter adapter = TrackActivityTest.adapter();
		shadowOf(adapter).setEnabled(true);
		ActivityController<TestActivity> c = Robolectric.buildActivity(TestActivity.class).setup();
		// fromBinder returns null when the callback throws nothing on the other thread. The toast
		// from skipping to beacon 2 is checked only after runFor lets the main looper run.
		assertNull(fromBinder(adapter, 0));
		runFor(10);
		assertNull(fromBinder(adapter, 2));
		runFor(10);
		assertEquals("您出了跑道", ShadowToast.getTextOfLatestToast());
		c.pause().resume();
		// After a pause and resume, exactly one scan callback must be registered.
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	private static Throwable fromBinder(BluetoothAdapter adapter, int beacon) throws InterruptedException {
		// The one-element array carries the thrown value out of the lambda. join makes it readable
		// afterwards.
		Throwable[] failed = new Throwable[1];
		Thread binder = new Thread(() -> {
			try {
				shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(MACS[beacon]), -60, new byte[0]);
			} catch (Throwable t) {
				failed[0] = t;
			}
		});
		binder.start();
		binder.join();
		return failed[0];
	}
}
