package com.jalvirio.scan.util;

/**
 * FTP上传或下载的结果：是否成功、用时、传输的大小。
 */
public class Result {

	private boolean succeed;
	private String time;
	private String size;

	public Result(boolean succeed, String time, String size) {
		this.succeed = succeed;
		this.time = time;
		this.size = size;
	}
}
