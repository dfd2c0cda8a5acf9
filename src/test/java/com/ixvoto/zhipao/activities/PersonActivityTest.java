package com.ixvoto.zhipao.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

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

	static String get(String path) throws Exception {
		try (InputStream in = new URL(System.getProperty("zhipao.app") + path).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** Opens EditActivity from the row, types the text, presses ok and hands the result back. */
	static void edit(Activity from, int row, String text) {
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
		waitFor(() -> "50".equals(((TextView) p.findViewById(R.id.tv_weight)).getText().toString()));
		p.findViewById(R.id.btn_edit).performClick();
		edit(p, R.id.ll_nickname, "大明");
		edit(p, R.id.ll_height, "172");
		edit(p, R.id.ll_weight, "61");
		p.findViewById(R.id.ll_sex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_female).performClick();
		p.findViewById(R.id.ll_birth).performClick();
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dd.updateDate(1991, 2, 9);
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "1991-03-09".equals(((TextView) p.findViewById(R.id.tv_birth)).getText().toString()));
		p.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject info = new JSONObject(get("tapi/info/qry06001.action?username=" + MineFragmentTest.ME)).getJSONObject("personalInfo");
		assertEquals("大明|0|172|61|1991-03-09", info.getString("nick_name") + "|" + info.getString("gender") + "|"
				+ info.getString("height") + "|" + info.getString("weight") + "|" + info.getString("birthday"));
		// avatar from the album, through the crop screen
		p.findViewById(R.id.ll_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ll_album).performClick();
		Intent pick = nextStarted(p);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(p).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		Intent crop = nextStarted(p);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap bmp = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.RED);
		shadowOf(p).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		waitFor(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));
		ImageView pav = (ImageView) p.findViewById(R.id.iv_avatar);
		waitFor(() -> pav.getDrawable() instanceof RoundedDrawable);
		String img = new JSONObject(get("tapi/info/qry06001.action?username=" + MineFragmentTest.ME)).getJSONObject("personalInfo").getString("image_url");
		System.out.println("IMG " + img + " served " + new URL(System.getProperty("zhipao.avatar") + img).openStream().readAllBytes().length);
		p.findViewById(R.id.ibtn_back).performClick();
		shadowOf(track).receiveResult(pit, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		waitFor(() -> "大明".equals(((TextView) track.findViewById(R.id.tv_nickname)).getText().toString()));
		assertEquals(img, UserInfor.avatar);
		ImageView av = (ImageView) track.findViewById(R.id.iv_avatar);
		waitFor(() -> av.getDrawable() instanceof RoundedDrawable);
	}
}
