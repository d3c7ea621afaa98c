/*
 * Tests the Dashboard, Tutorial and Info screens: the side menu and its broadcasts, the handshake
 * and battery icon, the Wi-Fi and mobile status text, the diagnostic buttons, help and the info
 * drawer. run, until and log are also called by the other test classes. run advances time in 50 ms
 * steps: each step sleeps the test thread so that the app's background threads can work, then
 * idles the main looper by the same 50 ms so that posted work and delayed messages run. log
 * redirects System.out to capture what the app prints. Before each test the phone is booted, the
 * scanner stub is up, folder is cleaned and chap and version are set back to -1.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(app.getString(R.string.ftp_tmp));

	@Before
	public void phone() throws Exception {
		Phone.boot();
		Scanner.up(true);
		Scanner.clean(folder);
		Util.setChapAndVersion(-1, -1);
	}

	/** Lets the app's threads and looper run for about ms. */
	static void run(long ms) throws InterruptedException {
		// With ms 100 the loop takes two steps (t = 0 and 50). A value that is not a multiple of
		// 50 rounds up: 120 gives three steps, or 150 ms.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Lets the app run until the condition holds, for up to ms. */
	static void until(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
		// The condition is tested before each step, so one that already holds costs no time. When
		// ms runs out, the loop simply stops without failing, and the caller's next assertion
		// reports the failure.
		for (long t = 0; t < ms && !condition.getAsBoolean(); t += 50)
			run(50);
	}

	/** What the app prints while the action runs for about ms. */
	static String log(Runnable action, long ms) throws InterruptedException {
		// The old stream is kept and restored in finally, so an action that throws does not leave
		// System.out redirected for later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush is on, so each println reaches the buffer at once, even when it comes from a
		// background thread.
		System.setOut(new PrintStream(log, true));
		try {
			action.run();
			run(ms);
		} finally {
			System.setOut(out);
		}
		// Decoded with the platform's default charset, the same one the PrintStream used to
		// encode.
		return log.toString();
	}

	private String nextStarted() {
		// getNextStartedActivity removes and returns the oldest started Intent that has not been
		// read yet, or null when none is left.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void theSideMenuOpensClosesAndOpensItsScreens() {
		final List<Boolean> states = new ArrayList<Boolean>();
		// Collects the isLeftLayoutVisible extra of each visiblestate broadcast, in the order
		// received.
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getBooleanExtra("isLeftLayoutVisible", false));
			}
		}, new IntentFilter("com.jalvirio.visiblestate"));
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		View home = dashboard.findViewById(R.id.imageView1);

		// The first click opens the side menu and the second closes it; idle delivers both
		// broadcasts, so states must read [true, false].
		home.performClick();
		home.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(true, false), states);

		int[] items = { R.id.item_dashboard, R.id.item_scandirect, R.id.item_file, R.id.item_tag, R.id.item_setting, R.id.item_info };
		Class<?>[] screens = { Dashboard.class, Scandirect.class, Scan.class, Tag.class, Setting.class, Info.class };
		// Items and screens pair by index. A fresh Dashboard is built for each item because every
		// click finishes the screen it was made on.
		for (int i = 0; i < items.length; i++) {
			dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
			dashboard.findViewById(items[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted());
			assertTrue(dashboard.isFinishing());
		}
	}

	@Test
	public void dashboardRedoesTheHandshakeAndShowsTheBattery() throws Exception {
		Phone.joinWifi("Scanner");
		// The join gets 100 ms to settle, then chap is reset again, so any handshake already done
		// is undone and Dashboard must redo it for getChap to read 0.
		run(100);
		Util.setChapAndVersion(-1, -1);
		final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		// The battery bar shows before the polled level is drawn: wait for the drawn icon.
		final ImageView battery = (ImageView) dashboard.findViewById(R.id.img_battery);
		final Drawable layoutIcon = battery.getDrawable();
		// The layout's own drawable is recorded first; the wait ends when the ImageView holds a
		// different one, or after 10 s.
		until(() -> battery.getDrawable() != layoutIcon, 10000);

		assertEquals(0, Util.getChap());
		assertEquals(View.VISIBLE, dashboard.findViewById(R.id.ly_battery).getVisibility());
		Bitmap icon = ((BitmapDrawable) battery.getDrawable()).getBitmap();
		// 80% charge: the right 80% of the icon is the full battery's colour, the rest the empty one's.
		assertEquals(0xff43a047, icon.getPixel(icon.getWidth() - 2, icon.getHeight() / 2));
		// Near the left edge, green may exceed red by less than 8, so this part must not be drawn
		// in the full colour.
		assertTrue(Color.green(icon.getPixel(2, icon.getHeight() / 2)) - Color.red(icon.getPixel(2, icon.getHeight() / 2)) < 8);
		assertEquals("Scanner", ((TextView) dashboard.findViewById(R.id.tv_ssid)).getText().toString());
	}

	@Test
	public void withoutTheScannerTheBatteryHidesAndWifiSaysDisconnectOr3G() throws Exception {
		// No Wi-Fi is joined here, so after 1.5 s the battery row is GONE and the SSID view reads
		// Disconnect in red.
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		run(1500);
		TextView ssid = (TextView) dashboard.findViewById(R.id.tv_ssid);
		assertEquals(View.GONE, dashboard.findViewById(R.id.ly_battery).getVisibility());
		assertEquals("Disconnect", ssid.getText().toString());
		assertEquals(Color.RED, ssid.getCurrentTextColor());

		// The shadow ConnectivityManager reports a connected mobile network, and the
		// CONNECTIVITY_ACTION broadcast lets the dashboard react to it; 100 ms later it shows
		// 3G/4G and a charges warning.
		shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		run(100);
		assertEquals("3G/4G", ((TextView) dashboard.findViewById(R.id.tv_wifi)).getText().toString());
		assertTrue(ssid.getText().toString().contains("additional charges"));
	}

	@Test
	public void theDiagnosticButtonsTalkToTheScanner() throws Exception {
		Phone.joinWifi("Scanner");
		run(100);
		final Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		run(1500);
		// Both button clicks run while System.out is captured, and the app gets 300 ms to print
		// the version and CHAP replies it receives.
		String version = log(new Runnable() {
			public void run() {
				dashboard.findViewById(R.id.bn_version).performClick();
				dashboard.findViewById(R.id.bn_chap).performClick();
			}
		}, 300);
		assertTrue(version.contains("PVersion->0"));
		assertTrue(version.contains("22version->12"));
		assertTrue(version.contains("CHAP->0"));

		// With no picture to check, the bound button does nothing.
		dashboard.findViewById(R.id.bn_bound).performClick();
		// A light page on a dark docking station: columns 10..69 and rows 5..34 of 80x40.
		Bitmap page = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.BLACK);
		for (int x = 10; x < 70; x++)
			for (int y = 5; y < 35; y++)
				page.setPixel(x, y, Color.WHITE);
		FileOutputStream png = new FileOutputStream(new File(folder, "IMAG0006.JPG"));
		// The bytes are PNG although the name ends in .JPG; BitmapFactory decodes by content, not
		// by file name.
		page.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		String bound = log(new Runnable() {
			public void run() {
				dashboard.findViewById(R.id.bn_bound).performClick();
			}
		}, 50);
		assertTrue(bound, bound.contains("left:right:top:bottom=10 : 70 : 5 : 35"));

		// The scanner's headers come in two pieces; the transfer leaves the screen free.
		Scanner.up(true).setHeaderInTwo(true);
		Scanner.up(true).scan(Scanner.picture(folder, "page.jpg", 100, 400));
		long start = System.currentTimeMillis();
		dashboard.findViewById(R.id.bn_get).performClick();
		// The click must return in under 300 ms, so the transfer cannot be running on the main
		// thread.
		assertTrue(System.currentTimeMillis() - start < 300);
		until(() -> new File(folder, "jpgdata0.jpg").length() > 0, 5000);
		// The two-piece header is switched off before the final assertion, so the stub is reset
		// even when that assertion fails.
		Scanner.up(true).setHeaderInTwo(false);
		assertTrue(new File(folder, "jpgdata0.jpg").length() > 0);
	}

	@Test
	public void helpShowsItsPagesInTurn() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		// The help image starts Tutorial, which is then built on its own to page through it.
		dashboard.findViewById(R.id.img_help).performClick();
		assertEquals(Tutorial.class.getName(), nextStarted());

		Tutorial tutorial = Robolectric.buildActivity(Tutorial.class).setup().get();
		android.widget.ViewFlipper pages = (android.widget.ViewFlipper) tutorial.findViewById(R.id.guidePages);
		assertEquals(7, pages.getChildCount());
		// Seven pages: six clicks move from page 0 to page 6 without finishing, and one more click
		// on the last page finishes the screen.
		for (int i = 0; i < 6; i++)
			pages.getCurrentView().performClick();
		assertEquals(6, pages.getDisplayedChild());
		assertFalse(tutorial.isFinishing());
		pages.getCurrentView().performClick();
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void infoHasTheDrawerAndTheVersionTip() throws Exception {
		Info info = Robolectric.buildActivity(Info.class).setup().get();
		// A long click on tv_ver shows the ver_tip string as a toast.
		info.findViewById(R.id.tv_ver).performLongClick();
		assertEquals(app.getString(R.string.ver_tip), ShadowToast.getTextOfLatestToast());

		// The drawer is found in the decor view by the menudrawer library's own id, not by an id
		// in the app's layout.
		MenuDrawer drawer = (MenuDrawer) info.getWindow().getDecorView().findViewById(net.simonvt.menudrawer.R.id.md__drawer);
		info.findViewById(R.id.imageView1).performClick();
		// One second lets the drawer finish opening before isMenuVisible is read.
		run(1000);
		assertTrue(drawer.isMenuVisible());
		info.findViewById(R.id.item_file).performClick();
		assertEquals(Scan.class.getName(), nextStarted());
		assertTrue(info.isFinishing());
	}
}
