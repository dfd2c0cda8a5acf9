/*
 * Collects the string pieces that request URLs are built from: server bases, endpoint paths or
 * "?action=app" queries, "&name=" parameter fragments, an encoding name and a timestamp pattern.
 * Endpoint strings that end in "=" expect a value appended directly, such as the user name after
 * "?username=", and more parameters are chained on with the "&" fragments. Every field is static
 * final, so the bases read from system properties are fixed once the class loads; setting a
 * property later has no effect.
 */
package com.ixvoto.zhipao.data;

/** The three bases are settings (system properties zhipao.app, zhipao.app2, zhipao.avatar), defaulting to the values below. **/
public class URLDATA {
	
	/** 主域名（基础服务） **/
	public static final String APP = System.getProperty("zhipao.app", "http://203.0.113.10:5004/");

	/** 主域名（基础服务） **/
	public static final String APP2 = System.getProperty("zhipao.app2", "http://p.app-service.example/");

	/** MD5密钥 **/
	public static final String MD5PASS = "YOUR_MD5_SALT";
	
	/** 版本检测 **/		
	public static final String Version = "version.xml";		
	
	/** 忘记密码 **/		
	public static final String FORGET = "?action=app&do=getpwd";
	
	/** 验证码 **/		
	public static final String FORGET_CODE = "?action=app&do=code&todo=getpwd";	
	
	/** 获取城市 **/		
	public static final String GetCities = "?action=app&do=getregion&date=";	
	
	/** 资讯列表 **/		
	public static final String NewsList = "";
	
	/** 资讯详情 **/		
	public static final String NewsInforDetail = "?action=app&do=infodetail&infoid=";
	
	/** 首页数据 **/		
	public static final String GetMain = "?action=app&do=index";

	/**
	 * Unlike the paths ending in "?username=", this query expects no trailing value, so any extra
	 * parameter has to be added with one of the "&" fragments below.
	 */
	public static final String GetAddressPoint = "?action=app&do=node";

	/** 我的-设置-关于我们/服务条款/使用帮助/投诉纠纷 **/	
	public static final String AboutUs = "?action=app&do=artile&todo=aboutus";	
	public static final String Terms = "?action=app&do=artile&todo=service";	
	public static final String UseHelp = "?action=app&do=artile&todo=help";	
	public static final String TradeDisputes = "?action=app&do=artile&todo=disputes";	
	
	/** 背景图及标语 **/	
	public static final String BMD = "qjapi/direct/qry26001.action?username=";
	
	/** 检测结果页面 **/	
	public static final String BodyReport = "qjapi/direct/qry26003.action?username=";
	
	/** 检测结果页面 **/	
	public static final String HeartReport = "qjapi/direct/qry26002.action?username=";
	
	/** 获取计划列表 **/		
	public static final String GetMotionPlan = "tapi/direct/qry27001.action?username=";
	
	/** 获取列表详细信息 **/		
	public static final String GetMotion = "tapi/direct/qry27002.action?username=";

	/** 判读用户是否存在 **/		
	public static final String CODE = "tapi/del02001.action?username=";

	/** 注册 **/		
	public static final String REGISTER = "tapi/del02002.action?username=";
	
	/** 加入计划 **/		
	public static final String ToJoin = "tapi/del02003.action?username=";

	/** 登录 **/		
	public static final String LOGIN = "tapi/qry04001.action?username=";
	
	/** 个人信息 **/		
	public static final String PersonInfor = "tapi/info/qry06001.action?username=";

	/** 修改个人信息 **/		
	public static final String EditPersonInfor = "tapi/info/del06001.action?username=";	

	/** 上传或修改头像 **/		
	public static final String UpAvatar = "tapi/info/del06002.action?username=";
	
	/** 紧急联系人 **/		
	public static final String UrgentContact = "tapi/info/qry06003.action?username=";	

	/** 修改紧急联系人  **/		
	public static final String EditSOS = "tapi/info/del06003.action?username=";

	/** 足迹记录 **/		
	public static final String HistoryRecord = "tapi/data/qry10001.action?username=";
	
	/** 足迹配方 **/		
	public static final String TheFormula = "tapi/data/qry10002.action?&username=";

	/** 上传足迹 **/		
	public static final String UploadData = "tapi/data/del10001.action?&username=";	
	
	/** 排行榜 **/		
	public static final String RANKLIST = "tapi/data/qry11001.action?username=";
	
	/** 我的排行 **/		
	public static final String MyRank = "tapi/data/qry11002.action?username=";

	/** 成绩历程 **/		
	public static final String SuccessList = "tapi/data/qry11003.action?&username=";		
	
	/** 编码方式 **/		
	public static final String Coding = "utf-8";		
	
	/**
	 * Each fragment starts with "&" and ends with "=", so it goes after an existing query and in
	 * front of its value. For example, GetMain + CITY + "12" gives
	 * "?action=app&do=index&cityid=12". Appending one to a string that still lacks a "?" would
	 * produce a malformed query.
	 */
	public static final String USERNAME = "&username=";
	public static final String PASSWORD = "&password=";
	public static final String NICKNAME = "&nickname=";	
	public static final String CITY = "&cityid=";
	public static final String ATLAT = "&lat=";
	public static final String ATLON = "&lon=";
	public static final String DATE = "&date=";
    public static final String PAGE = "&page=";	
	public static final String TIME = "&posttime=";
	public static final String USERID = "&userid=";	
	
	public static final String KEY = "&sign=";		
    /**
     * This is a SimpleDateFormat-style pattern: four-digit year, then two digits each for month,
     * day, 24-hour hour, minute and second, with no separators, 14 characters in all. MM (month)
     * and mm (minute) differ only by case, so changing the case changes the meaning.
     */
    public static final String TIMETYPE = "yyyyMMddHHmmss";	
	
    /**
     * Read from its system property only once, at class load. The trailing slash means an image
     * file name can be appended directly.
     */
    public static final String AVATAR = System.getProperty("zhipao.avatar", "http://www.track-service.example/trail/images/logo_personal/");
	
}
