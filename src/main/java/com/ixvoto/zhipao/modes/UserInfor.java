package com.ixvoto.zhipao.modes;

/**
 * Static fields hold one user's data for the whole process. Every value is a string that starts
 * empty, points included.
 */
public class UserInfor {
	public static String userid = "";//用户编号
	public static String nickname = "";//昵称
	public static String username = "";//用户名	
	public static String avatar = "";//头像	
	public static String status = "";//等级	
	public static String points = "";//积分
	public static String sign = "";//签名
	public static String contact = "";//联系方式
	public static String name = "";//真实姓名
	public static String step = "";//台阶
	public static String sex = "";//性别
}
