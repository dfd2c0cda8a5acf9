package com.ixvoto.zhipao.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.modes.MapTrack;
import com.ixvoto.zhipao.modes.TrackPoint;

import java.util.List;

import org.junit.Test;

public class JSONTrackTest extends AppTestBase {

	/** The portal's node list to tracks with their beacon points. */
	@Test
	public void tracksWithTheirNodes() {
		String json = "[{\"trail_id\":\"7\",\"trail_length\":\"400\",\"latitude\":\"39.9\",\"longitude\":\"116.4\","
				+ "\"list\":[{\"mac\":\"C4:BE:84:00:00:01\",\"latitude\":\"39.9009\",\"longitude\":\"116.4\"},"
				+ "{\"mac\":\"C4:BE:84:00:00:02\",\"latitude\":\"39.9\",\"longitude\":\"116.4012\"}]},"
				+ "{\"trail_id\":\"8\",\"trail_length\":\"null\",\"latitude\":\"\",\"longitude\":\"116.5\",\"list\":[]}]";
		List<MapTrack> tracks = new JSONTrack(json).getTrackList();
		assertEquals(2, tracks.size());
		MapTrack t = tracks.get(0);
		assertEquals("7|400|39.9|116.4", t.getId() + "|" + t.getLength() + "|" + t.getLat() + "|" + t.getLon());
		assertEquals(2, t.getPoints().size());
		TrackPoint p = t.getPoints().get(1);
		assertEquals("C4:BE:84:00:00:02|39.9|116.4012", p.getMac() + "|" + p.getLat() + "|" + p.getLon());
		MapTrack u = tracks.get(1);
		assertEquals("8||0", u.getId() + "|" + u.getLength() + "|" + u.getLat());
		assertTrue(u.getPoints().isEmpty());
	}
}
