/* Stand-in for the outside library com.yeyclude (no registry serves it): the loading toast shown
 * while a request runs. */
package com.yeyclude.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class ToastUtils {
	private Toast toast;

	public ToastUtils(Context context) {
		this(context, "正在加载");
	}

	public ToastUtils(Context context, String msg) {
		toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
	}

	public void showToastAlong() {
		toast.show();
	}

	public void cancel() {
		toast.cancel();
	}
}
