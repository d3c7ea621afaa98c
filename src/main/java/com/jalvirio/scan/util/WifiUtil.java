package com.jalvirio.scan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi 工具类：扫描热点、连接热点、判断是否连上扫描仪。
 */
public class WifiUtil {

	/** The scanner answers on its web port; a connection there within the timeout finds it. */
	private static final int SCANNER_PORT = 80;
	private static final int SCANNER_TIMEOUT = 3000;

	public enum WifiCipherType {
		WIFICIPHER_WEP, WIFICIPHER_WPA, WIFICIPHER_NOPASS
	}

	private WifiManager mWifiManager;
	private ConnectivityManager mConnectivityManager;

	public WifiUtil(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public WifiManager getmWifiManager() {
		return mWifiManager;
	}

	public void StartScan() {
		mWifiManager.startScan();
	}

	/** SSID → cipher type of each network of the last scan. */
	public Map<String, Object> wifimap() {
		Map<String, Object> map = new HashMap<String, Object>();
		for (ScanResult result : scanResults()) {
			String capabilities = result.capabilities == null ? "" : result.capabilities;
			WifiCipherType type = WifiCipherType.WIFICIPHER_NOPASS;
			if (capabilities.contains("WEP"))
				type = WifiCipherType.WIFICIPHER_WEP;
			else if (capabilities.contains("WPA") || capabilities.contains("PSK"))
				type = WifiCipherType.WIFICIPHER_WPA;
			map.put(result.SSID, type);
		}
		return map;
	}

	/** One row (key "wifiname") for each SSID of the last scan, in scan order. */
	public List<Map<String, Object>> wifilist() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String ssid : ssids()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("wifiname", ssid);
			list.add(item);
		}
		return list;
	}

	/** The SSID the phone is on, without quotes, or null. */
	public String getSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		if (info == null || info.getSSID() == null)
			return null;
		String ssid = info.getSSID().replace("\"", "");
		if (ssid.length() == 0 || ssid.equals(WifiManager.UNKNOWN_SSID) || ssid.equals("0x"))
			return null;
		return ssid;
	}

	/**
	 * Adds the network (replacing a saved one of the same SSID) and asks the phone to join it.
	 * A null type (the SSID was not in the scan) is taken from the password: none means open.
	 */
	public boolean Connect(String SSID, String Password, WifiCipherType Type) {
		if (!mWifiManager.isWifiEnabled())
			mWifiManager.setWifiEnabled(true);
		if (Type == null)
			Type = Password == null || Password.length() == 0 ? WifiCipherType.WIFICIPHER_NOPASS
					: WifiCipherType.WIFICIPHER_WPA;
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration existing : configs) {
				if (("\"" + SSID + "\"").equals(existing.SSID))
					mWifiManager.removeNetwork(existing.networkId);
			}
		}
		int netId = mWifiManager.addNetwork(createWifiInfo(SSID, Password, Type));
		boolean enabled = mWifiManager.enableNetwork(netId, true);
		mWifiManager.saveConfiguration();
		mWifiManager.reconnect();
		return enabled;
	}

	public boolean Connect(String SSID, String Password) {
		return Connect(SSID, Password, (WifiCipherType) wifimap().get(SSID));
	}

	/**
	 * True when the phone is on Wi-Fi and the scanner at domain answers. The address found is
	 * kept for Util.getScannerip either way.
	 */
	public boolean IsConnectedScanner(String domain) {
		String ip = domain;
		try {
			ip = InetAddress.getByName(domain).getHostAddress();
		} catch (UnknownHostException e) {
			System.out.println("IsConnectedScanner->unknown host " + domain);
		}
		Util.setScannerip(ip);
		NetworkInfo wifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi == null || !wifi.isConnected())
			return false;
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(ip, SCANNER_PORT), SCANNER_TIMEOUT);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The phone's Wi-Fi MAC address, with colons. */
	public String GetMacAddress() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
	}

	public boolean Is3GConnected() {
		NetworkInfo mobile = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.isConnected();
	}

	private List<ScanResult> scanResults() {
		List<ScanResult> results = mWifiManager.getScanResults();
		List<ScanResult> named = new ArrayList<ScanResult>();
		if (results != null) {
			for (ScanResult result : results) {
				if (result.SSID != null && result.SSID.length() > 0)
					named.add(result);
			}
		}
		return named;
	}

	private List<String> ssids() {
		LinkedHashSet<String> seen = new LinkedHashSet<String>();
		for (ScanResult result : scanResults())
			seen.add(result.SSID);
		return new ArrayList<String>(seen);
	}

	private WifiConfiguration createWifiInfo(String SSID, String Password, WifiCipherType Type) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + SSID + "\"";
		if (Type == WifiCipherType.WIFICIPHER_NOPASS) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (Type == WifiCipherType.WIFICIPHER_WEP) {
			config.wepKeys[0] = "\"" + Password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		} else {
			config.preSharedKey = "\"" + Password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}
}
