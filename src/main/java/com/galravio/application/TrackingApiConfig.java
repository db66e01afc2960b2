package com.galravio.application;

/**
 * 服务器地址配置。所有地址都是可改的设置，默认指向本机；邀请码查询的结果会改写平台地址。
 */
public class TrackingApiConfig {

	/** 邀请码查询地址（参数 Invite） */
	public static String TRACKING_INVITE_URL = "http://127.0.0.1:8080/invite";
	/** 平台接口根地址（validate、tally、remind、Vehicle、GetHistory…），由邀请码查询的 web 改写 */
	public static String TRACKING_COMMON_URL = "http://127.0.0.1:8080/";
	/** 数据中心地址，由邀请码查询的 center 改写 */
	public static String TRACKING_COMMON_CENTER = "127.0.0.1:8080";
	/** 视频服务地址，由邀请码查询的 VideoPort 改写 */
	public static String TRACKING_COMMON_VIDEO = "http://127.0.0.1:8080/";
	/** 云平台接口根地址（login/…、app/…、http/…） */
	public static String TRACKING_HTTP_URL = "http://127.0.0.1:8080/";
	/** 版本检查地址 */
	public static String CHEYIAN_UPDATE_URL = "http://127.0.0.1:8080/update";
	/** 视频网关（实时与回放的 cmdType 命令） */
	public static String VIDEO_GATEWAY_URL = "http://127.0.0.1:8080/";
	/** 单路视频回放网关（ReviewVideosActivity 的 cmdType 命令） */
	public static String VIDEO_REVIEW_URL = "http://127.0.0.1:8080/playback/";
	/** 新闻接口地址 */
	public static String NEWS_URL = "http://127.0.0.1:8080/news";
	/** 登录页与启动页图片的主机 */
	public static String IMAGE_HOST_URL = "http://127.0.0.1:8080/";
	/** 意见反馈邮件的 SMTP 服务器 */
	public static String MAIL_HOST = "127.0.0.1";
	public static int MAIL_PORT = 2525;
	public static String MAIL_ADDRESS = "feedback@localhost";

	/** 推送服务的应用标识（主密钥只在平台上，不在客户端） */
	public static String PUSH_AppKey = "0000000000000000000000000";
}
