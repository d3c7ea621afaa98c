/*
 * On each connectivity change, records in Util whether the Wi-Fi is joined to the scanner. When it
 * is and association is complete, asks the native library for the scanner version and runs CHAP
 * setup for versions above 9. The CHAP result and version are then stored, staying -1 when not
 * obtained, and a com.jalvirio.chapmonitor broadcast is sent.
 */
package com.jalvirio.scan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import net.simonvt.menudrawer.samples.R;

public class WiFiMonitor extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			System.out.println("-------------------------WiFiMonitor------------------------------");
			WifiUtil wu = new WifiUtil(context);
			WifiManager wm = wu.getmWifiManager();
			WifiInfo info = wm.getConnectionInfo();
			SupplicantState state = info.getSupplicantState();
			System.out.println("WiFiMonitor-state-->"+state);
			int wrtnver = -1;
			int wver = -1;
			int wCHAP = -1;
			String mac = null;
			// The scanner name to match is read from resources by this id.
			boolean IsConnectedScanner = wu.IsConnectedScanner(context.getString(R.style.MenuDrawerStyle_Right));
			Util.setIsConnectedScanner(IsConnectedScanner);
			if(state == SupplicantState.COMPLETED){
				if(IsConnectedScanner){
					try {
						JNI jni = new JNI();
						byte[] txBuf = new byte[1];
						String IPAddress = Util.getScannerip();
						jni.SetIP(IPAddress);
						wrtnver = jni.ProtocolVersion(txBuf);
						System.out.println("wrtnver->"+wrtnver);
						wver = jni.getVersion();
						System.out.println("wver->"+wver);
						// Only a non-negative request result together with a positive version
						// counts as a valid reply.
						if(wrtnver >= 0 && wver > 0){
							// 版本号小于等于9不加载CHAP认证
							if(wver > 9){
								// The MAC address without colons is the CHAP key, and the module
								// is initialised before ProtocolCHAP runs.
								mac = wu.GetMacAddress().replaceAll(":", "");
								jni.SetMacAddr(mac);
								System.out.println("wInit->"+jni.ProtocolModuleInit());
								wCHAP = jni.ProtocolCHAP();
								System.out.println("wCHAP->"+wCHAP);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Also reached after a failed step or a caught exception, so listeners then receive
			// the -1 values.
			Util.setChapAndVersion(wCHAP, wver);
			System.out.println("send->start");
			Intent chapintent = new Intent("com.jalvirio.chapmonitor");
			context.sendBroadcast(chapintent);
			System.out.println("send->end");
		}
	}
	
	static {
		System.loadLibrary("scan");
	}
	
}
