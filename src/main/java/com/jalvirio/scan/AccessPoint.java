package com.jalvirio.scan;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.KeyMgmt;

/**
 * 已保存网络的安全类型：0 无加密，1 WEP，2 PSK，3 EAP。
 */
class AccessPoint {

	static final int SECURITY_NONE = 0;
	static final int SECURITY_WEP = 1;
	static final int SECURITY_PSK = 2;
	static final int SECURITY_EAP = 3;

	final WifiConfiguration mConfig;
	final int security;

	AccessPoint(Context context, WifiConfiguration config) {
		mConfig = config;
		security = getSecurity(config);
	}

	static String removeDoubleQuotes(String string) {
		if (string != null && string.length() > 1 && string.startsWith("\"") && string.endsWith("\""))
			return string.substring(1, string.length() - 1);
		return string;
	}

	private static int getSecurity(WifiConfiguration config) {
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_PSK))
			return SECURITY_PSK;
		if (config.allowedKeyManagement.get(KeyMgmt.WPA_EAP) || config.allowedKeyManagement.get(KeyMgmt.IEEE8021X))
			return SECURITY_EAP;
		return config.wepKeys[0] != null ? SECURITY_WEP : SECURITY_NONE;
	}
}
