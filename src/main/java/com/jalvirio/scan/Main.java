/*
 * Runs at launch: checks free storage, schedules a daily broadcast to AlarmReceiver, starts
 * MonitorService, creates and seeds the tag database on first run, and clears dot-named entries
 * from the temporary directory on a background thread. Without both saved SSIDs it opens Setting.
 * With them it joins the remote network or, if already on it, probes the scanner over JNI and
 * stores the connection flag, CHAP result and version in Util before sending a broadcast.
 * Dashboard then opens after three seconds, or at once from the scan button, which cancels the
 * pending timer.
 */
package com.jalvirio.scan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.CommonActivity;
import com.jalvirio.scan.util.JNI;
import com.jalvirio.scan.util.LogcatHelper;
import com.jalvirio.scan.util.MonitorService;
import com.jalvirio.scan.util.Util;
import com.jalvirio.scan.util.WiFiMonitor;
import com.jalvirio.scan.util.WifiUtil;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class Main extends CommonActivity {

	static {
		// The native library must be loaded before any JNI object is created, so it is loaded once
		// when the class is first used.
		System.loadLibrary("scan");
	}

	public static List<Activity> activityList = new ArrayList<Activity>();
	private static final String BC_ACTION = "com.isoftstone.cry.action.BC_ACTION";

	private WiFiMonitor wifimonitor;
	private Preference rempre;
	private Preference locpre;
	private SharedPreferences preferences;
	private Timer timer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("Main->进入");

		System.out.println("Version code is " + Build.VERSION.SDK_INT
				+ "  Model is " + Build.MODEL);

		LogcatHelper.getInstance(this).start();
		// PDF pages with text need PdfBox-Android's fonts and glyph lists, read from the assets.
		PDFBoxResourceLoader.init(getApplicationContext());

		if (Util.ExistSDCard()) {

			long SDFreeall = Util.getSDFreeSize();
			long SDAll = Util.getSDAllSize();
			String spacePercent = Util.getPercent(SDFreeall, SDAll);
			System.out.println("SDcard剩余容量:SDcard总容量 = " + SDFreeall + "/" + SDAll
					+ " = " + spacePercent);
			// A comma becomes a dot so a percentage written with a comma decimal separator still
			// parses; less than 5 percent free shows the warning.
			if (Double.parseDouble((spacePercent.replace(",", "."))) < 5)
				Toast.makeText(Main.this, "Your storage is full.",
						Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(Main.this, "SDcard does not exist!",
					Toast.LENGTH_LONG).show();
		}

		// The theme is set before super.onCreate and setContentView so the inflated views pick it
		// up.
		setTheme(R.style.Theme_1);
		super.onCreate(savedInstanceState);
		activityList.add(this);
		setContentView(R.layout.main);

		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 2012);
		c.set(Calendar.MONTH, 5);
		c.set(Calendar.DATE, 11);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);

		// Same target and request code 0 give back the same PendingIntent on each launch, and
		// setRepeating with an equal PendingIntent replaces the earlier alarm instead of adding a
		// second one.
		Intent intent = new Intent(Main.this, AlarmReceiver.class);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(Main.this, 0,
				intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// 每天12点清除隐藏文件
		am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, pendingIntent);
		startService(new Intent(this, MonitorService.class));
		try {
			// The database file is created and seeded only when it is missing, so the five starter
			// tags are written once; Tag reads and edits the same file.
			if (!new File(getFilesDir().toString() + "/"
					+ getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget)).exists()) { // 判斷資料庫是否存在
				SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
						getFilesDir().toString() + "/"
								+ getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);
				// Seed rows fill only _id and tag; filename and filepath stay null.
				String sql = "create table tag_info(_id integer primary key autoincrement, filename varchar(50), tag varchar(255), filepath  varchar(255))";
				db.execSQL(sql);
				sql = "insert into tag_info(_id,tag) values(1,'Documents')";
				db.execSQL(sql);
				sql = "insert into tag_info(_id,tag) values(2,'Family Photos')";
				db.execSQL(sql);
				sql = "insert into tag_info(_id,tag) values(3,'Invoices')";
				db.execSQL(sql);
				sql = "insert into tag_info(_id,tag) values(4,'Recipes')";
				db.execSQL(sql);
				sql = "insert into tag_info(_id,tag) values(5,'Travel - Paris')";
				db.execSQL(sql);

				db.close();
			}
		} catch (SQLiteException e1) {
			e1.printStackTrace();
		}
		// Clearing the temporary directory runs off the UI thread; any exception is printed and
		// does not reach onCreate.
		new Thread(new Runnable() {
			public void run() {

				try {
					System.out.println("Main->deleteFile...");
					deleteFile();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		}).start();

		File tempFilePath = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer)); // 如果tempFile不存在，则创建tempFile
		if (!tempFilePath.exists()) {
			tempFilePath.mkdirs();
		}

		preferences = getSharedPreferences("config", MODE_PRIVATE);
		String loc_ssid = preferences.getString("loc_ssid", "");
		String rem_ssid = preferences.getString("rem_ssid", "");
		String rem_pwd = preferences.getString("rem_pwd", "");
		System.out.println("Main:loc_ssid->" + loc_ssid + "     " + "rem_ssid->"
				+ rem_ssid);

		// Either SSID empty sends the user to Setting, and no timer is made, so timer stays null
		// on that path.
		if (loc_ssid.equals("") || rem_ssid.equals("")) {
			Intent it = new Intent(this, Setting.class);
			startActivity(it);
		} else {

			WifiUtil wu = new WifiUtil(this);
			// Wi-Fi is not switched on again while it is already starting.
			if ((!wu.getmWifiManager().isWifiEnabled())
					&& wu.getmWifiManager().getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
				wu.getmWifiManager().setWifiEnabled(true);
			}
			wu.StartScan();
			Map<String, Object> wmap = wu.wifimap();

			// Cipher type of the remote network from the map; null if that SSID is not a key in
			// it.
			WifiUtil.WifiCipherType encry = (WifiUtil.WifiCipherType) wmap.get(rem_ssid);
			// No current SSID or a different one means connect to the remote network; being on it
			// already means probe the scanner instead.
			if ((wu.getSSID() != null && !wu.getSSID().equals(rem_ssid))
					|| wu.getSSID() == null) {
				wu.Connect(rem_ssid, rem_pwd, encry);
			} else if (wu.getSSID().equals(rem_ssid)) {

				boolean IsConnectedScanner = false;
				// Both stay -1 when the scanner is not reachable or the handshake fails, and are
				// still passed to Util.setChapAndVersion below.
				int mver = -1;
				int mCHAP = -1;
				String mscannerip = getString(net.simonvt.menudrawer.samples.R.style.MenuDrawerStyle_Right);
				IsConnectedScanner = wu.IsConnectedScanner(mscannerip);
				Util.setIsConnectedScanner(IsConnectedScanner);

				if (IsConnectedScanner) {
					try {
						byte[] mrtnbuf = new byte[1];
						int mrtnver = -1;

						JNI scanner = new JNI();
						// The IP given to JNI comes from Util, not the resource value probed
						// above.
						mscannerip = Util.getScannerip();
						System.out.println("Mscannerip->" + mscannerip);
						scanner.SetIP(mscannerip);
						mrtnver = scanner.ProtocolVersion(mrtnbuf);
						System.out.println("mrtnver->" + mrtnver);
						mver = scanner.getVersion();
						System.out.println("mver->" + mver);

						// The handshake goes on only with a non-negative protocol reply and a
						// positive version; only versions 10 and up also send the MAC address, run
						// module init and CHAP, so version 9 leaves mCHAP at -1.
						if (mrtnver >= 0 && mver > 0) {
							if (mver > 9) {

								// Colons are stripped, so six two-digit groups become one
								// 12-character string.
								String mmacaddr = wu.GetMacAddress()
										.replaceAll(":", "");
								scanner.SetMacAddr(mmacaddr);

								int mInit = scanner.ProtocolModuleInit();
								System.out.println("mInit->" + mInit);

								mCHAP = scanner.ProtocolCHAP();

								System.out.println("mCHAP->" + mCHAP);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Util.setChapAndVersion(mCHAP, mver);

				System.out.println("msend->start");
				// Sent only after setChapAndVersion, so the values are stored before the broadcast
				// goes out.
				Intent i = new Intent("com.jalvirio.chapmonitor");
				sendBroadcast(i);
				System.out.println("msend->end");
			}
			final Intent it = new Intent(this, Dashboard.class);

			// Dashboard opens 3000 ms later on the Timer's own thread unless the scan button or
			// onDestroy cancels the timer first.
			timer = new Timer();
			TimerTask tt = new TimerTask() {

				@Override
				public void run() {
					startActivity(it);
				}
			};
			timer.schedule(tt, 3000);
		}
		ImageView scan = (ImageView) this.findViewById(R.id.bn_scan);
		scan.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Dashboard is open now: the timer does not open it a second time.
				if (timer != null)
					timer.cancel();
				Intent intent = new Intent(Main.this, Dashboard.class);
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops a pending timer from opening Dashboard after Main is destroyed.
		if (timer != null)
			timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		System.out.println("Main->onStart");
		IntentFilter filter = new IntentFilter(
				WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.setPriority(1000);

	}

	/***
	 * 删除临时目录下以"."开头的文件及目录
	 */
	public void deleteFile() {

		// Only direct entries of the temporary directory are checked: dot-named files are deleted,
		// dot-named directories are removed with their contents through deleteDirectory; a null
		// listing does nothing.
		String sPath = getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer); // 临时文件目录

		File file = new File(sPath);
		File[] fileArr = file.listFiles();
		if (fileArr != null) {
			for (File nFile : fileArr) {
				if (nFile.getName().startsWith(".")) { // 只删除以.开头的文件
					if (nFile.isFile()) {
						nFile.delete();
					} else {
						deleteDirectory(nFile.getPath());
					}

				}
			}
	}
	}

	/**
	 * Returns false when nothing exists at the path; otherwise the result of deleteFile or
	 * deleteDirectory, picked by whether the path is a file.
	 */
	public boolean DeleteFolder(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 判断目录或文件是否存在
		if (!file.exists()) { // 不存在返回 false
			return flag;
		} else {
			// 判断是否为文件
			if (file.isFile()) { // 为文件时调用删除文件方法
				return deleteFile(sPath);
			} else { // 为目录时调用删除目录方法
				return deleteDirectory(sPath);
			}
		}
	}

	/**
	 * Overrides Context.deleteFile, so on this activity deleteFile takes a full path rather than a
	 * name in the app's private files; it returns true once delete is called on a file, whatever
	 * delete returned.
	 */
	@Override
	public boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	/**
	 * Deletes depth-first, children before the directory itself, since File.delete removes only an
	 * empty directory. The first child that fails stops the loop and the method returns false,
	 * with earlier deletions kept and the rest left in place.
	 */
	public boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {

			return false;
		}
	}

}
