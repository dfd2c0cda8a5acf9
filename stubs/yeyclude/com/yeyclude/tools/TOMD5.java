/* Stand-in for the outside library com.yeyclude (no registry serves it): MD5 as lower-case hex. */
package com.yeyclude.tools;

import java.security.MessageDigest;

public class TOMD5 {
	public static String MD5Test(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("utf-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
