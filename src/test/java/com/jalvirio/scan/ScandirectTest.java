/*
 * Drives the Scandirect screen against the scanner server from the stub package under Robolectric.
 * Setup boots the phone, reuses or starts the run-wide server, empties the ftp_tmp folder, stores
 * the scanner network under rem_ssid and rem_pwd, and joins it. Each scan test loads a generated
 * page into the server, opens the screen with scan(), then decodes the one timestamp-named JPEG it
 * saved and checks its size and sampled colours with near(). Teardown resets docking, margins and
 * header splitting, because Scanner keeps one server across tests and the next test would inherit
 * them.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.Phone;
import stub.ScannerServer;

@RunWith(RobolectricTestRunner.class)
public class ScandirectTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * scan() and the not-connected test look for saved JPEGs in this same folder.
	 */
	private final File folder = new File(app.getString(R.string.ftp_tmp));
	private ScannerServer scanner;
	/**
	 * JUnit makes a new test instance for each test, so every test gets a fresh, not yet created
	 * activity.
	 */
	private ActivityController<Scandirect> controller = Robolectric.buildActivity(Scandirect.class);

	@Before
	public void phone() throws Exception {
		Phone.boot();
		// Returns the existing server if one is up and starts one only when none is, so settings
		// left on it carry over unless leave() resets them.
		scanner = Scanner.up(true);
		// Earlier scans must go, or scan()'s count of exactly one JPEG would fail.
		Scanner.clean(folder);
		// commit() writes synchronously, so the activity sees the scanner network as soon as it is
		// built.
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("rem_ssid", "Scanner")
				.putString("rem_pwd", "scanpw").commit();
		Phone.joinWifi("Scanner");
		DashboardTest.run(100);
	}

	/** The screen is left (its scan stops polling the stand-in); the scanner is as it was. */
	@After
	public void leave() {
		// The decor view has a parent only once setup() attached the window; tests that never
		// opened the screen skip pause, stop and destroy.
		if (controller.get().getWindow().getDecorView().getParent() != null)
			controller.pause().stop().destroy();
		if (scanner != null) {
			scanner.setDocking(1);
			scanner.setMargins(0, 0);
			scanner.setHeaderInTwo(false);
		}
	}

	/** A page: white with a blue band over the rows 100..199 and a red one over 300..349. */
	private File page(int width, int height, int ground) throws Exception {
		Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		page.eraseColor(ground);
		// A 20-pixel border keeps the ground colour. With Color.BLACK this leaves a dark frame
		// around a white page 260 x 360 for a 300 x 400 bitmap.
		for (int x = 20; x < width - 20; x++) {
			for (int y = 20; y < height - 20; y++)
				page.setPixel(x, y, y >= 100 && y < 200 ? Color.BLUE : y >= 300 && y < 350 ? Color.RED : Color.WHITE);
		}
		// Always the same path under /tmp/ftp, not the app folder, so each call overwrites the
		// previous page.
		File file = new File(new File("/tmp/ftp"), "page.png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		page.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Opens Scan direct, taps Scan and waits for the scan to be saved; returns the JPEG. */
	private File scan() throws Exception {
		controller.setup();
		DashboardTest.run(100);
		// The draw button on the dialog the screen shows starts the scan.
		ShadowDialog.getLatestDialog().findViewById(R.id.bn_draw).performClick();
		// Polls at most 100 rounds and stops early once the auto-save toast appears. If it never
		// appears, the count below is what fails.
		for (int i = 0; i < 100 && !"Auto save in 3 sec".equals(ShadowToast.getTextOfLatestToast()); i++)
			DashboardTest.run(100);
		// Fourteen digits match the yyyyMMddHHmmss pattern that the first test parses back.
		File[] saved = folder.listFiles((dir, name) -> name.matches("\\d{14}\\.jpg"));
		assertEquals(1, saved.length);
		return saved[0];
	}

	private static boolean near(int expected, int actual) {
		// Each channel may differ by up to 39 to absorb JPEG loss. For example, a decoded (12, 4,
		// 230) still counts as Color.BLUE.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 40;
	}

	@Test
	public void aScanIsStitchedIntoOneJpegThatDiscardDeletes() throws Exception {
		// Docking 0 keeps the full page height and trims only columns by the margins.
		scanner.setDocking(0);
		scanner.setMargins(2, 3);
		scanner.scan(page(300, 400, Color.WHITE));
		File jpg = scan();

		// Three strips of 160 rows, cut to the scanner's margins (8 and 12 pixels) and stitched:
		// 280 x 480, the page on top, white below it.
		Bitmap result = BitmapFactory.decodeFile(jpg.getPath());
		assertEquals(280, result.getWidth());
		assertEquals(480, result.getHeight());
		// Rows are untrimmed, so page rows 150 and 325 are sampled at the same y. Column 150 stays
		// inside the bands whichever side loses 8 pixels.
		assertTrue(near(Color.BLUE, result.getPixel(150, 150)));
		assertTrue(near(Color.WHITE, result.getPixel(150, 250)));
		assertTrue(near(Color.RED, result.getPixel(150, 325)));
		// Row 450 lies past the page's 400 rows, in the white fill of the third strip.
		assertTrue(near(Color.WHITE, result.getPixel(150, 450)));
		String name = jpg.getName().substring(0, 14);
		// The name's timestamp, reformatted to EXIF's yyyy:MM:dd HH:mm:ss, must equal the EXIF
		// time, so name and EXIF agree to the second.
		assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmss").parse(name)),
				Util.getExifTime(jpg.getPath()));

		controller.get().findViewById(R.id.bn_discard).performClick();
		assertFalse(jpg.exists());

		// The log gathered while the screen is torn down must hold the download task's stop line.
		String log = DashboardTest.log(() -> controller.pause().stop().destroy(), 1500);
		assertTrue(log, log.contains("DownloadFilesTask-->>stop->0"));
	}

	@Test
	public void onTheDockingStationTheMarginsAreCropped() throws Exception {
		scanner.setDocking(1);
		// Each packet's header comes in two pieces: the app reads it whole.
		scanner.setHeaderInTwo(true);
		scanner.scan(page(300, 400, Color.BLACK));
		File jpg = scan();

		// The page is columns 20..279 and rows 20..379: the dark ground around it is cut off.
		Bitmap result = BitmapFactory.decodeFile(jpg.getPath());
		// 300 - 2 * 20 = 260 and 400 - 2 * 20 = 360: the 20-pixel black border is gone on every
		// side.
		assertEquals(260, result.getWidth());
		assertEquals(360, result.getHeight());
		// Result (130, 100) is page (150, 120), inside the blue rows 100..199. Result (130, 200)
		// is page row 220, in the white gap.
		assertTrue(near(Color.BLUE, result.getPixel(130, 100)));
		assertTrue(near(Color.WHITE, result.getPixel(130, 200)));
	}

	@Test
	public void withTheScannerDownTheNotConnectedScreenShowsAndNothingIsSaved() throws Exception {
		// The server stops and Scanner forgets it, but the field still refers to it, so leave()
		// resets a stopped server.
		Scanner.up(false);
		Scandirect scandirect = controller.setup().get();
		DashboardTest.run(4500);

		TextView main = (TextView) scandirect.findViewById(R.id.tv_main);
		assertEquals(View.VISIBLE, main.getVisibility());
		assertEquals(app.getString(R.string.cf), main.getText().toString());
		// Not one JPEG may be saved while nothing answers.
		assertEquals(0, folder.listFiles((dir, name) -> name.matches("\\d{14}\\.jpg")).length);
	}

	@Test
	public void aScannerThatFailedChapShowsTheChapScreen() throws Exception {
		// Chap -1 with version 12 marks a failed chap; the screen must show its chap view and open
		// no scan dialog.
		Util.setChapAndVersion(-1, 12);
		Scandirect scandirect = controller.setup().get();
		DashboardTest.run(100);
		assertEquals(View.VISIBLE, scandirect.findViewById(R.id.tv_chapfail).getVisibility());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void drawViewStacksItsStripsIntoItsJpeg() {
		// Twenty 200 x 160 strips named YCBCR1..YCBCR20.JPG: number 3 green, number 20 blue, all
		// others gray.
		for (int i = 1; i <= 20; i++) {
			Bitmap strip = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
			strip.eraseColor(i == 3 ? Color.GREEN : i == 20 ? Color.BLUE : Color.GRAY);
			try (FileOutputStream out = new FileOutputStream(new File(folder, "YCBCR" + i + ".JPG"))) {
				strip.compress(Bitmap.CompressFormat.JPEG, 95, out);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Drawing the view onto any canvas makes it read the strips and write Scanner.jpg into the
		// folder.
		new DrawView(app, null).draw(new Canvas(Bitmap.createBitmap(600, 700, Bitmap.Config.ARGB_8888)));

		Bitmap stacked = BitmapFactory.decodeFile(new File(folder, "Scanner.jpg").getPath());
		assertNotNull(stacked);
		assertEquals(2560, stacked.getWidth());
		// YCBCRn is drawn at y = (n - 1) * 160: YCBCR3 covers rows 320..479, YCBCR20 the last
		// 160 rows of the 3200.
		assertTrue(near(Color.GREEN, stacked.getPixel(100, 400)));
		// Row 900 falls in YCBCR6 (rows 800..959), a gray strip.
		assertTrue(near(Color.GRAY, stacked.getPixel(100, 900)));
		assertTrue(near(Color.BLUE, stacked.getPixel(100, 3120)));
	}
}
