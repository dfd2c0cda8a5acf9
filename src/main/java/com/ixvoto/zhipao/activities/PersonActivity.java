/*
 * Shows the signed-in user's profile (avatar, nickname, sex, height, weight, birthday), fetches it
 * from the server with Volley on start, and lets the user edit and save it. onCreate runs
 * initviews, which fills the views from the static UserInfor cache, then getdata, which fetches
 * the server copy and refreshes both the views and UserInfor. Edits only change the TextViews
 * (through EditActivity results, the sex dialog and the date picker) until btn_ok sends them all
 * in one request. The avatar has its own path: camera or gallery, then crop, encode and upload.
 * Any successful save or upload sets isChange, which makes both back paths return the CHANGE
 * result code.
 */
package com.ixvoto.zhipao.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.data.UIDATA;
import com.ixvoto.zhipao.modes.UserInfor;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.yeyclude.tools.DensityUtil;
import com.yeyclude.views.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息
 *
 */
public class PersonActivity extends Activity implements OnClickListener {
	private ImageButton ibtn_back;
	private Button btn_edit, btn_none, btn_ok;
	private LinearLayout ll_none;
	private LinearLayout ll_avatar, ll_nickname, ll_sex, ll_height,
			ll_weight, ll_birth;
	private ImageView iv_avatar;
	private TextView tv_nickname, tv_sex, tv_height, tv_weight, tv_birth;
	// 修改数据
	private final int CHANGE = 18;
	/**
	 * Used both as the request code when starting EditActivity and as the result code that
	 * onActivityResult requires back from it.
	 */
	private final int EDIT = 17;
	// 访问
	private RequestQueue mQueue;
	private final String APP = URLDATA.APP;
	private final String AVATAR = URLDATA.AVATAR;
	/**
	 * Joined with APP and the username in getdata to build the profile query URL.
	 */
	private final String urls = "tapi/info/qry06001.action?username=";
	/**
	 * Path of the save request sent from the btn_ok branch of onClick; the edited fields are
	 * appended there as query parameters.
	 */
	private final String url1 = "tapi/info/del06001.action?username=";
	/**
	 * Path of the avatar upload in toUp; the URL-encoded Base64 image goes into the imagePath
	 * query parameter.
	 */
	private final String url2 = "tapi/info/del06002.action?username=";
	private ToastUtils tu;
	// 本地存储
	private SharedPreferences shared;
	private final String SP_NAME = "zhipao";
	private final String USERNAME = "username";
	/**
	 * Reloaded before every request from UserInfor, falling back to the value stored under
	 * USERNAME; if both are empty, no request is sent.
	 */
	private String username = "";
	// 图片
	private DisplayImageOptions options;
	/**
	 * These three codes chain together: a camera (11) or gallery (12) result starts the crop
	 * activity, and the crop result (13) is saved and uploaded.
	 */
	private final int PHOTOHRAPH = 11; // 拍照
	private final int PHOTOZOOM = 12; // 相册
	private final int PHOTORESOULT = 13; // 结果
	private final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Replaced with a millisecond-timestamp name each time a source is picked in AvatarDialog. The
	 * camera output, the saved crop and the local file shown after upload therefore all share one
	 * name until the next pick.
	 */
	private String AVA = "avatar.jpg"; // 文件存储名
	/**
	 * Last cropped bitmap; it is recycled in onDestroy.
	 */
	private Bitmap photo = null;
	/**
	 * Shared by SexDialog and AvatarDialog; each button listener dismisses whichever dialog was
	 * created last.
	 */
	private Dialog dialog = null;
	// 状态
	private boolean isEdit = false;
	/**
	 * Set after a successful save or upload and never cleared, so once set, leaving the screen
	 * always reports CHANGE to the caller.
	 */
	private boolean isChange = false;
	// 时间
	private int mYear, mDay, mMonth;
	/**
	 * Created in initviews from mode1; parses the birthday text so the date picker can open on the
	 * stored date.
	 */
	private SimpleDateFormat matter1;
	/**
	 * Reused by showToast, so a new message replaces the visible one instead of queueing another
	 * toast.
	 */
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		// initviews must run first, because getdata uses shared, mQueue and options, which it
		// creates.
		initviews();
		getdata();// 数据
	}

	private void initviews() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);

		btn_edit = (Button) findViewById(R.id.btn_edit);
		btn_edit.setOnClickListener(this);

		ll_none = (LinearLayout) findViewById(R.id.ll_none);
		btn_none = (Button) findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		// 头像
		ll_avatar = (LinearLayout) findViewById(R.id.ll_avatar);
		ll_avatar.setOnClickListener(this);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		ll_nickname = (LinearLayout) findViewById(R.id.ll_nickname);
		ll_nickname.setOnClickListener(this);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		ll_sex = (LinearLayout) findViewById(R.id.ll_sex);
		ll_sex.setOnClickListener(this);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		ll_height = (LinearLayout) findViewById(R.id.ll_height);
		ll_height.setOnClickListener(this);
		tv_height = (TextView) findViewById(R.id.tv_height);
		ll_weight = (LinearLayout) findViewById(R.id.ll_weight);
		ll_weight.setOnClickListener(this);
		tv_weight = (TextView) findViewById(R.id.tv_weight);
		ll_birth = (LinearLayout) findViewById(R.id.ll_birth);
		ll_birth.setOnClickListener(this);
		tv_birth = (TextView) findViewById(R.id.tv_birth);

		// Every request is tagged with this activity, so cancelAll(this) in onDestroy drops any
		// still pending.
		mQueue = Volley.newRequestQueue(this);
		shared = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// An empty URI or a failed load shows the default avatar drawable; images are decoded as
		// RGB_565 and scaled EXACTLY, and disk caching is on.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.bg_null_avatar)
				.showImageOnFail(R.drawable.bg_null_avatar)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(300))// 图片加载完成后渐入的动画时间
				.displayer(
						new RoundedBitmapDisplayer(DensityUtil.dip2px(this, 34.0F)))// 圆角图片
				.build();

		// 初始化数据
		String ava = UserInfor.avatar;
		// Shows the cached avatar before the server answers; the literal text "null" counts as no
		// avatar, as it does in getdata.
		if (TextUtils.isEmpty(ava) || ava.equals("null")) {
			iv_avatar.setImageResource(R.drawable.bg_null_avatar);
		} else {
			ImageLoader.getInstance().displayImage(AVATAR + ava, iv_avatar,
					options);
		}
		String nickname = UserInfor.nickname;
		if (!TextUtils.isEmpty(nickname)) {
			tv_nickname.setText(nickname);
		}
		String sex = UserInfor.sex;
		// "1" shows 男 and "0" shows 女; any other value leaves the layout's default text.
		if (sex.equals("1")) {
			tv_sex.setText("男");
		} else if (sex.equals("0")) {
			tv_sex.setText("女");
		}
		// 生成时间
		Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
		// Today's date seeds the picker; onCreateDialog replaces it when a birthday can be parsed.
		mYear = dateAndTime.get(Calendar.YEAR);
		mMonth = dateAndTime.get(Calendar.MONTH);
		mDay = dateAndTime.get(Calendar.DAY_OF_MONTH);

		matter1 = new SimpleDateFormat(mode1);
	}

	/**
	 * 获取数据
	 */
	private void getdata() {
		username = UserInfor.username;
		// Same username lookup as toUp and the save branch of onClick: the in-memory value first,
		// then shared preferences.
		if (TextUtils.isEmpty(username)) {
			username = shared.getString(USERNAME, "");
		}
		if (TextUtils.isEmpty(APP) || TextUtils.isEmpty(urls)
				|| TextUtils.isEmpty(username)) {
			// Returning here sends nothing, so the views keep the cached values and no progress or
			// error state is shown.
			return;
		}
		String url = APP + urls + username;

		tu = new ToastUtils(PersonActivity.this);
		tu.showToastAlong();
		StringRequest stringRequest = new StringRequest(url,
				new Listener<String>() {

					@Override
					public void onResponse(String result) {
						// An empty body, "null" or "{}" counts as a failed load: failShow hides
						// both the retry panel and the edit button.
						if (TextUtils.isEmpty(result) || result.equals("null")
								|| result.equals("{}")) {
							showToast("返回值为空");
							failShow();
						} else {
							try {
								JSONObject json = new JSONObject(result);
								// This response and the save response report success in "state";
								// the upload response uses "status".
								String rcode = json.getString("state");
								// "1" means success; any other non-empty state shows the server's
								// message; an empty state shows a generic error.
								if (rcode.equals("1")) {
									JSONObject js = json
											.getJSONObject("personalInfo");

									// 头像
									String ava = js.getString("image_url");
									if (TextUtils.isEmpty(ava)
											|| ava.equals("null")) {
										iv_avatar
												.setImageResource(R.drawable.bg_null_avatar);
									} else {
										ImageLoader.getInstance()
												.displayImage(AVATAR + ava,
														iv_avatar, options);
										// The cached avatar is updated only for a real path, so an
										// empty server value shows the placeholder but keeps the
										// old cache entry.
										UserInfor.avatar = ava;
									}

									// 昵称
									String name = js.getString("nick_name");
									// The text "null" becomes an empty field. The view is always
									// set, but UserInfor.nickname changes only for a non-empty
									// name.
									if (name.equals("null")) {
										name = "";
									}
									if (!TextUtils.isEmpty(name)) {
										UserInfor.nickname = name;
									}
									tv_nickname.setText(name);
									// A gender other than "1" or "0" leaves both tv_sex and
									// UserInfor.sex unchanged.
									String sex = js.getString("gender");
									if (sex.equals("1")) {
										tv_sex.setText("男");
										UserInfor.sex = sex;
									} else if (sex.equals("0")) {
										tv_sex.setText("女");
										UserInfor.sex = sex;
									}
									String height = js.getString("height");
									if (height.equals("null")) {
										height = "";
									}
									tv_height.setText(height);
									String weight = js.getString("weight");
									if (weight.equals("null")) {
										weight = "";
									}
									tv_weight.setText(weight);
									String birth = js.getString("birthday");
									if (birth.equals("null")) {
										birth = "";
									}
									tv_birth.setText(birth);

									successShow();
									// 修改
									realname = js.getString("real_name");
									steplength = js.getString("step_length");
									if (realname.equals("null"))
										realname = "";
									if (steplength.equals("null"))
										steplength = "";
								} else if (!TextUtils.isEmpty(rcode)) {
									showToast(json.getString("message"));
									failShow();
								} else {
									showToast("返回状态错误");
									failShow();
								}
							} catch (JSONException e1) {
								Log.e("json", "==>" + e1.getMessage());
								showToast("数据解析错误");
								failShow();
							}
						}
						// Runs after every branch of the success handler, including a parse error.
						tu.cancel();
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						Log.e("error", "==>" + e.toString());
						tu.cancel();
						// Unlike failShow, failClient makes ll_none visible, so the user can retry
						// through btn_none.
						failClient();
					}
				});
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}

	/**
	 * 上传图片
	 * 
	 * @param ava 编码后的图片数据
	 */
	private void toUp(String ava) {
		username = UserInfor.username;
		if (TextUtils.isEmpty(username)) {
			username = shared.getString(USERNAME, "");
		}
		if (TextUtils.isEmpty(ava) || TextUtils.isEmpty(AVA)
				|| TextUtils.isEmpty(url2)
				|| TextUtils.isEmpty(username)) {
			return;
		}
		// The caller has already URL-encoded the image, so it is appended as is.
		String url = APP + url2 + username + "&imagePath=" + ava;
		tu = new ToastUtils(PersonActivity.this, "正在上传");
		tu.showToastAlong();
		StringRequest stringRequest = new StringRequest(url,
				new Listener<String>() {

					@Override
					public void onResponse(String result) {
						// Here the request is cancelled first, before the body is checked.
						tu.cancel();
						if (TextUtils.isEmpty(result) || result.equals("null")
								|| result.equals("{}")) {
							showToast("返回值为空");
						} else {
							try {
								JSONObject json = new JSONObject(result);
								String rcode = json.getString("status");
								if (rcode.equals("1")) {
									showToast(json.getString("message"));
									isChange = true;
									// On success the local cropped file is shown instead of a
									// server URL, and UserInfor.avatar is not updated.
									String pp = UIDATA.SDPATH + AVA;
									String imageUrl = Scheme.FILE.wrap(pp);
									ImageLoader.getInstance().displayImage(
											imageUrl, iv_avatar, options);
								} else if (!TextUtils.isEmpty(rcode)) {
									showToast(json.getString("message"));
								} else {
									showToast("返回状态错误");
								}
							} catch (JSONException e1) {
								Log.e("json", "==>" + e1.getMessage());
								showToast("数据解析错误");
							}
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError e) {
						Log.e("error", "==>" + e.toString());
						tu.cancel();
						showToast(getResources().getString(
								R.string.http_client_false));
					}
				}) {

			@Override
			public RetryPolicy getRetryPolicy() {
				// Gives this image-carrying request a 20000 ms timeout in place of Volley's
				// default, keeping the default retry count and backoff.
				RetryPolicy retryPolicy = new DefaultRetryPolicy(20000,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
				return retryPolicy;
			};

		};
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			// The original intent is returned with CHANGE only if something was saved; otherwise
			// finish leaves the default result.
			if (isChange) {
				Intent it = getIntent();
				setResult(CHANGE, it);
			}
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.btn_none:
			// Reached from the retry button that failClient shows.
			getdata();// 重新获取数据
			break;
		case R.id.btn_ok:
			username = UserInfor.username;
			if (TextUtils.isEmpty(username)) {
				username = shared.getString(USERNAME, "");
			}
			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(APP)
					|| TextUtils.isEmpty(url1)) {
				return;
			}
			String nickname = tv_nickname.getText().toString();
			String sex = tv_sex.getText().toString();
			String gender;
			// Turns the displayed sex back into the server code; if the view holds neither label,
			// the cached UserInfor.sex is sent.
			if (sex.equals("男")) {
				gender = "1";
			} else if (sex.equals("女")) {
				gender = "0";
			} else {
				gender = UserInfor.sex;
			}
			// The birthday field is overwritten with the view text, which the date picker writes
			// in yyyy-MM-dd form.
			birthday = tv_birth.getText().toString();
			String he = tv_height.getText().toString();
			String we = tv_weight.getText().toString();

			// Falls back to the raw text if encoding throws; Java platforms must support UTF-8, so
			// the catch is not expected to run.
			String nick = nickname;
			try {
				nick = URLEncoder.encode(nickname, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("nick", "==>" + e.getMessage());
			}
			String real = realname;
			try {
				real = URLEncoder.encode(realname, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e("real", "==>" + e.getMessage());
			}
			// Example: the nickname 跑者 is sent as nickName=%E8%B7%91%E8%80%85. The other values
			// are taken from the views, or from the stored realname and steplength.
			String url = APP + url1 + username + "&nickName=" + nick
					+ "&realName=" + real + "&gender=" + gender + "&birthday="
					+ birthday + "&height=" + he + "&weight=" + we
					+ "&stepLength=" + steplength;
			tu = new ToastUtils(PersonActivity.this, "正在修改");
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Listener<String>() {

						@Override
						public void onResponse(String result) {
							if (TextUtils.isEmpty(result)
									|| result.equals("null")
									|| result.equals("{}")) {
								showToast("返回值为空");
							} else {
								try {
									JSONObject json = new JSONObject(result);
									String rcode = json.getString("state");
									// On success the nickname and sex caches are refreshed from
									// the views (height and weight are not cached), isChange is
									// set, and edit mode ends.
									if (rcode.equals("1")) {
										showToast(json.getString("message"));
										// 修改数据
										String nick = tv_nickname.getText()
												.toString();
										if (!TextUtils.isEmpty(nick)) {
											UserInfor.nickname = nick;
										}
										String sex = tv_sex.getText()
												.toString();
										if (sex.equals("男")) {
											UserInfor.sex = "1";
										} else if (sex.equals("女")) {
											UserInfor.sex = "0";
										}
										isChange = true;
										isEdit = false;
										toEdit();
									} else if (!TextUtils.isEmpty(rcode)) {
										showToast(json.getString("message"));
									} else {
										showToast("返回状态错误");
									}
								} catch (JSONException e1) {
									Log.e("json", "==>" + e1.getMessage());
									showToast("数据解析错误");
								}
							}
							tu.cancel();
						}
					}, new ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError e) {
							Log.e("error", "==>" + e.toString());
							tu.cancel();
							showToast(getResources().getString(
									R.string.http_client_false));
						}
					});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
			break;
		case R.id.ll_birth:
			// Activity.showDialog keeps the dialog it creates for an id. onCreateDialog, and its
			// seeding from birthday, therefore runs only the first time.
			if (isEdit) {
				birthday = tv_birth.getText().toString();
				showDialog(1);
			}
			break;
		case R.id.ll_height:
			if (isEdit) {
				// The flag tells onActivityResult which view the returned text belongs to: 1
				// nickname, 2 height, 3 weight.
				Intent it = new Intent(PersonActivity.this, EditActivity.class);
				it.putExtra("name", tv_height.getText().toString());
				it.putExtra("flag", "2");
				startActivityForResult(it, EDIT);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.ll_weight:
			if (isEdit) {
				Intent it = new Intent(PersonActivity.this, EditActivity.class);
				it.putExtra("name", tv_weight.getText().toString());
				it.putExtra("flag", "3");
				startActivityForResult(it, EDIT);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.btn_edit:
			// Turns on edit mode, which the field rows check before opening an editor. The avatar
			// row ignores isEdit and always opens its dialog.
			isEdit = true;
			toEdit();
			break;
		case R.id.ll_avatar:
			AvatarDialog();
			break;
		case R.id.ll_nickname:
			if (isEdit) {
				Intent it = new Intent(PersonActivity.this, EditActivity.class);
				// Unlike height and weight, the nickname editor is given the cached UserInfor
				// value rather than the view text.
				it.putExtra("name", UserInfor.nickname);
				it.putExtra("flag", "1");
				startActivityForResult(it, EDIT);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.ll_sex:
			if (isEdit) {
				SexDialog();
			}
			break;
		default:
			break;
		}
	}

	private void toEdit() {
		// Shows either edit or save: btn_edit outside edit mode, btn_ok inside it.
		if (isEdit) {
			btn_edit.setVisibility(View.GONE);
			btn_ok.setVisibility(View.VISIBLE);
		} else {
			btn_ok.setVisibility(View.GONE);
			btn_edit.setVisibility(View.VISIBLE);
		}
	}

	private void successShow() {
		// Loaded: hides the retry panel and allows editing.
		ll_none.setVisibility(View.GONE);
		btn_edit.setVisibility(View.VISIBLE);
	}

	private void failShow() {
		// Server answered but data was unusable: no retry panel and no editing.
		ll_none.setVisibility(View.GONE);
		btn_edit.setVisibility(View.GONE);
	}

	private void failClient() {
		// Network error: shows the retry panel and hides editing.
		ll_none.setVisibility(View.VISIBLE);
		btn_edit.setVisibility(View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// EditActivity must answer with EDIT as its result code and return the flag it was given,
		// or the value is ignored.
		if (requestCode == EDIT && resultCode == EDIT && data != null) {
			String f = data.getStringExtra("flag");
			if (f.equals("1")) {
				tv_nickname.setText(data.getStringExtra("name"));
			} else if (f.equals("2")) {
				tv_height.setText(data.getStringExtra("name"));
			} else if (f.equals("3")) {
				tv_weight.setText(data.getStringExtra("name"));
			}
		}
		// The camera writes to SDPATH + AVA through EXTRA_OUTPUT. This check comes before the
		// null-data return because the camera result may carry no intent.
		if (requestCode == PHOTOHRAPH && resultCode == RESULT_OK) {
			startPhotoZoom(Uri.fromFile(new File(UIDATA.SDPATH + AVA)));
		}
		if (data == null)
			return;
		// The picked image's URI goes straight to the crop step.
		if (requestCode == PHOTOZOOM) {
			startPhotoZoom(data.getData());
		}
		// Because the crop was asked for with return-data, the 150x150 bitmap arrives in the
		// extras under "data".
		if (requestCode == PHOTORESOULT) {
			Bundle extras = data.getExtras();
			if (extras != null) {
				photo = extras.getParcelable("data");
				// 创建流对象

				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// The bitmap is compressed twice at JPEG quality 60: into memory for the Base64
				// upload, and below into the file that a successful upload then displays.
				photo.compress(Bitmap.CompressFormat.JPEG, 60, stream);// 转换Bitmap为二进制流stream
				byte[] bytes = stream.toByteArray();
				// 转换字符串
				String tp = Base64.encodeToString(bytes, Base64.DEFAULT);

				// Any earlier file with the same name is deleted before the new crop is written.
				File f = new File(UIDATA.SDPATH + AVA);
				if (f.exists()) {
					f.delete();
				}
				try {
					FileOutputStream out = new FileOutputStream(f);
					photo.compress(Bitmap.CompressFormat.JPEG, 60, out);
					out.flush();
					out.close();
				} catch (FileNotFoundException e) {
					Log.e("not found", "==>" + e.toString());
				} catch (IOException e) {
					Log.e("io", "==>" + e.toString());
				}
				String encoded = null;
				try {
					// Base64.DEFAULT output can contain '+', '/', '=' and line breaks;
					// URL-encoding keeps them intact in the query. For example, "a+b/=" becomes
					// "a%2Bb%2F%3D". Upload happens only if encoding succeeds.
					encoded = URLEncoder.encode(tp, "UTF-8");
					toUp(encoded);
				} catch (UnsupportedEncodingException e) {
					Log.e("url encode", "==>" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Holds the text onCreateDialog parses; it is set from tv_birth before the picker is shown and
	 * again when saving.
	 */
	private String birthday = "";
	private final String mode1 = "yyyy-MM-dd";

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 1, the birthday picker, is handled; any other id gets null.
		switch (id) {
		case 1:
			if (!TextUtils.isEmpty(birthday)) {
				Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
				// If parsing fails, dateAndTime keeps the current date, so the picker opens on
				// today.
				try {
					Date d1 = matter1.parse(birthday);
					dateAndTime.setTime(d1);
				} catch (ParseException e) {
					Log.e("日期转化", e.toString());
				}
				mYear = dateAndTime.get(Calendar.YEAR);
				mMonth = dateAndTime.get(Calendar.MONTH);
				mDay = dateAndTime.get(Calendar.DAY_OF_MONTH);
			}

			DatePickerDialog dialog = new DatePickerDialog(this,
					mDateSetListener, mYear, mMonth, mDay);
			DatePicker dp = dialog.getDatePicker();
			Date nd = new Date();
			// Dates after the current moment cannot be picked.
			dp.setMaxDate(nd.getTime());
			return dialog;
		}
		return null;
	}

	/**
	 * Writes the picked date back as text in mode1 form, so it can be parsed again later and sent
	 * as is when saving.
	 */
	private OnDateSetListener mDateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			String mm = "", dd = "";
			// monthOfYear is zero-based, so values up to 8 are January to September and need a
			// leading zero. Example: year 1990, monthOfYear 2, day 5 gives "1990-03-05".
			if (monthOfYear <= 8) {
				mMonth = monthOfYear + 1;
				mm = "0" + mMonth;
			} else {
				mMonth = monthOfYear + 1;
				mm = String.valueOf(mMonth);
			}
			if (dayOfMonth <= 9) {
				mDay = dayOfMonth;
				dd = "0" + mDay;
			} else {
				mDay = dayOfMonth;
				dd = String.valueOf(mDay);
			}
			String date = new StringBuilder().append(mYear).append("-")
					.append(mm).append("-").append(dd).toString();
			tv_birth.setText(date);
		}
	};

	/**
	 * 性别
	 */
	@SuppressLint("InflateParams")
	protected void SexDialog() {
		// Picking a sex changes only tv_sex; nothing is sent until btn_ok.
		View sexView = LayoutInflater.from(this).inflate(R.layout.view_sex,
				null);
		Button btn_male, btn_female;
		btn_male = (Button) sexView.findViewById(R.id.btn_male);
		btn_female = (Button) sexView.findViewById(R.id.btn_female);
		dialog = new AlertDialog.Builder(this).setView(sexView).create();
		btn_male.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				tv_sex.setText("男");
			}
		});
		btn_female.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				tv_sex.setText("女");
			}
		});
		dialog.show();
	}

	/**
	 * 头像对话框
	 */
	@SuppressLint("InflateParams")
	protected void AvatarDialog() {
		View avaView = LayoutInflater.from(this).inflate(R.layout.view_avatar,
				null);
		LinearLayout ll_photo, ll_album;
		ll_photo = (LinearLayout) avaView.findViewById(R.id.ll_photo);
		ll_album = (LinearLayout) avaView.findViewById(R.id.ll_album);
		dialog = new AlertDialog.Builder(this).setView(avaView).create();
		ll_photo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					// If checking or creating the directory throws IOException, the error is
					// logged and no camera is started.
					if (!UIDATA.isFileExist("")) {
						UIDATA.createSDDir("");
					}
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// A new name per pick keeps each capture in its own file under SDPATH.
					AVA = new StringBuilder()
							.append(String.valueOf(System.currentTimeMillis()))
							.append(".jpg").toString();
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(UIDATA.SDPATH + AVA)));
					startActivityForResult(openCameraIntent, PHOTOHRAPH);
				} catch (IOException e1) {
					Log.e("isFileExist", "==>" + e1.getMessage());
				}
			}
		});
		ll_album.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					if (!UIDATA.isFileExist("")) {
						UIDATA.createSDDir("");
					}
					// Gallery pick limited to images; the result returns under PHOTOZOOM and goes
					// on to cropping.
					Intent intent = new Intent("android.intent.action.PICK",
							null);
					AVA = new StringBuilder()
							.append(String.valueOf(System.currentTimeMillis()))
							.append(".jpg").toString();
					intent.setDataAndType(Media.EXTERNAL_CONTENT_URI,
							IMAGE_UNSPECIFIED);
					startActivityForResult(intent, PHOTOZOOM);
				} catch (IOException e1) {
					Log.e("isFileExist", "==>" + e1.getMessage());
				}
			}
		});
		dialog.show();
	}

	/**
	 * 调用系统的裁剪功能
	 * 
	 * @param uri 要裁剪的图片
	 */
	private void startPhotoZoom(Uri uri) {
		// Asks the system crop activity for a square 150x150 crop returned as a bitmap in the
		// result extras, not as a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);

		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 150);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the tagged requests keeps their listeners from touching views after the
		// activity is gone.
		if (mQueue != null) {
			mQueue.cancelAll(this);
		}
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
		super.onDestroy();
	}

	private void showToast(String msg) {
		// The first call creates a centred toast; later calls only change its text before showing
		// it again.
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
		// The back key repeats what ibtn_back does. It returns false after finishing, so the event
		// is not passed to the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isChange) {
				Intent it = getIntent();
				setResult(CHANGE, it);
			}
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 修改
	private String realname = "", steplength = "";
}
