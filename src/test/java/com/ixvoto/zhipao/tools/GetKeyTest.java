package com.ixvoto.zhipao.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvoto.zhipao.AppTestBase;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class GetKeyTest extends AppTestBase {

	/** The current time to the second and the MD5 of that time followed by the salt. */
	@Test
	public void keyIsPosttimeAndItsSign() throws Exception {
		long before = System.currentTimeMillis() / 1000 * 1000;
		String key = GetKey.getkey();
		long after = System.currentTimeMillis();
		Matcher m = Pattern.compile("&posttime=(\\d{14})&sign=([0-9a-f]{32})").matcher(key);
		assertTrue(key, m.matches());
		long t = new SimpleDateFormat("yyyyMMddHHmmss").parse(m.group(1)).getTime();
		assertTrue(t >= before && t <= after);
		byte[] md5 = MessageDigest.getInstance("MD5")
				.digest((m.group(1) + "YOUR_SIGN_SALT").getBytes(StandardCharsets.UTF_8));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), m.group(2));
	}
}
