package com.jalvirio.scan.util;

/**
 * Native calls share state: getVersion reads what ProtocolVersion fetched, and SetIP or SetMacAddr
 * must come before the protocol calls.
 */
public class JNI {

	/**
	 * 通过jni调用c检查图片边界。
	 * 
	 * @param dataBuf
	 *            图片数据。
	 * @param boundInfo
	 *            图片边界信息。
	 * @return {@link BoundInfo}
	 */
	public native BoundInfo CheckBoundary(byte[] dataBuf,
			BoundInfo boundInfo);

	/**
	 * 获取扫描仪电池量。
	 * 
	 * @return 电量。
	 */
	public native byte GetBattery();

	/**
	 * 扫描仪加载CHAP认证。
	 * 
	 * @return CHAP验证结果。
	 */
	public native int ProtocolCHAP();

	/**
	 * 获取扫描仪电池量。
	 * 
	 * @param tBuf
	 *            发送给扫描仪的数据。
	 * @param rBuf
	 *            扫描仪返回的数据。
	 * @return 结果。
	 */
	public native int ProtocolGetScannerBattery(byte[] tBuf, byte[] rBuf);

	/**
	 * 扫描仪通信模块初始化。
	 * 
	 * @return 初始化结果。
	 */
	public native int ProtocolModuleInit();

	/**
	 * 扫描仪通信模块释放。
	 * 
	 * @return 结束结果。
	 */
	public native int ProtocolModuleRelease();
	public native int ProtocolStartScan();
	public native int ProtocolStopScan();
	/**
	 * 向扫描仪请求版本号，之后通过 {@link #getVersion()} 读取。
	 * 
	 * @param txBuf
	 *            发送给扫描仪的数据buf。
	 * @return 结果，小于0表示失败。
	 */
	public native int ProtocolVersion(byte[] txBuf);

	/**
	 * 扫描仪地址设定。
	 * 
	 * @param IPAddress
	 *            扫描仪ip地址。
	 */
	public native void SetIP(String IPAddress);

	/**
	 * 扫描仪加载CHAP认证设定加密key，mac地址去掉':'。
	 */
	public native void SetMacAddr(String MacAddresswithnochar);

	/**
	 * 扫描仪获取版本号，用于判断是否要加载CHAP认证，小于等于9不加载。
	 * 
	 * @return 版本号。
	 */
	public native int getVersion();
	static {
		// The native methods resolve only after this library loads, which happens once, when the
		// class is first initialized.
		System.loadLibrary("scan");
	}
}
