/* Stand-in for the outside library com.yeyclude (no registry serves it): dp and sp to pixels. */
package com.yeyclude.tools;

import android.content.Context;

public class DensityUtil {
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int sp2px(Context context, float spValue) {
		return (int) (spValue * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}
}
