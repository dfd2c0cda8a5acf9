/*
 * Checks the profile screen. It edits nickname, height, weight, sex and birthday and saves them to
 * the server, then sets an avatar from the album or from the camera through the crop screen and
 * uploads it. It also checks that rows do nothing outside edit mode and that the retry layout
 * shows while the server is down. info() reads the stored profile back from the server, and the
 * Mine tab picks up the changes when the profile screen's result is handed back.
 */
package com.ixvoto.zhipao.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.ixvoto.zhipao.AppTestBase;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.fragments.MineFragmentTest;
import com.ixvoto.zhipao.modes.UserInfor;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer.RoundedDrawable;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PersonActivityTest extends AppTestBase {

	static JSONObject info() throws Exception {
		// Reads the stored profile straight from the server, so assertions check what was saved
		// and not only what the screen shows.
		return new JSONObject(serverGet("tapi/info/qry06001.action?username=" + MineFragmentTest.ME)).getJSONObject("personalInfo");
	}

	/** Opens EditActivity from the row, types the text, presses ok and hands the result back. */
	static void edit(Activity from, int row, String text) {
		// Each row starts EditActivity with its own extras. The test runs that activity itself and
		// hands its result code and intent back to the caller, as the system would after it
		// finishes.
		from.findViewById(row).performClick();
		Intent it = nextStarted(from);
		EditActivity e = Robolectric.buildActivity(EditActivity.class, it).setup().get();
		((EditText) e.findViewById(R.id.et_name)).setText(text);
		e.findViewById(R.id.btn_ok).performClick();
		assertTrue(e.isFinishing());
		shadowOf(from).receiveResult(it, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	@Test
	public void editProfileAndAvatarShowOnMine() throws Exception {
		startServer(MineFragmentTest.data(""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity track = MineFragmentTest.mineTab();
		track.findViewById(R.id.ll_person).performClick();
		Intent pit = nextStarted(track);
		PersonActivity p = Robolectric.buildActivity(PersonActivity.class, pit).setup().get();
		// The weight of 50 comes from the server, so seeing it means the profile request has
		// answered.
		waitFor(() -> "50".equals(text(p, R.id.tv_weight)));
		// Edit mode must be on before the rows open anything, as the second test shows.
		p.findViewById(R.id.btn_edit).performClick();
		edit(p, R.id.ll_nickname, "大明");
		edit(p, R.id.ll_height, "172");
		edit(p, R.id.ll_weight, "61");
		p.findViewById(R.id.ll_sex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_female).performClick();
		p.findViewById(R.id.ll_birth).performClick();
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 2 is March and the screen shows 1991-03-09.
		dd.updateDate(1991, 2, 9);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "1991-03-09".equals(text(p, R.id.tv_birth)));
		p.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject info = info();
		// Choosing female is stored as gender "0".
		assertEquals("大明|0|172|61|1991-03-09", info.getString("nick_name") + "|" + info.getString("gender") + "|"
				+ info.getString("height") + "|" + info.getString("weight") + "|" + info.getString("birthday"));
		// avatar from the album, through the crop screen
		p.findViewById(R.id.ll_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_album).performClick();
		Intent pick = nextStarted(p);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The album returns a content URI, and the app passes it on to the crop screen.
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = nextStarted(p);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop result carries its bitmap in the "data" extra, here a blank 150×150 image.
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.RGB_565)));
		waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
		ImageView pav = (ImageView) p.findViewById(R.id.iv_avatar);
		// The rounded drawable appears once the image loader has displayed the uploaded image.
		waitFor(() -> pav.getDrawable() instanceof RoundedDrawable);
		String img = info().getString("image_url");
		try (InputStream in = new URL(System.getProperty("zhipao.avatar") + img).openStream()) {
			byte[] jpeg = in.readAllBytes();
			// A stored JPEG starts with the bytes FF D8, and the length floor rules out an almost
			// empty file.
			assertTrue(jpeg.length > 100 && (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
		}
		p.findViewById(R.id.ibtn_back).performClick();
		// The Mine tab gets the profile screen's result as on a real return, and then shows the
		// new nickname and avatar.
		shadowOf(track).receiveResult(pit, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		waitFor(() -> "大明".equals(text(track, R.id.tv_nickname)));
		assertEquals(img, UserInfor.avatar);
		ImageView av = (ImageView) track.findViewById(R.id.iv_avatar);
		waitFor(() -> av.getDrawable() instanceof RoundedDrawable);
	}

	/** The phone's media provider, as far as Android's file-to-content conversion of the camera's output needs it. */
	public static class Media extends ContentProvider {
		static String scanned;
		@Override public Bundle call(String method, String arg, Bundle extras) {
			// The argument is the path of the file the camera was told to write. The test later
			// compares it with the crop screen's input.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void cameraAvatarAndInertRowsAndFailedLoad() throws Exception {
		startServer(MineFragmentTest.data(""));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The profile loaded is that of UserInfor.username, which is set here without a login.
		UserInfor.username = MineFragmentTest.ME;
		PersonActivity p = Robolectric.buildActivity(PersonActivity.class).setup().get();
		waitFor(() -> "50".equals(text(p, R.id.tv_weight)));
		// outside edit mode the rows open nothing
		p.findViewById(R.id.ll_nickname).performClick();
		p.findViewById(R.id.ll_sex).performClick();
		assertNull(nextStarted(p));
		// the camera writes to a file that the crop screen is then given
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		p.findViewById(R.id.ll_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_photo).performClick();
		Intent cam = nextStarted(p);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// The camera returns no data. The image is the file it was given.
		shadowOf(p).receiveResult(cam, Activity.RESULT_OK, null);
		Intent crop = nextStarted(p);
		// The crop screen receives the camera's file path itself, the same path the provider saw.
		assertEquals(Media.scanned, crop.getData().getPath());
		assertTrue(Media.scanned.endsWith(".jpg"));
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.RGB_565)));
		waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals("", info().getString("image_url"));
		// the server is down: the retry layout, no edit button
		server.stop();
		server = null;
		PersonActivity off = Robolectric.buildActivity(PersonActivity.class).setup().get();
		waitFor(() -> off.findViewById(R.id.ll_none).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, off.findViewById(R.id.btn_edit).getVisibility());
		// back up: the retry button loads the page
		startServer(MineFragmentTest.data(""));
		// The retry button reloads from the fresh server, then hides the retry layout and shows
		// the weight again.
		off.findViewById(R.id.btn_none).performClick();
		waitFor(() -> "50".equals(text(off, R.id.tv_weight)) && off.findViewById(R.id.ll_none).getVisibility() == View.GONE);
	}
}
