package com.galravio.application;

import java.io.File;

/**
 * 本地文件配置
 */
public class TrackingConfig {

	/** 下载的图片等文件的目录，以分隔符结尾 */
	public static String DOCUMENT_FILE_PATH = TrackingApplication.getApplication() == null ? ""
			: TrackingApplication.getApplication().getFilesDir().getAbsolutePath() + File.separator;
}
