package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * STAND-IN for the phone around the app, set through Robolectric's shadows: mounted storage with
 * the old devices' paths (/mnt/sdcard, and /sdcard linking to it), mobile data off, Wi-Fi on,
 * and the networks in range and joined. Joining or leaving sends the broadcasts Android sends.
 */
public class Phone {

	public static final String SDCARD = "/mnt/sdcard";

	/** A phone with its storage mounted, Wi-Fi on and joined to no network. */
	public static void boot() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(SDCARD).mkdirs();
		File sdcard = new File("/sdcard");
		if (!sdcard.exists())
			Files.createSymbolicLink(sdcard.toPath(), new File(SDCARD).toPath());
		wifiManager().setWifiEnabled(true);
		ConnectivityManager cm = connectivity();
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.DISCONNECTED));
		leaveWifi(true);
	}

	/** The networks a Wi-Fi scan finds. */
	public static void inRange(String... ssids) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			result.BSSID = "02:00:00:00:00:" + String.format("%02x", results.size());
			result.capabilities = "[WPA2-PSK-CCMP][ESS]";
			result.level = -50;
			results.add(result);
		}
		shadowOf(wifiManager()).setScanResults(results);
	}

	/** The phone is on this network (supplicant COMPLETED, Wi-Fi connected). */
	public static void joinWifi(String ssid) {
		setWifi(ssid, SupplicantState.COMPLETED, true);
	}

	public static void leaveWifi(boolean broadcast) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
		shadowOf(wifiManager()).setConnectionInfo(info);
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		if (broadcast)
			broadcast(SupplicantState.DISCONNECTED);
	}

	/** Sets the Wi-Fi connection and sends the supplicant and connectivity broadcasts. */
	@SuppressWarnings("deprecation")
	public static void setWifi(String ssid, SupplicantState state, boolean connected) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + ssid + "\"");
		shadowOf(info).setSupplicantState(state);
		shadowOf(info).setMacAddress("0c:1d:af:12:34:56");
		shadowOf(wifiManager()).setConnectionInfo(info);
		NetworkInfo.State s = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.CONNECTING;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, s);
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		if (connected)
			shadowOf(connectivity()).setActiveNetworkInfo(wifi);
		broadcast(state);
	}

	private static void broadcast(SupplicantState state) {
		Application app = RuntimeEnvironment.getApplication();
		Intent supplicant = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		supplicant.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) state);
		// Sticky, as Android sends them: a receiver registered later gets the current state.
		app.sendStickyBroadcast(supplicant);
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
