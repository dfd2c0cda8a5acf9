package com.ixvoto.zhipao.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.Polyline;
import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.activities.TrackActivity;
import com.ixvoto.zhipao.activities.TrackActivityTest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NearbyFragmentTest extends AppTestBase {
	static final String TRACKS = "\"tracks\":[{\"id\":\"1\",\"name\":\"环\",\"length\":\"400\",\"latitude\":\"39.9\",\"longitude\":\"116.4\",\"nodes\":["
			+ "{\"mac\":\"C4:BE:84:00:00:01\",\"latitude\":\"39.9009\",\"longitude\":\"116.4\"},"
			+ "{\"mac\":\"C4:BE:84:00:00:02\",\"latitude\":\"39.9\",\"longitude\":\"116.4012\"},"
			+ "{\"mac\":\"C4:BE:84:00:00:03\",\"latitude\":\"39.8991\",\"longitude\":\"116.4\"},"
			+ "{\"mac\":\"C4:BE:84:00:00:04\",\"latitude\":\"39.9\",\"longitude\":\"116.3988\"}]},"
			+ "{\"id\":\"2\",\"name\":\"远\",\"length\":\"800\",\"latitude\":\"31.2\",\"longitude\":\"121.5\",\"nodes\":[]},"
			+ "{\"id\":\"3\",\"name\":\"北\",\"length\":\"200\",\"latitude\":\"39.99\",\"longitude\":\"116.4\",\"nodes\":["
			+ "{\"mac\":\"C4:BE:84:00:00:05\",\"latitude\":\"39.9901\",\"longitude\":\"116.4\"},"
			+ "{\"mac\":\"C4:BE:84:00:00:06\",\"latitude\":\"39.9899\",\"longitude\":\"116.4\"}]}]}";
	public static final String DATA = "{\"users\":[{\"username\":\"13800138000\",\"password\":\"1\",\"weight\":\"65\",\"sos\":\"13900139000\"}]," + TRACKS;

	TrackActivity track;

	/** A fix as AMapLocationClient hands it to the fragment's listener. */
	public static void fix(TrackActivity track, double lat, double lon) {
		AMapLocation loc = new AMapLocation("");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setErrorCode(0);
		((AMapLocationListener) track.getSupportFragmentManager().findFragmentById(R.id.fragments_track)).onLocationChanged(loc);
	}

	/** Beacon node n (1-4) seen by the radio at this rssi. */
	void see(int node, int rssi) {
		BluetoothAdapter adapter = TrackActivityTest.adapter();
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
			cb.onLeScan(adapter.getRemoteDevice("C4:BE:84:00:00:0" + node), rssi, new byte[0]);
	}

	String text(int id) {
		return ((TextView) track.findViewById(id)).getText().toString();
	}

	Object field(String name) throws Exception {
		Field f = NearbyFragment.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(track.getSupportFragmentManager().findFragmentById(R.id.fragments_track));
	}

	/** Each node marker's state: 0 gray, 1 green, 2 red. */
	@SuppressWarnings("unchecked")
	String marks() throws Exception {
		String s = "";
		for (Marker m : (List<Marker>) field("listMarks"))
			s += m.getObject();
		return s;
	}

	boolean scanning() {
		return !shadowOf(TrackActivityTest.adapter()).getLeScanCallbacks().isEmpty();
	}

	@Test
	public void runOnNearbyTrack() throws Exception {
		startServer(DATA);
		track = TrackActivityTest.openFromHome();
		fix(track, 39.91, 116.4);
		waitFor(() -> track.findViewById(R.id.ll_timing).isShown());
		assertEquals("0000", marks());
		Polyline line = (Polyline) field("polyline"); // the track's line, which clearMap removes
		assertEquals(4, line.getPoints().size());
		assertTrue(scanning());
		see(1, -60);
		runFor(1000);
		assertEquals("00:00:01", text(R.id.tv_timing));
		Thread.sleep(1100); // the server tells hops apart by their times, in seconds
		see(2, -60);
		waitFor(() -> text(R.id.tv_mileage).equals("0.1"));
		see(3, -60);
		waitFor(() -> text(R.id.tv_mileage).equals("0.2"));
		assertEquals("13.47", text(R.id.tv_calories)); // 65 kg x 0.2 km x 1.036
		assertNotEquals("0", text(R.id.tv_speed));
		assertEquals("1110", marks());
		see(4, -75); // too weak
		assertEquals("1110", marks());
		see(1, -60); // out of order: the track is drawn again from here
		assertEquals("1000", marks());
		assertNotSame(line, field("polyline"));
		assertEquals(4, ((Polyline) field("polyline")).getPoints().size());
		assertEquals("0", text(R.id.tv_mileage));
		assertTrue(track.findViewById(R.id.ibtn_sos).performLongClick());
		Intent call = shadowOf(track).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900139000", call.getDataString());
	}

	@Test
	public void onlyATrackWithinSixKilometresIsRun() throws Exception {
		startServer("{\"users\":[{\"username\":\"13800138000\",\"password\":\"1\"}]," + TRACKS);
		track = TrackActivityTest.openFromHome();
		fix(track, 39.96, 116.5); // over 9 km from every track
		AMap map = ((MapView) track.findViewById(R.id.map)).getMap();
		waitFor(() -> {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35, 116), 3));
			List<String> at = new ArrayList<>();
			for (Marker m : map.getMapScreenMarkers())
				at.add(m.getPosition().latitude + "," + m.getPosition().longitude);
			return at.contains("39.9,116.4") && at.contains("31.2,121.5");
		});
		assertFalse(track.findViewById(R.id.ll_timing).isShown());
		assertFalse(scanning());
		fix(track, 39.94, 116.4); // 4.4 km from track 1, 5.6 km from track 3: the nearest is run
		waitFor(() -> track.findViewById(R.id.ll_timing).isShown());
		assertEquals("0000", marks());
		assertTrue(scanning());
		// no contact saved for this user
		track.findViewById(R.id.ibtn_sos).performLongClick();
		assertEquals("尚未录入紧急联系人手机号码", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hopsGoToNeighboursAndWrapAroundTheCircle() throws Exception {
		startServer(DATA);
		track = TrackActivityTest.openFromHome();
		fix(track, 39.9, 116.4);
		waitFor(() -> track.findViewById(R.id.ll_timing).isShown());
		see(4, -60);
		see(1, -60); // last node to the first: next on the circle
		assertEquals("1001", marks());
		see(4, -60); // and back: a second visit turns red
		assertEquals("1002", marks());
		see(3, -60);
		assertEquals("1012", marks());
		see(4, -60);
		assertEquals("1011", marks());
		see(2, -60); // skips node 1: drawn again
		assertEquals("0100", marks());
	}

	@Test
	public void aBeaconSeenOnTheRadiosThreadIsHandledOnTheMainThread() throws Exception {
		startServer(DATA);
		track = TrackActivityTest.openFromHome();
		fix(track, 39.9, 116.4);
		waitFor(() -> track.findViewById(R.id.ll_timing).isShown());
		see(1, -60);
		Thread radio = new Thread(() -> see(3, -60)); // not next to node 1: the track is drawn again
		radio.start();
		radio.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0010", marks());
	}

	@Test
	public void tracksAreMarkedOnceAndALeftMapIsNotDrawn() throws Exception {
		startServer(DATA);
		track = TrackActivityTest.openFromHome();
		AMap map = ((MapView) track.findViewById(R.id.map)).getMap();
		for (int i = 0; i < 2; i++) {
			fix(track, 39.96, 116.5); // over 9 km from every track: all three are marked
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		}
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35, 116), 3));
		int marked = 0;
		for (Marker m : map.getMapScreenMarkers())
			marked += m.getPosition().longitude == 116.5 ? 0 : 1;
		assertEquals(3, marked);
		fix(track, 39.91, 116.4); // near track 1; the user leaves before its nodes arrive
		Thread.sleep(500);
		leave(track);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(scanning());
	}
}
