package com.aldetia.personal.setting;

import com.galravio.util.JpushUtil;

/**
 * 云平台的推送别名工具，与 JpushUtil 相同：type "1" 为个人版，"2" 为企业版
 */
public class CloudJpushUtil extends JpushUtil {
}
