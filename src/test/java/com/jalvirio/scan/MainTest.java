/*
 * Robolectric tests for the Main launcher activity and the background pieces it sets up. These
 * include the first-run tag database and hidden-file sweep, and the handshake that fills Util's
 * chap, version and scanner address on the scanner network. They also cover the daily cleanup
 * alarm, the Wi-Fi monitor reacting to network changes, and MonitorService's foreground log. Every
 * test starts from phone(), which resets the static handshake values in Util to -1 so no earlier
 * test's result leaks in. Two helpers read the shadow application's queue of started activities
 * and its list of sent broadcasts.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.MonitorService;
import com.jalvirio.scan.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Temp storage folder named by the ftp_tmp string; the tests create files here and check which
	 * of them survive a cleanup.
	 */
	private final File folder = new File(app.getString(R.string.ftp_tmp));

	/**
	 * Runs before each test: boots the phone, marks the scanner as answering, resets chap and
	 * version to -1 and empties the temp folder, in that order.
	 */
	@Before
	public void phone() throws Exception {
		Phone.boot();
		Scanner.up(true);
		Util.setChapAndVersion(-1, -1);
		Scanner.clean(folder);
	}

	/**
	 * Saves both networks into the "config" preferences; commit() writes synchronously, so an
	 * activity built on the next line already sees them.
	 */
	private void savedNetworks() {
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("loc_ssid", "Home")
				.putString("loc_pwd", "homepw").putString("rem_ssid", "Scanner").putString("rem_pwd", "scanpw").commit();
	}

	/**
	 * Pops the next started activity from the shadow queue, so each call consumes one start and a
	 * second call sees the one after it; null when nothing was started.
	 */
	private String nextStarted() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Looks through every broadcast sent since the last clearBroadcastIntents(), so callers clear
	 * the list first to check only what follows.
	 */
	private boolean broadcastSent(String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}

	@Test
	public void firstRunMakesTheTagsClearsHiddenFilesAndOpensSetting() throws Exception {
		// Dot-named files and folders, including a folder with a page inside, must be swept on
		// first run, while the plain kept.jpg must stay.
		File hidden = Scanner.file(folder, ".scanner0.jpg");
		File hiddenDir = new File(folder, ".doc");
		Scanner.file(hiddenDir, "doc_001.jpg");
		File kept = Scanner.file(folder, "kept.jpg");

		Robolectric.buildActivity(Main.class).setup();

		assertEquals(Setting.class.getName(), nextStarted());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), app.getString(R.string.db)).getPath(), null, 0);
		Cursor tags = db.rawQuery("select _id, tag from tag_info order by _id", null);
		List<String> names = new ArrayList<String>();
		while (tags.moveToNext())
			names.add(tags.getInt(0) + " " + tags.getString(1));
		db.close();
		// Main seeds five default tags, numbered 1 to 5 in this order.
		assertEquals(Arrays.asList("1 Documents", "2 Family Photos", "3 Invoices", "4 Recipes", "5 Travel - Paris"), names);
		// The sweep can finish after setup() returns, so this polls up to 50 times at 100 ms,
		// about five seconds, before asserting.
		for (int i = 0; i < 50 && (hidden.exists() || hiddenDir.exists()); i++)
			Thread.sleep(100);
		assertFalse(hidden.exists());
		assertFalse(hiddenDir.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void onTheScannersWifiMainRunsTheHandshakeAndOpensDashboard() throws Exception {
		savedNetworks();
		Phone.joinWifi("Scanner");
		// Reset after joining Wi-Fi, so the 0 and 12 checked below come from the handshake Main
		// runs during setup.
		Util.setChapAndVersion(-1, -1);
		shadowOf(app).clearBroadcastIntents();

		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals(0, Util.getChap());
		assertEquals(12, Util.getVersion());
		assertEquals("127.0.0.1", Util.getScannerip());
		assertTrue(broadcastSent("com.jalvirio.chapmonitor"));
		// Dashboard is not opened at once: it appears only after the 3.5 s wait, and a tap on
		// bn_scan opens it again.
		assertEquals(null, nextStarted());
		Thread.sleep(3500);
		assertEquals(Dashboard.class.getName(), nextStarted());
		main.findViewById(R.id.bn_scan).performClick();
		assertEquals(Dashboard.class.getName(), nextStarted());
	}

	@Test
	public void whenTheScannerDoesNotAnswerChapAndVersionStayUnset() throws Exception {
		savedNetworks();
		Phone.joinWifi("Scanner");
		// Scanner.up(false) comes after joining, so the handshake runs on the scanner network but
		// gets no answer.
		Scanner.up(false);
		Util.setChapAndVersion(-1, -1);

		Robolectric.buildActivity(Main.class).setup();

		assertEquals(-1, Util.getChap());
		assertEquals(-1, Util.getVersion());
		assertFalse(Util.IsConnectedScanner());
	}

	@Test
	public void theDailyAlarmClearsTheHiddenFiles() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		// The pause lets setup's own work settle before these files are made, so their removal
		// below comes from the alarm alone.
		Thread.sleep(300);
		File hidden = Scanner.file(folder, ".thumbdoc.jpg");
		File kept = Scanner.file(folder, "doc.jpg");

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// Firing the alarm's PendingIntent only queues its delivery; idling the main looper runs
		// the cleanup before the asserts.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(hidden.exists());
		assertTrue(kept.exists());
	}

	@Test
	public void wifiMonitorRunsTheHandshakeWhenTheNetworkChanges() {
		shadowOf(app).clearBroadcastIntents();
		Phone.joinWifi("Scanner");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(0, Util.getChap());
		assertEquals(12, Util.getVersion());
		assertTrue(broadcastSent("com.jalvirio.chapmonitor"));

		Phone.leaveWifi(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, Util.getChap());
	}

	@Test
	public void monitorServiceLogsTheAppComingToTheFrontAndLeaving() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// Main is the top task at first; two seconds later the launcher is, which should log the
		// app starting and then stopping.
		task.topActivity = task.baseActivity = new ComponentName(app, Main.class);
		shadowOf(am).setTasks(Arrays.asList(task));
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.out is captured because the service writes its log there; the finally block
		// restores it even when an assert fails.
		System.setOut(new PrintStream(log, true));
		String text;
		try {
			ServiceController<MonitorService> service = Robolectric.buildService(MonitorService.class).create();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
			home.topActivity = home.baseActivity = new ComponentName("com.android.launcher", "Launcher");
			shadowOf(am).setTasks(Arrays.asList(home));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// Stopped, the service polls no more.
			service.destroy();
			// The log is copied before two more seconds pass; the last assert finds it unchanged,
			// which shows no polling after destroy().
			text = log.toString();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		} finally {
			System.setOut(out);
		}
		assertTrue(text.contains("program start"));
		assertTrue(text.indexOf("program stop") > text.indexOf("program start"));
		assertEquals(text, log.toString());
	}
}
