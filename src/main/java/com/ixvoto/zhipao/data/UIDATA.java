/*
 * Holds app-wide constants: preference key names, database and table names, rank sort options,
 * numeric screen codes, a help text and two numeric constants. It also has two helpers that work
 * on files under SDPATH, and both read SDPATH when called, so they always use the same base.
 */
package com.ixvoto.zhipao.data;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class UIDATA {
	public static final String SP_NAME = "zhipao";
	/**
	 * Not final, and built once at class load from the external storage root. The trailing slash
	 * lets the helpers append a bare name, so "photo" becomes the quanminzhipao folder plus
	 * "/photo".
	 */
	public static String SDPATH = Environment.getExternalStorageDirectory()
			+ "/quanminzhipao/";

	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String AVATAR = "avatar";
	public static final String NickName = "nickname";
	public static final String TIME = "citydata";
	public static final String USERID = "userid";
	public static final String PUSHSET = "pushset";
	public static final String ISFIRST = "version";
	public static final String VERSION = "nowversion";
	public static final String JIGUANG = "jiguang";

	public static final String DB_NAME = "zhipao_region.db";
	public static final String TBL1 = "province_tbl";
	public static final String TBL2 = "city_tbl";
	public static final String TBL3 = "district_tbl";

	/**
	 * Each row is a label and its code, with the codes running "1" to "4" in row order.
	 */
	public static final String[][] RANKSORT = { { "全国排名", "1" },
			{ "按省份排名", "2" }, { "同城排名", "3" }, { "好友排名", "4" } };

	/*************************** 启动页/主页 **************************/
	public static final int LOGIN = 1; // 登陆
	/**
	 * LOGIN and the codes below run from 1 to 19 without repeats, so a new code needs an unused
	 * value to stay distinct.
	 */
	public static final int REGISTER = 2; // 注册
	public static final int FORGET = 3; // 忘记密码
	public static final int NEARBY = 4; // 发现
	public static final int RANK = 5; // 排名
	public static final int PROFILE = 6; // 首页-个人资料
	public static final int MINE = 7; // 首页-我
	public static final int CIRCLE = 8; // 首页-足迹
	public static final int SHARE = 9; // 首页-足迹 分享
	public static final int RECORD = 10; // 首页-足迹 记录
	public static final int PHOTOHRAPH = 11; // 拍照
	public static final int PHOTOZOOM = 12; // 拍照裁剪
	public static final int PHOTORESOULT = 13; // 拍照裁剪之后
	public static final int EXIT = 14; // 注销
	public static final int SET = 15; // 设置
	public static final int BLUETOOTH = 16; // 蓝牙
	public static final int EDIT = 17; // 编辑资料
	public static final int CHANGE = 18; // 更改设置
	public static final int SOS = 19; // 紧急联系人

	public static final String HeartExplain=
			"1. 脉率：平均在75次／分左右（60-100次／分）。\n" +
	        "2. 射血时间：心脏射血持续的时间，一般约为0.3s ，占心动周期的37.5％。短于正常时间时可能说明心脏没有能力泵出足够的血量，长于正常时间时，可能说明心脏不能充分舒张而吸入血液。\n" +
			"3. 左心负荷：心肌需氧量的度量标准。\n" +
			"4. 心肌灌注：冠状动脉血液供应的关键因素。\n" +
			"5. 心脏指数：衡量动脉系统满足心脏能量需求能力的一个指标。当这个比率降低时，就意味着心脏能量储备低，人体承受体力活动的能力就降低。\n" +
			"6. 收缩压：亦称高压，成人收缩压>140mmHg或（和）舒张压>90mmHg时即可确诊为高血压。收缩压<120mmHg为理想血压，收缩压<130mmHg为正常血压，介于130和140之间者，称为临界高血压。\n" +
			"7. 舒张压：亦称低压，成人正常的舒张压为90mmHg，舒张压>95mmHg时，即可确诊为高血压，介于二者之间者，称为临界高血压。\n" +
			"8. 中心压：升主动脉根部收缩压。\n" +
			"9. 脉压：收缩压与舒张压之间的压力差。\n" +
			"10. 增益指数：反映血管的僵硬度。";		
	
	public static final double RE = 6370996.81;
	/**
	 * PI is cut to seven decimals, so results that use it differ slightly from Math.PI; use one
	 * constant consistently wherever results must match.
	 */
	public static final double PI = 3.1415926;
	
	/**
	 * Calls mkdir only when storage is mounted, and mkdir creates just the last level, so the
	 * quanminzhipao folder must already exist. The File is returned whether or not anything was
	 * created.
	 */
	public static File createSDDir(String dirName) throws IOException {
		File dir = new File(SDPATH + dirName);
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			System.out.println("createSDDir:" + dir.getAbsolutePath());
			System.out.println("createSDDir:" + dir.mkdir());
		}
		return dir;
	}
	/**
	 * Unlike createSDDir, it does not check the storage state first.
	 */
	public static boolean isFileExist(String fileName) {
		File file = new File(SDPATH + fileName);
		return file.exists();
	}

}
