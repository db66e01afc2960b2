/*
 * Keeps values for the current process in public static fields that other classes read and write
 * directly. String fields start as empty strings rather than null, and numeric fields start at
 * zero.
 */
package com.galravio.application;

/**
 * 登录后的会话数据
 */
public class Resource {

	/** 屏幕宽度 */
	public static int ScreenWidth;

	/** 个人版：车辆ID、令牌、车牌 */
	public static int VehID;
	public static String Token = "";
	public static String Cph = "";

	/** 企业版：车辆ID、令牌、用户ID */
	public static String EVehID = "";
	public static String EVToken = "";
	public static String EVUid = "";

	/** 云平台：个人版车辆ID和车牌、企业版用户ID、登录时间 */
	public static int cloudVehID;
	public static String cloudCph = "";
	/** 云平台本次登录（个人版或企业版）的密码，只在内存中（控制指令核对用） */
	public static String cloudPassword = "";
	public static int cloudEVUid;
	public static long LOGIN_SYSTEM_TIME;
}
