/*
 * Shows a map of nearby tracks and follows the user along one of them by recognising Bluetooth LE
 * beacons at its stations. Each AMap location fix calls toGetMapPoint. The server's track list
 * then either draws the nearest track within 6000 m as stations, which turns tracking on and
 * starts BLE scanning, or draws one marker per track. While tracking, a strong beacon is matched
 * to a station by MAC address. A step to an adjacent station recolours its marker and uploads that
 * segment's times and length, while a jump to any other station redraws the route and resets the
 * timer. The state shared by these paths is isTrack, lastP, the index-aligned listPoints/listMarks
 * and the timing strings.
 */
package com.ixvoto.zhipao.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.AMap.OnMapLoadedListener;
import com.amap.api.maps2d.AMap.OnMarkerClickListener;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.LocationSource.OnLocationChangedListener;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.amap.api.maps2d.model.Polyline;
import com.amap.api.maps2d.model.PolylineOptions;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ixvoto.zhipao.MyApp;
import com.ixvoto.zhipao.R;
import com.ixvoto.zhipao.data.URLDATA;
import com.ixvoto.zhipao.modes.MapTrack;
import com.ixvoto.zhipao.modes.TrackPoint;
import com.ixvoto.zhipao.modes.UserInfor;
import com.ixvoto.zhipao.tools.CountWatch;
import com.ixvoto.zhipao.tools.JSONTrack;
import com.yeyclude.tools.DensityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFragment extends Fragment implements
		OnClickListener, OnMapLoadedListener, LocationSource,
		AMapLocationListener, OnMarkerClickListener {
	private MapView mapView;
	private AMap aMap;
	private ImageButton ibtn_back;
	private ImageButton ibtn_sos;
	private LinearLayout ll_timing;
	private Button btn_enter;
	private TextView tv_timing;
	private TextView tv_mileage;
	private TextView tv_speed;
	private TextView tv_calories;
	private Polyline polyline;
	private Toast mToast;
	private MyApp app;
	private RequestQueue mQueue;
	private SharedPreferences shared;
	/**
	 * Earth radius in metres, so getNearby returns distances in metres that can be compared with
	 * its 6000 limit.
	 */
	private final double RE = 6370996.81;
	/**
	 * Used only for converting degrees to radians in getNearby.
	 */
	private final double PI = 3.1415926;
	private final String APP = URLDATA.APP;
	private final String APP2 = URLDATA.APP2;
	/**
	 * The query suffix appended to APP2 by toGetMapPoint; url1 to url3 are appended to APP
	 * together with a username.
	 */
	private final String urls = "?action=app&do=node";
	private final String url1 = "tapi/info/qry06003.action?username=";
	private final String url2 = "tapi/data/del10001.action?&username=";
	private final String url3 = "tapi/data/qry10002.action?&username=";
	private final String SP_NAME = "zhipao";
	private final String USERNAME = "username";
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True once a nearby track's stations are drawn and BLE scanning has started; it controls the
	 * scan callback, onResume and onLocationChanged.
	 */
	private boolean isTrack = false;
	private List<MapTrack> listItems;
	/**
	 * The stations of the track in use; listMarks is rebuilt in the same loop, so listMarks.get(i)
	 * is always the marker for listPoints.get(i).
	 */
	private List<TrackPoint> listPoints;
	private List<Marker> listMarks;
	private CountWatch cw;
	/**
	 * -1 means no station has been reached yet in the current run; otherwise it is the index of
	 * the last station reached.
	 */
	private int lastP = -1;
	/**
	 * tId, tLength, sTime and eTime make up the query string of each segment upload in toUpdata.
	 */
	private String tId = "";
	private String tLength = "";
	private String sTime = "";
	private String eTime = "";
	private SimpleDateFormat matter;
	/**
	 * The %20 is literal text to SimpleDateFormat, so the formatted time already has an encoded
	 * space and can go straight into a URL.
	 */
	private final String mode = "yyyy-MM-dd%20HH:mm:ss";
	/**
	 * These flags mark an upload request as in flight; toUpdata skips sending that request again
	 * until the response or error clears the flag.
	 */
	private boolean isOnUrl1 = false;
	private boolean isOnUrl2 = false;
	/**
	 * When true, the first and last stations count as neighbours, so a track can be run as a loop.
	 */
	private boolean isCircle = true;
	/**
	 * Gates toGetLength, so tLength is set only while this is true.
	 */
	private boolean isStable = true;
	private final int REQUEST_ENABLE_BT = 16;
	private boolean mScanning = false;
	private OnLocationChangedListener mListener;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	/**
	 * bitmap0, bitmap1 and bitmap2 are the station icons for the tag values 0, 1 and 2 set in
	 * setLast; bitmap marks whole tracks in toDrawTrack.
	 */
	private BitmapDescriptor bitmap1 = null;
	private BitmapDescriptor bitmap2 = null;
	private BitmapDescriptor bitmap0 = null;
	private BitmapDescriptor bitmap = null;
	
	@Override  
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {    
		View mainView = inflater.inflate(R.layout.fragment_nearby, container,
				false);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
		mapView = (MapView) mainView.findViewById(R.id.map);
		// The MapView must receive onCreate before getMap is called on it.
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		// setUpMap runs only when no map handle exists yet, so listeners are registered once per
		// instance.
		if (aMap == null) {
			aMap = mapView.getMap();
			setUpMap();
		}
		ibtn_back = (ImageButton) mainView.findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ll_timing = (LinearLayout) mainView.findViewById(R.id.ll_timing);
		ibtn_sos = (ImageButton) mainView.findViewById(R.id.ibtn_sos);
		// A long press dials the number in UserInfor.contact with ACTION_CALL; getdata fills that
		// number from the server.
		ibtn_sos.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				String sos = UserInfor.contact;
				if (!TextUtils.isEmpty(sos)) {
					Intent it = new Intent();
					it.setAction("android.intent.action.CALL");
					it.setData(Uri.parse("tel:" + sos));
					startActivity(it);
				} else {
					showToast("尚未录入紧急联系人手机号码");
				}
				return true;
			}
		});
		btn_enter = (Button) mainView.findViewById(R.id.btn_enter);
		btn_enter.setOnClickListener(this);
		tv_timing = (TextView) mainView.findViewById(R.id.tv_timing);
		tv_mileage = (TextView) mainView.findViewById(R.id.tv_mileage);
		tv_speed = (TextView) mainView.findViewById(R.id.tv_speed);
		tv_calories = (TextView) mainView.findViewById(R.id.tv_calories);
		// 初始化蓝牙
		final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(
						Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// The answer to this request arrives in onActivityResult under REQUEST_ENABLE_BT.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		}
		bitmap = BitmapDescriptorFactory.fromResource(R.drawable.icon_gcoding);
		bitmap0 = BitmapDescriptorFactory.fromResource(R.drawable.bg_gray);
		bitmap1 = BitmapDescriptorFactory.fromResource(R.drawable.bg_green);
		bitmap2 = BitmapDescriptorFactory.fromResource(R.drawable.bg_red);
		//初始化工作,和获取数据
		mQueue = Volley.newRequestQueue(getActivity());
		shared = getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		matter = new SimpleDateFormat(mode);
		// The stopwatch writes into tv_timing; setLast, toAgain and toDrawTrack start and stop it.
		cw = new CountWatch(tv_timing);
		// initviews resets the counters and hides the panels before getdata loads the emergency
		// contact.
		initviews();
		getdata();
		return mainView;

	}

	/**
	 * 初始化一些控件内容
	 */
	private void initviews() {
		lastP = -1;
		sTime = "";
		eTime = "";
		tv_timing.setText("00:00:00");
		tv_mileage.setText("0");
		tv_speed.setText("0");
		tv_calories.setText("0");
		ll_timing.setVisibility(View.GONE);
		btn_enter.setVisibility(View.GONE);
	}

	/**
	 * 从服务器获取内容，更新联系人号码
	 */
	private void getdata() {
		// The in-memory username wins, and the saved preference is only a fallback; with neither,
		// no request is sent.
		String username = UserInfor.username;
		if (TextUtils.isEmpty(username)) {
			username = shared.getString(USERNAME, "");
		}
		if (TextUtils.isEmpty(url1) || TextUtils.isEmpty(APP)
				|| TextUtils.isEmpty(username)) {
			return;
		}
		String curl = APP + url1 + username;
		StringRequest stringRequest = new StringRequest(curl,
				new Listener<String>() {

					@Override
					public void onResponse(String result) {
						if (!TextUtils.isEmpty(result)
								&& !result.equals("null") && !result.equals("{}")) {
							try {
								JSONObject json = new JSONObject(result);
								// getString throws when status or SOS is missing, and the catch
								// below logs that. An SOS of "null" or empty keeps any number
								// already in UserInfor.contact.
								if (json.getString("status").equals("1")) {
									String sos = json.getString("SOS");
									if (sos.equals("null")) {
										sos = "";
									}
									if (!TextUtils.isEmpty(sos)) {
										UserInfor.contact = sos;
									}
								}
							} catch (JSONException e) {
								Log.e("json", "==>" + e.getMessage());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						Log.e("error", "==>" + e.toString());
					}
				});
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}

	/**
	 * 抽象化更新数据到服务器的方法
	 */
	private void toUpdata() {
		// Sends two requests with the same segment query: one to url2, whose reply is ignored, and
		// one to url3, whose reply updates the mileage, speed and calories fields.
		String username = UserInfor.username;
		if (TextUtils.isEmpty(username)) {
			username = shared.getString(USERNAME, "");
		}
		if (!TextUtils.isEmpty(APP) && !TextUtils.isEmpty(url2)
				&& !TextUtils.isEmpty(username) && !isOnUrl1) {
			String url = APP + url2 + username + "&trail_id="
					+ tId + "&trail_length=" + tLength + "&begin_time="
					+ sTime + "&end_time=" + eTime;
			isOnUrl1 = true;
			StringRequest stringRequest = new StringRequest(url,
					new Listener<String>() {

						@Override
						public void onResponse(String result) {
							isOnUrl1 = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.e("error", "==>" + e.toString());
							isOnUrl1 = false;
						}
					});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
		if (!TextUtils.isEmpty(APP) && !TextUtils.isEmpty(url3)
				&& !TextUtils.isEmpty(username) && !isOnUrl2) {
			String url = APP + url3 + username + "&trail_id="
					+ tId + "&trail_length=" + tLength + "&begin_time="
					+ sTime + "&end_time=" + eTime;
			isOnUrl2 = true;
			StringRequest stringRequest = new StringRequest(url,
					new Listener<String>() {

						@Override
						public void onResponse(String result) {
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null") && !result.equals("{}")) {
								try {
									JSONObject json = new JSONObject(result);
									String rcode = json.getString("status");
									if (rcode.equals("1")) {
										String mileage = json.getString("mileage");
										if (TextUtils.isEmpty(mileage) || mileage.equals("null")) {
											mileage = "0";
										}
										double mm = Double.parseDouble(mileage);
										// The server mileage is divided by 1000 for display, e.g.
										// "2500" becomes 2.5; a missing or "null" mileage shows
										// 0.0.
										double kk = mm / 1000;
										tv_mileage.setText(Double.toString(kk));
										String speed = json.getString("speed");
										tv_speed.setText(speed);
										String consume = json.getString("consume");
										tv_calories.setText(consume);
									}else if (!TextUtils.isEmpty(rcode)){
										showToast(json.getString("message"));
									}
								} catch (JSONException e) {
									Log.e("json", "==>" + e.getMessage());
								}
							}
							isOnUrl2 = false;
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.e("error", "==>" + e.toString());
							isOnUrl2 = false;
						}
					});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}

	/**
	 * 更新附近路径
	 * @param Lat 纬度
	 * @param Lon 经度
	 */
	private void toGetMapPoint(double Lat, double Lon) {
		// With no APP2 or urls set, no request is sent: three fixed markers in gray, green and red
		// are drawn with a connecting line, each tagged 0.
		if (TextUtils.isEmpty(APP2) || TextUtils.isEmpty(urls)) {
			this.clearMap();
			listMarks = new ArrayList<Marker>();
			List<LatLng> listLL = new ArrayList<LatLng>();
			LatLng point1 = new LatLng(23.150000, 113.260000);
			LatLng point2 = new LatLng(43.828000, 87.621000);
			LatLng point3 = new LatLng(45.808000, 126.550000);
			listLL.add(point1);
			listLL.add(point2);
			listLL.add(point3);
			Marker marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.position(point1).icon(bitmap0).snippet("")
					.draggable(false));//用于表示站点
			marker.setObject(0);
			listMarks.add(marker);
			marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.position(point2).icon(bitmap1).snippet("")
					.draggable(false));//用于表示站点
			marker.setObject(0);
			listMarks.add(marker);
			marker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f)
					.position(point3).icon(bitmap2).snippet("")
					.draggable(false));//用于表示站点
			marker.setObject(0);
			listMarks.add(marker);

			polyline = aMap.addPolyline(new PolylineOptions().addAll(listLL)
					.color(0xff2dbae3)
					.width(DensityUtil.dip2px(getActivity(), 8)));//用于绘制线路
			return;
		}
		String url = APP2 + urls + "&lat=" + Lat + "&lon=" + Lon;
		// Final copies are kept so the response listener can pass the request position to
		// getNearby.
		final double lat = Lat;
		final double lon = Lon;
		StringRequest stringRequest = new StringRequest(url,
				new Listener<String>() {

					@Override
					public void onResponse(String result) {
						if (!TextUtils.isEmpty(result)
								&& !result.equals("null") && !result.equals("{}")) {
							try {
								JSONObject json = new JSONObject(result);
								String rcode = json.getString("code");
								// Only code "000" with a non-empty data array is parsed, and
								// JSONTrack turns it into the MapTrack list.
								if (rcode.equals("000")) {
									String dd = json.getString("data");
									if (!TextUtils.isEmpty(dd) && !dd.equals("null") && !dd.equals("[]")) {
										JSONTrack jt = new JSONTrack(dd);
										listItems = jt.getTrackList();
										int s = listItems.size();
										// While already tracking, the new list is stored but
										// nothing is redrawn. Otherwise the nearest track within
										// 6000 m becomes the station route; with none, every track
										// is drawn as a marker.
										if (s > 0 && !isTrack) {
											int pp = getNearby(lat,lon);
											if (pp != -1 && pp < s) {
												tId = listItems.get(pp).getId();
												tLength = listItems.get(pp).getLength();
												listPoints = listItems.get(pp).getPoints();
												toDrawPoints();
											}else{
												toDrawTrack(s);
											}
										}
									}
								}else if (!TextUtils.isEmpty(rcode)){
									showToast(json.getString("message"));
								}else{
									showToast("返回状态错误");
								}
							} catch (JSONException e) {
								Log.e("json", "==>" + e.getMessage());
								showToast("数据解析错误");
							}
						}else{
							showToast("返回值为空");
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						Log.e("error", "==>" + e.toString());
					}
				});
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}

	/**
	 * 初始化地图
	 */
	private void setUpMap() {
		// The application object receives each location fix in onLocationChanged.
		app = (MyApp) getActivity().getApplication();
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory
				.fromResource(R.drawable.location_marker));
		myLocationStyle.strokeColor(Color.BLACK);
		myLocationStyle.strokeWidth(1.0f);
		aMap.setMyLocationStyle(myLocationStyle);
		// Makes this fragment the location source, so the map calls activate and deactivate to
		// start and stop the AMap client.
		aMap.setLocationSource(this);// 设置定位监听
		aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		aMap.setOnMapLoadedListener(this);// 设置amap加载成功事件监听器
		aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
	}

	@Override
	public void onClick(View v) {
		// Only the back button is handled: it finishes the host activity with a slide-out
		// animation.
		switch (v.getId()) {
		case R.id.ibtn_back:
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Ignores beacons at or below -75 dBm. Scan results arrive off the main thread, so the station
	 * lookup is posted to the UI thread, and isTrack is checked again there because tracking may
	 * have ended in between.
	 */
	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (rssi > -75) {
				final String add = device.getAddress();
				// 扫描回调在binder线程，站点处理交给主线程
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listPoints != null && isTrack) {
							getPosition(add);	
						}
					}
				});
			}
		}
	};

	/**
	 * mScanning mirrors the scan state so that onActivityResult and onLocationChanged do not start
	 * a second scan.
	 */
	private void scanLeDevice(final boolean enable) {
		if (enable) {
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// User chose not to enable Bluetooth.
		super.onActivityResult(requestCode, resultCode, data);
		// Scanning starts only when Bluetooth was enabled while tracking; a refusal just shows a
		// toast.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			showToast("未打开蓝牙");
		} else if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			if (isTrack && !mScanning) {
				scanLeDevice(true);
			}
		}
	}

	/**
	 * 蓝牙扫描获得有效结果后的查询处理
	 * @param add 蓝牙地址
	 * @return 位置
	 */
	private int getPosition(String add) {
		// The last station whose MAC matches wins, so with duplicate MACs the higher index is
		// used. It returns -1 when nothing matches, leaving the timer and markers untouched.
		int position = -1;
		int size = listPoints.size();
		int last,next = 0;
		if (size > 0) {
			for (int i = 0;i < size;i++){
				if (add.equals(listPoints.get(i).getMac())) {
					position = i;
				}
			}
			if (position != -1 && listMarks != null) {
				// Every recognised station calls cw.setTime(0) before any branch runs.
				cw.setTime(0);
				// The first station of a run only starts the timer and marks it; there is no
				// segment to upload yet.
				if (lastP == -1) {
					setLast(position);
					return position;
				}
				last = lastP - 1;
				next = lastP + 1;
				// Example with 5 stations: lastP 0 gives last=4 and next=1, and lastP 4 gives
				// last=3 and next=0. With a single station, lastP 0 gives last=0, so seeing it
				// again counts as a move back.
				if (isCircle) {
					if (lastP == 0) {
						last = listPoints.size() - 1;
					}else if (lastP == listPoints.size() - 1) {
						next = 0;
					}
				}
				//通过蓝牙信号判断
				if (position == last) {
					if (isStable) {
						toGetLength(position, true);
					}
					setLast(position);
					return position;
				}
				if (position == next) {
					if (isStable) {
						toGetLength(position, false);
					}
					setLast(position);
					return position;
				}
				// A jump to a station that is not a neighbour redraws the route, and toAgain
				// resets lastP to -1. setLast then starts a new run at this station without
				// uploading. The same station seen again changes nothing.
				if (position != lastP) {
					toAgain();
					setLast(position);
					return position;
				}
			}
			return position;
		}
		return position;
	}

	/**
	 * 设置路径更新的情况
	 * @param p	自定义位置
	 */
	private void setLast(int p) {
		// The first station records the start time. Each later one uploads the segment and then
		// makes its end time the next start time, so segments chain without gaps.
		if (lastP == -1) {
			cw.toStart();
			Date nd = new Date();
			sTime = matter.format(nd);
		}else{
			Date nd = new Date();
			eTime = matter.format(nd);
			toUpdata();
			sTime = eTime;
		}
		// The marker tag cycles 0→1→2→1, so a station reached three times goes gray, then green,
		// then red, then green. lastP moves only when the marker has a tag, which every marker
		// built in toDrawPoints or toAgain has.
		Marker marker = listMarks.get(p);
		Object ob = marker.getObject();
		if (ob != null) {
			int tag = (Integer) marker.getObject();
			if (tag == 0) {
				marker.setIcon(bitmap1);
				marker.setObject(1);
			}else if (tag == 1) {
				marker.setIcon(bitmap2);
				marker.setObject(2);
			}else if (tag == 2) {
				marker.setIcon(bitmap1);
				marker.setObject(1);
			}
			lastP = p;
		}
	}

	/**
	 * 站点不连续时重新绘制路径
	 */
	private void toAgain() {
		// Like toDrawPoints but without moving the camera or touching isTrack, so scanning goes
		// on. Every station goes back to gray, and the timer and counters are reset.
		if (listPoints != null) {
			int s = listPoints.size();
			if (s > 0) {
				this.clearMap();
				listMarks = new ArrayList<Marker>();
				List<LatLng> listLL = new ArrayList<LatLng>();
				for (int i = 0;i < s; i++) {
					String lat = listPoints.get(i).getLat();
					String lon = listPoints.get(i).getLon();
					String mac = listPoints.get(i).getMac();
					double Lat = Double.parseDouble(lat);
					double Lon = Double.parseDouble(lon);
					LatLng point = new LatLng(Lat,Lon);
					listLL.add(point);
					Marker marker = aMap
							.addMarker(new MarkerOptions()
									.anchor(0.5f, 0.5f).title("0")
									.position(point).icon(bitmap0).snippet(mac)
									.draggable(false));//用于表示站点
					marker.setObject(0);
					listMarks.add(marker);
				}
				polyline = aMap.addPolyline(new PolylineOptions().addAll(listLL)
						.color(0xff2dbae3));//用于绘制线路
				cw.toFinish();
				initviews();
				ll_timing.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 需要获取正在移动的路程，所以需要通过获取上一段的路程长来更新里程
	 * @param position	当前站点位置
	 * @param isLast	是否向上一站点移动
	 */
	private void toGetLength(int position, boolean isLast) {
		// Arriving at the previous station reads that station's getNext value; arriving at the
		// next one reads its getLast value.
		if (listPoints != null) {
			if (isLast) {
				tLength = listPoints.get(position).getNext();
			}else{
				tLength = listPoints.get(position).getLast();
			}
		}
	}

	/**
	 * 由于距离太远的路线不能算是附近的路径，所以以6公里为限制，计算出身边的路线
	 * @param lat 纬度
	 * @param lon 经度
	 * @return 距离自己位置6公里内的路线的位置，若没有，则返回-1
	 */
	private int getNearby(double lat,double lon) {
		// Starting nearest at 6000 means only tracks closer than 6000 m can be chosen. Uses the
		// spherical law of cosines: two points 0.01° of latitude apart on one meridian give
		// 0.01·PI/180 ≈ 0.00017453 rad × RE ≈ 1112 m.
		int position = -1;
		double nearest = 6000;
		for (int i = 0;i<listItems.size();i++) {
			double mlat = Double.parseDouble(listItems.get(i).getLat());
			double mlon = Double.parseDouble(listItems.get(i).getLon());
			//使用球面两地点距离公式求距离
			double distance = RE * Math.acos(
					Math.cos(PI * lat / 180) * Math.cos(PI * mlat / 180) * Math.cos(PI * lon / 180 - PI * mlon / 180)
					+ Math.sin(PI * lat / 180) * Math.sin(PI * mlat / 180));
			if (distance < nearest) {
				position = i;
				nearest = distance;
			}
		}
		return position;
	}

	/**
	 * 首次有效路径情况下连续绘制同一条路
	 */
	private void toDrawPoints() {
		// Enters tracking: it draws all stations gray with their MAC addresses as snippets, zooms
		// to 18, sets isTrack, starts BLE scanning and shows the timing panel with counters reset.
		if (listPoints != null) {
			int s = listPoints.size();
			if (s > 0) {
				this.clearMap();
				listMarks = new ArrayList<Marker>();
				List<LatLng> listLL = new ArrayList<LatLng>();
				for (int i = 0;i < s; i++) {
					String lat = listPoints.get(i).getLat();
					String lon = listPoints.get(i).getLon();
					String mac = listPoints.get(i).getMac();
					double Lat = Double.parseDouble(lat);
					double Lon = Double.parseDouble(lon);
					LatLng point = new LatLng(Lat,Lon);
					listLL.add(point);
					Marker marker = aMap
							.addMarker(new MarkerOptions()
									.anchor(0.5f, 0.5f).title("0")
									.position(point).icon(bitmap0).snippet(mac)
									.draggable(false));//用于表示站点
					marker.setObject(0);
					listMarks.add(marker);
				}
				polyline = aMap.addPolyline(new PolylineOptions().addAll(listLL)
						.color(0xff2dbae3));//用于绘制线路
				aMap.moveCamera(CameraUpdateFactory.zoomTo(18));
				isTrack = true;
				this.scanLeDevice(true);
				initviews();
				ll_timing.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 离开当前路径情况下恢复地图
	 * @param size 附近路径的条数
	 */
	private void toDrawTrack(int size) {
		// Leaves tracking: it stops scanning and the timer, forgets the last station and hides the
		// panel, then draws one marker at each track's position.
		clearMap();
		listMarks = new ArrayList<Marker>();
		isTrack = false;
		this.scanLeDevice(false);
		lastP = -1;
		cw.toFinish();
		ll_timing.setVisibility(View.GONE);
		for (int i = 0;i < size; i++) {
			String lat = listItems.get(i).getLat();
			String lon = listItems.get(i).getLon();
			double Lat = Double.parseDouble(lat);
			double Lon = Double.parseDouble(lon);
			LatLng point = new LatLng(Lat,Lon);
			listMarks.add(aMap.addMarker(new MarkerOptions()
			.anchor(0.5f, 0.5f).position(point).icon(bitmap).draggable(false)));//用于表示站点
			aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onResume() {
		super.onResume();
		mapView.onResume();
		// Scanning starts again on return only while tracking; if Bluetooth is off, the enable
		// request goes out first.
		if (isTrack) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				this.scanLeDevice(true);
			}
		}
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		// Cancels every request tagged with this fragment and stops the queue, so no response
		// listener runs against views that are gone.
		if (mQueue != null) {
			mQueue.cancelAll(this);
			mQueue.stop();
		}
		super.onDestroyView();
	}

	/**
	 * 方法必须重写
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
		// Releases the location client, the marker icons, the BLE scan and the stopwatch when the
		// fragment is destroyed.
		if (locationClient != null) {
			locationClient.stopAssistantLocation();
			locationClient.onDestroy();
		}
		if (bitmap0 != null) {
			bitmap0.recycle();//回收bitmap
			bitmap0 = null;
		}
		if (bitmap != null) {
			bitmap.recycle();//回收bitmap
			bitmap = null;
		}
		if (bitmap1 != null) {
			bitmap1.recycle();//回收bitmap
			bitmap1 = null;
		}
		if (bitmap2 != null) {
			bitmap2.recycle();//回收bitmap
			bitmap2 = null;
		}
		this.scanLeDevice(false);
		cw.toFinish();
	}
	
	/**
	 * 显示内容
	 * @param msg
	 */
	private void showToast(String msg) {
		// A single Toast is reused, so a new message replaces the text on screen instead of
		// queueing another toast.
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}else{
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * 停止定位
	 */
	@Override
	public void deactivate() {
		// Called by the map when the location layer is turned off; the client is destroyed, and
		// the next activate call builds a new one.
		mListener = null;
		if (locationClient != null) {
			locationClient.stopLocation();
			locationClient.onDestroy();
		}
		locationClient = null;
	}

	/**
	 * 清空地图上已经绘制的marker和线信息
	 */
	private void clearMap(){
		// Only removes the polyline and markers from the map; every caller then assigns a fresh
		// listMarks.
		if (aMap != null) {
			if (polyline != null) {
				polyline.remove();
			}
			if (listMarks != null && listMarks.size() > 0) {
				for (int i = 0; i < listMarks.size(); i++) {
					listMarks.get(i).remove();
				}
			}
		}
	}

	/**
	 * 定位成功后回调函数
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (mListener != null && amapLocation != null) {
			// An error code of 0 means a valid fix. The fix is forwarded to the map's listener to
			// draw the location dot, and the camera is centred on it.
			if (amapLocation.getErrorCode() == 0) {
				mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
				String address = amapLocation.getAddress();
				String lon = amapLocation.getLongitude() + "";
				String lat = amapLocation.getLatitude() + "";
				if (!TextUtils.isEmpty(lon) && !TextUtils.isEmpty(lat)) {
					//移动到当前位置
					LatLng point = new LatLng(amapLocation.getLatitude(),amapLocation.getLongitude());
					aMap.moveCamera(CameraUpdateFactory.changeLatLng(point));
					//将信息保存，以便今后使用
					app.setLat(lat);
					app.setLon(lon);
					app.setAddress(address);
					// 网络更新最近路线并显示
					if (isTrack) {
						if (this.getNearby(amapLocation.getLatitude(),
								amapLocation.getLongitude()) == -1) {
							isTrack = false;
							toGetMapPoint(amapLocation.getLatitude(),
									amapLocation.getLongitude());
						}else{
							if (!mScanning) {
								this.scanLeDevice(true);
							}
						}
					}else{
						// When not tracking, every fix, about every 30 s, fetches the nearby
						// tracks again.
						toGetMapPoint(amapLocation.getLatitude(),
								amapLocation.getLongitude());
					}
				}
				
			}
		}
	}
	
	/**
	 * 地图加载完成回调函数
	 */
	@Override
	public void onMapLoaded() {
		// Sets the default zoom of 16 once the map has finished loading.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));
	}
	
	/**
	 * 激活定位
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		// The client is created only once; later calls only replace the listener. It asks for
		// continuous high-accuracy fixes with addresses every 30000 ms.
		mListener = listener;
		if (locationClient == null) {
			locationClient = new AMapLocationClient(this.getActivity());
			locationOption = new AMapLocationClientOption();
			// 设置定位监听
			locationClient.setLocationListener(this);
			// 设置为高精度定位模式
			locationOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
			//设置返回地址信息，默认为true
			locationOption.setNeedAddress(true);
			//设置是否只定位一次,默认为false
			locationOption.setOnceLocation(false);
			//设置定位间隔,单位毫秒,默认为2000ms
			locationOption.setInterval(30000);
			// 设置定位参数
			locationClient.setLocationOption(locationOption);
			// 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
			// 注意设置合适的定位时间的间隔，并且在合适时间调用stopLocation()方法来取消定位请求
			// 在定位结束后，在合适的生命周期调用onDestroy()方法
			// 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
			locationClient.startLocation();
		}
	}

	/**
	 * 注意最后的boolean值，如果为true，则点击marker后不会自动打开信息窗口
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the click, so tapping a marker does nothing.
		return true;
	}
}
