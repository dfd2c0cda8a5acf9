/*
 * Tracks a position along a row of four Bluetooth LE devices and colours one of four circle images
 * for each. Scan results arrive in mLeScanCallback, are moved onto the UI thread and matched
 * against the devices table in getPosition, whose row index also picks the image in list. Only a
 * step to a neighbouring index is accepted. setLast stores it in lastP and posts a message whose
 * handler cycles that image's colour by its tag. Scanning starts once Bluetooth is on (at once,
 * after the enable request returns OK, or on resume) and stops in onPause.
 */
package com.ixvoto.zhipao.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixvoto.zhipao.R;

import java.util.ArrayList;
import java.util.List;

public class TestActivity extends Activity implements View.OnClickListener {
	private ImageButton ibtn_back;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code for the enable-Bluetooth prompt; onActivityResult starts scanning only for this
	 * code with RESULT_OK.
	 */
	private final int REQUEST_ENABLE_BT = 0x10;
	private Handler mHandler;
	private ImageView image1, image2, image3, image4;

	/**
	 * Order matters: list.get(i) is the image for devices[i], so image1 belongs to the first
	 * address.
	 */
	private List<ImageView> list;
	private Toast mToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		initviews();
	}

	private void initviews() {
		// Built in onCreate on the main thread, so handleMessage runs there too. Tags go 0 to
		// green (1), 1 to red (2), 2 to green (1): the first visit turns an image green and each
		// later visit flips it between red and green.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:// set
					int pp = msg.arg1;
					ImageView iv = list.get(pp);
					int tag = (Integer) iv.getTag();
					if (tag == 0) {// 灰色
						iv.setImageResource(R.drawable.bg_circle_green);
						iv.setTag(1);
					} else if (tag == 1) {// 绿色
						iv.setImageResource(R.drawable.bg_circle_red);
						iv.setTag(2);
					} else if (tag == 2) {
						iv.setImageResource(R.drawable.bg_circle_green);
						iv.setTag(1);
					}
					break;
				default:
					break;
				}
			}
		};
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);

		image1 = (ImageView) findViewById(R.id.image1);
		image1.setTag(0);
		image2 = (ImageView) findViewById(R.id.image2);
		image2.setTag(0);
		image3 = (ImageView) findViewById(R.id.image3);
		image3.setTag(0);
		image4 = (ImageView) findViewById(R.id.image4);
		image4.setTag(0);

		list = new ArrayList<ImageView>();
		list.add(image1);
		list.add(image2);
		list.add(image3);
		list.add(image4);

		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		// With Bluetooth off, scanning waits for the user's answer in onActivityResult; the
		// mScanning check keeps a second startLeScan from being issued.
		if (mBluetoothAdapter.isEnabled() == false) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else if (mScanning == false) {
			scanLeDevice(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		default:
			break;
		}
	}

	private void scanLeDevice(final boolean enable) {
		if (enable == true) {
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
			showToast("未打开蓝牙");
		} else if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == RESULT_OK && mScanning == false) {
			scanLeDevice(true);
		}
	}

	/**
	 * 蓝牙地址标签 78:A5:04:83:98:C4 78:A5:04:83:94:F9 78:A5:04:83:8B:DA
	 * 78:A5:04:88:39:87
	 */
	private String[][] devices = {
			{ "78:A5:04:83:98:C4", "wk004" },
			{ "78:A5:04:83:94:F9", "wk005" },
			{ "78:A5:04:83:8B:DA", "wk006" },
			{ "78:A5:04:88:39:87", "wk001" }
	};
	
	//LE设备扫描结果回调
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The address is read here but matching runs on the UI thread, since getPosition
			// changes lastP and may show a toast.
			final String address = device.getAddress();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getPosition(address);
				}
			});
		}
	};
	private boolean mScanning = false;
	private int lastP = -1;// 当前的位置
	private int num_times = 0;// 移动到相邻位置的次数

	/**
	 * Returns the index of add in devices, or -1 for an unknown address, which changes nothing.
	 * Example with lastP = 1: index 0 or 2 is accepted and counted in num_times, index 1 does
	 * nothing, and index 3 shows the out-of-track toast. The ends do not wrap, so index 3 after 0
	 * also gives the toast.
	 */
	private int getPosition(String add) {
		int position = -1;
		int size = devices.length;
		for (int i = 0; i < size; i++) {
			if (add.equals(devices[i][0])) {// 有这个设备,显示这个设备的位置
				position = i;
			}
		}
		if (position != -1 && list != null) {
			// The first known address is accepted whatever its index, and the move count restarts
			// at zero.
			if (lastP == -1) {
				setLast(position);
				num_times = 0;
			} else {
				int last = lastP - 1;
				int next = lastP + 1;
				if (position == last || position == next) {
					setLast(position);
					num_times++;
				} else if (position != lastP) {
					showToast("您出了跑道");
				}
			}
		}
		return position;
	}

	private void setLast(int p) {
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 = p;
		// lastP is updated at once so the next scan result compares against it, while the image
		// change waits in the handler queue.
		lastP = p;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scanning stops whenever the activity leaves the foreground; onResume restarts it if
		// Bluetooth is on.
		scanLeDevice(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mBluetoothAdapter.isEnabled() && mScanning == false) {
			scanLeDevice(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		boolean bool;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			// Back finishes with the right-slide animation and returns false instead of letting
			// the default handling run.
			bool = false;
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}
}
