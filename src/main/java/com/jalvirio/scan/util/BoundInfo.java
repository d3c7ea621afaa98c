package com.jalvirio.scan.util;

/**
 * 图片边界信息：宽高由调用者设定，四个偏移由 {@link JNI#CheckBoundary} 填入。
 */
public class BoundInfo {

	private int width;
	private int height;

	public int leftOffset;
	public int rightOffset;
	public int topOffset;
	public int bottomOffset;

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
