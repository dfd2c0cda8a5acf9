/*
 * Builds "&posttime=<time>&sign=<digest>", where the digest comes from TOMD5.MD5Test on the
 * timestamp plus a fixed constant.
 */
package com.ixvoto.zhipao.tools;

import com.yeyclude.tools.TOMD5;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetKey {
	//MD5密文值
	public static String getkey(){
		final String MD5HEAD = "YOUR_SIGN_SALT";
		final String KEY = "&sign=";
		final String TIME = "&posttime=";
		String mode = "yyyyMMddHHmmss";
		SimpleDateFormat matter = new SimpleDateFormat(mode);
		Date nowDate = new Date();
		String s = matter.format(nowDate); 
		s = s + MD5HEAD;
		String md5 = TOMD5.MD5Test(s);
		// Reuses nowDate, so both timestamps match.
		s = TIME + matter.format(nowDate) + KEY + md5;
		return s;
	}
}
