/*
 * Edits a single value whose kind the caller picks through the "flag" extra, and returns the typed
 * text as the result. onCreate calls initviews before getdata because getdata writes into et_name
 * and tv_title. Flags "1" to "5" set the title, keyboard type and hint for nickname, height,
 * weight, emergency phone and the confirming phone entry. Confirming returns "name" and "flag"
 * under result code EDIT; the back button and back key finish without setting a result.
 */
package com.ixvoto.zhipao.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoto.zhipao.R;

public class EditActivity extends Activity implements OnClickListener {

	private ImageButton ibtn_back;
	private Button btn_ok;
	private EditText et_name;
	private Toast mToast;
	private TextView tv_title;
	
	/**
	 * Used as the result code in place of RESULT_OK, so the caller must compare resultCode with
	 * 0x11 (17).
	 */
	private final int EDIT = 0x11;
	private String name = "";
	private String flag = "1";
	private String hint = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		initviews();
		getdata();
	}
	
	private void getdata() {
		Intent it = getIntent();
		// Prefills the field with the current value passed in by the caller.
		name = it.getStringExtra("name");
		et_name.setText(name);
		
		flag = it.getStringExtra("flag");
		// Any flag other than "1" to "5" closes the screen at once without a result.
		if (flag.equals("1")) {
			tv_title.setText("修改昵称");
			et_name.setInputType(InputType.TYPE_CLASS_TEXT);
			hint = "请输入昵称";
			et_name.setHint(hint);
		} else if (flag.equals("2")) {
			tv_title.setText("修改身高");
			et_name.setInputType(InputType.TYPE_CLASS_NUMBER);
			hint = "请输入身高";
			et_name.setHint(hint);
		} else if (flag.equals("3")) {
			tv_title.setText("修改体重");
			et_name.setInputType(InputType.TYPE_CLASS_NUMBER);
			hint = "请输入体重";
			et_name.setHint(hint);
		} else if (flag.equals("4")) {
			tv_title.setText("紧急联系人手机");
			et_name.setInputType(InputType.TYPE_CLASS_PHONE);
			hint = "请输入紧急联系人手机号码";
			et_name.setHint(hint);
		} else if (flag.equals("5")) {
			tv_title.setText("确认紧急联系人手机");
			et_name.setInputType(InputType.TYPE_CLASS_PHONE);
			hint = "请再次输入紧急联系人手机号码";
			et_name.setHint(hint);
		} else {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
	}
	
	private void initviews() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		et_name = (EditText) findViewById(R.id.et_name);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		tv_title = (TextView) findViewById(R.id.tv_title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			String nn = et_name.getText().toString();
			// Empty input shows the field's hint as a toast and keeps the screen open.
			if (TextUtils.isEmpty(nn)) {
				showToast(hint);
			} else {
				name = nn;
				// The launching intent is reused, so its other extras go back to the caller along
				// with the new name and flag.
				Intent it = getIntent();
				it.putExtra("name", name);
				it.putExtra("flag", flag);
				setResult(EDIT, it);
				finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
			break;
		default:
			break;
		}
	}
	
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean action;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed by finishing with the slide animation; false is returned instead of
			// calling the superclass.
			action = false;
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		} else {
			action = super.onKeyDown(keyCode, event);
		}
		return action;
	}
}
