/* Stand-in for the outside library com.yeyclude (no registry serves it): input checks. */
package com.yeyclude.tools;

public class CheckValue {
	/** 中国大陆手机号码：1开头的11位数字，第二位3-9 **/
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
