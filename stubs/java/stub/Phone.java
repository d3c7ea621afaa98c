/**
 * STAND-IN for the phone around the app, set through Robolectric's shadows: mounted storage with
 * the old devices' paths (/mnt/sdcard, and /sdcard linking to it), mobile data off, Wi-Fi on,
 * and the networks in range and joined. Joining or leaving sends the broadcasts Android sends
 * (the connectivity one sticky). Its native graphics is set up on the main thread before the app
 * runs, as a phone's is.
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class Phone {

	public static final String SDCARD = "/mnt/sdcard";

	/** A phone with its storage mounted, Wi-Fi on and joined to no network. */
	@SuppressWarnings("deprecation")
	public static void boot() throws IOException {
		if (!graphicsReady) {
			// Native graphics sets itself up on first use, and aborts the JVM when several threads do
			// that at once (the app's thumbnail workers): one picture decoded here first sets it up.
			File jpg = File.createTempFile("boot", ".jpg");
			FileOutputStream out = new FileOutputStream(jpg);
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			BitmapFactory.decodeFile(jpg.getPath());
			jpg.delete();
			graphicsReady = true;
		}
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

	private static boolean graphicsReady = false;

	/** The networks in range and their passwords ("" for an open one). */
	private static final Map<String, String> passwords = new HashMap<String, String>();
	/** The last enableNetwork call acted on (each call leaves a new pair, so one network's retry counts). */
	private static Pair<Integer, Boolean> handledEnable = null;

	/** The networks a Wi-Fi scan finds, each "SSID" or "SSID:password". */
	public static void inRange(String... networks) {
		List<ScanResult> results = new ArrayList<ScanResult>();
		passwords.clear();
		handledEnable = null;
		for (String network : networks) {
			int colon = network.indexOf(':');
			String ssid = colon < 0 ? network : network.substring(0, colon);
			passwords.put(ssid, colon < 0 ? "" : network.substring(colon + 1));
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			result.BSSID = "02:00:00:00:00:" + String.format("%02x", results.size());
			result.capabilities = colon < 0 ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
			result.level = -50;
			results.add(result);
		}
		shadowOf(wifiManager()).setScanResults(results);
	}

	/**
	 * What the phone does each time the app enables a network (a retry too): a network in range
	 * with the right key is joined; a wrong key ends in an authentication error. Returns whether
	 * it acted.
	 */
	public static boolean associate() {
		Pair<Integer, Boolean> enabled = shadowOf(wifiManager()).getLastEnabledNetwork();
		if (enabled == null || enabled == handledEnable)
			return false;
		handledEnable = enabled;
		WifiConfiguration config = shadowOf(wifiManager()).getWifiConfiguration(enabled.first);
		String ssid = config == null ? null : unquote(config.SSID);
		if (ssid == null || !passwords.containsKey(ssid))
			return false;
		String key = config.preSharedKey != null ? config.preSharedKey : config.wepKeys[0];
		setWifi(ssid, SupplicantState.ASSOCIATING, false);
		if (passwords.get(ssid).equals(key == null ? "" : unquote(key))) {
			setWifi(ssid, SupplicantState.COMPLETED, true);
		} else {
			leaveWifi(false);
			Intent error = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
			error.putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) SupplicantState.DISCONNECTED);
			error.putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING);
			RuntimeEnvironment.getApplication().sendBroadcast(error);
		}
		return true;
	}

	private static String unquote(String s) {
		return s != null && s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	/** The phone is on this network (supplicant COMPLETED, Wi-Fi connected). */
	public static void joinWifi(String ssid) {
		setWifi(ssid, SupplicantState.COMPLETED, true);
	}

	public static void leaveWifi(boolean broadcast) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSupplicantState(SupplicantState.DISCONNECTED);
		shadowOf(wifiManager()).setConnectionInfo(info);
		// No network is active (this drops the active one's entry, so it comes first).
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.DISCONNECTED));
		if (broadcast)
			broadcast(SupplicantState.DISCONNECTED);
	}

	/** Sets the Wi-Fi connection and sends the supplicant and connectivity broadcasts. */
	@SuppressWarnings("deprecation")
	public static void setWifi(String ssid, SupplicantState state, boolean connected) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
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
		app.sendBroadcast(supplicant);
		// Sticky, as Android sends it: a receiver registered later gets the current state.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
