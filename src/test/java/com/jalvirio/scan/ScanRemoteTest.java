/*
 * Robolectric tests for Scan's remote tab, which lists, opens, saves and deletes files held in the
 * ScannerServer folder. scannerFiles() builds three scanner files a day or more apart, saves the
 * network settings, joins the scanner's Wi-Fi and only then builds Scan. The tests reuse
 * ScanTest's static helpers for rows, taps, row menus and popups. Files fetched from the scanner
 * land in the local storage folder, where dot-named copies are the thumbnails drawn in the list.
 */
package com.jalvirio.scan;

import static com.jalvirio.scan.ScanTest.answerOk;
import static com.jalvirio.scan.ScanTest.popup;
import static com.jalvirio.scan.ScanTest.rowMenu;
import static com.jalvirio.scan.ScanTest.rows;
import static com.jalvirio.scan.ScanTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.Phone;
import stub.ScannerServer;

@RunWith(RobolectricTestRunner.class)
public class ScanRemoteTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File storage = new File(app.getString(R.string.ftp_tmp));
	private final File scanner = ScannerServer.folder();
	private ActivityController<Scan> controller;
	private Scan scan;
	private File newest, older, pdf;

	@Before
	public void scannerFiles() throws Exception {
		Phone.boot();
		Scanner.up(true);
		Scanner.clean(storage);
		Scanner.clean(scanner);
		newest = Scanner.picture(scanner, "IMAG0001.JPG", 320, 240);
		// Gives the newest picture a fixed EXIF time, which a save must copy onto the saved file;
		// its file time stays at now.
		Util.setExifTime(newest.getPath(), "2013:05:06 07:08:00");
		older = Scanner.picture(scanner, "IMAG0002.JPG", 40, 30);
		older.setLastModified(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		// ScanTest.pdf writes the one-page PDF into local storage, so it is moved into the scanner
		// folder; renameTo returns false on failure, hence the assert.
		pdf = ScanTest.pdf("DOC0001.PDF", Scanner.picture(new File("/tmp/ftp/pages"), "p1.jpg", 60, 80));
		assertTrue(pdf.renameTo(new File(scanner, pdf.getName())));
		pdf = new File(scanner, pdf.getName());
		// With newest at now, the PDF at minus one day and older at minus three, each file gets
		// its own date header and a fixed place in the newest-first order.
		pdf.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("rem_ssid", "Scanner")
				.putString("rem_pwd", "scanpw").putString("loc_ssid", "Home").putString("loc_pwd", "homepw").commit();
		Phone.joinWifi("Scanner");
		DashboardTest.run(100);
		controller = Robolectric.buildActivity(Scan.class).setup();
		scan = controller.get();
		DashboardTest.run(100);
	}

	@After
	public void leave() {
		// Walking the activity through pause, stop and destroy ends its work between tests.
		controller.pause().stop().destroy();
	}

	private void remoteTab() {
		// The tab click posts work to the main thread; idling runs it so the rows are ready when
		// read.
		scan.findViewById(R.id.bn_SkyWiFi).performClick();
		ScanTest.idle();
	}

	/**
	 * Polls up to 100 times at 50 ms and returns the file whether or not it appeared; callers
	 * assert on it.
	 */
	private static File waitFor(File file) throws InterruptedException {
		for (int i = 0; i < 100 && !file.exists(); i++)
			DashboardTest.run(50);
		return file;
	}

	@Test
	public void theTabListsTheScannersFilesWithSizesAndDatesFilteredAndSorted() {
		remoteTab();
		List<String> rows = rows(scan);
		// Each file follows a "[MM-dd]" header, newest first: IMAG0001 today, DOC0001 a day old,
		// IMAG0002 three days old.
		String today = new SimpleDateFormat("MM-dd").format(newest.lastModified());
		assertEquals(Arrays.asList("[" + today + "]", "IMAG0001.JPG",
				"[" + new SimpleDateFormat("MM-dd").format(pdf.lastModified()) + "]", "DOC0001.PDF",
				"[" + new SimpleDateFormat("MM-dd").format(older.lastModified()) + "]", "IMAG0002.JPG"), rows);
		ListView list = scan.getListView();
		// Item 0 is the first header, so item 1 is IMAG0001's row map, holding its formatted size
		// and a "MM-dd  HH:mm | " time.
		java.util.Map<?, ?> row = (java.util.Map<?, ?>) list.getAdapter().getItem(1);
		assertEquals(Util.getFormatSize(newest.length()), row.get("fileSize"));
		assertEquals(new SimpleDateFormat("MM-dd  HH:mm").format(newest.lastModified()) + " | ", row.get("fileTime"));

		scan.findViewById(R.id.imbn_sort).performClick();
		// The PDF filter leaves one header and DOC0001; the JPG filter leaves two headers and two
		// pictures, four rows.
		popup().findViewById(R.id.imbn_pdf).performClick();
		assertEquals(Arrays.asList("[" + new SimpleDateFormat("MM-dd").format(pdf.lastModified()) + "]", "DOC0001.PDF"), rows(scan));
		popup().findViewById(R.id.imbn_jpg).performClick();
		assertFalse(rows(scan).contains("DOC0001.PDF"));
		assertEquals(4, rows(scan).size());
	}

	@Test
	public void aPictureTapOpensTheGalleryAndAPdfIsFetchedAndOpened() throws Exception {
		remoteTab();
		tapRow(scan, "IMAG0002.JPG");
		Intent gallery = shadowOf(app).getNextStartedActivity();
		assertEquals(GalleryShow.class.getName(), gallery.getComponent().getClassName());
		assertEquals("1", gallery.getStringExtra("type"));
		assertEquals("IMAG0002.JPG", gallery.getStringExtra("img"));
		// A remote picture opens GalleryShow with type "1" and a list of the scanner's pictures
		// only, without the PDF.
		assertEquals(Arrays.asList("IMAG0001.JPG", "IMAG0002.JPG"), gallery.getStringArrayListExtra("ftppiclist"));

		remoteTab();
		tapRow(scan, "DOC0001.PDF");
		Intent pages = null;
		// The PDF must be fetched before its pages open: each of up to 100 rounds of 50 ms answers
		// any showing confirmation dialog, then checks for a started activity.
		for (int i = 0; i < 100 && pages == null; i++) {
			if (org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
					&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing())
				answerOk();
			DashboardTest.run(50);
			pages = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(GalleryShow.class.getName(), pages.getComponent().getClassName());
		assertEquals("1", pages.getStringExtra("pdftype"));
		// The PDF was built from one page, so one page comes back in locpdflist.
		assertEquals(1, pages.getStringArrayListExtra("locpdflist").size());
	}

	@Test
	public void saveToMyDocumentsBringsTheFileWithItsTime() throws Exception {
		remoteTab();
		// The thumbnails come first: the hidden copy, with the picture's EXIF time.
		final long exif = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2013:05:06 07:08:00").getTime();
		final File hidden = new File(storage, ".IMAG0001.JPG");
		DashboardTest.until(() -> hidden.lastModified() == exif, 5000);
		// On this tab, row menu item 0 saves, 1 deletes and 2 shows details.
		rowMenu(scan, "IMAG0001.JPG", 0);
		File saved = waitFor(new File(storage, "IMAG0001.JPG"));
		assertEquals(newest.length(), saved.length());
		assertEquals(exif, saved.lastModified());
		// Once saved, the hidden thumbnail copy no longer exists beside the saved file.
		assertFalse(hidden.exists());

		// Saved again over a copy of another size: that copy takes the next free number.
		File numbered = Scanner.picture(storage, "IMAG0001(1).JPG", 10, 10);
		long numberedLength = numbered.length();
		// Worked case: IMAG0001.JPG is now a 3-byte file and IMAG0001(1).JPG is taken, so the save
		// renames the 3-byte file to IMAG0001(2).JPG and writes the scanner's bytes as
		// IMAG0001.JPG.
		Scanner.file(storage, "IMAG0001.JPG");
		rowMenu(scan, "IMAG0001.JPG", 0);
		// Drawing the row may have fetched a hidden copy again: the save then runs in the
		// background.
		DashboardTest.until(() -> saved.length() == newest.length(), 5000);
		assertEquals(numberedLength, numbered.length());
		assertEquals(3, new File(storage, "IMAG0001(2).JPG").length());
		assertEquals(newest.length(), saved.length());

		rowMenu(scan, "IMAG0001.JPG", 2);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(Attribute.class.getName(), detail.getComponent().getClassName());
		assertEquals("IMAG0001.JPG", ((FTPFile) detail.getSerializableExtra("file")).getName());
	}

	@Test
	public void deleteGoesOverHttpAboveVersion9AndOverFtpUpTo9() throws Exception {
		// Version 12 is above 9, so this delete goes over HTTP; the PDF's local thumbnail
		// .thumb.DOC0001.jpg must go with it.
		Util.setChapAndVersion(0, 12);
		remoteTab();
		Scanner.file(storage, ".thumb.DOC0001.jpg");
		rowMenu(scan, "DOC0001.PDF", 1);
		answerOk();
		assertFalse(pdf.exists());
		assertFalse(new File(storage, ".thumb.DOC0001.jpg").exists());

		// The menu of a row acts on that row, whatever rows are drawn after it opens.
		Util.setChapAndVersion(0, 9);
		ListView list = scan.getListView();
		// getView with a null convertView builds a fresh row; the views drawn for IMAG0001 before
		// the delete and before the answer must not redirect the delete away from IMAG0002.
		View row = list.getAdapter().getView(rows(scan).indexOf("IMAG0002.JPG"), null, list);
		row.findViewById(R.id.imbn_menu).performClick();
		list.getAdapter().getView(rows(scan).indexOf("IMAG0001.JPG"), null, list);
		android.widget.GridView grid = (android.widget.GridView) row.findViewById(R.id.menuGridChange);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		android.app.AlertDialog delete = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		list.getAdapter().getView(rows(scan).indexOf("IMAG0001.JPG"), null, list);
		delete.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		ScanTest.idle();
		// IMAG0002 is gone and IMAG0001 is kept, so the FTP delete hit only the row whose menu was
		// opened.
		assertFalse(older.exists());
		assertTrue(newest.exists());
	}

	@Test
	public void selectionModeSavesAndDeletesTheChosenFiles() throws Exception {
		remoteTab();
		scan.findViewById(R.id.bn_select).performClick();
		ListView list = scan.getListView();
		for (String name : new String[] { "IMAG0001.JPG", "IMAG0002.JPG" }) {
			int position = rows(scan).indexOf(name);
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		}
		popup().findViewById(R.id.bn_savemm).performClick();
		// The save runs in the background, so this waits up to 100 rounds of 50 ms for the done
		// toast.
		for (int i = 0; i < 100 && !"Your files have been saved to library！".equals(ShadowToast.getTextOfLatestToast()); i++)
			DashboardTest.run(50);
		assertTrue(new File(storage, "IMAG0001.JPG").exists());
		assertTrue(new File(storage, "IMAG0002.JPG").exists());

		// Version 12 makes the multi-file delete go over HTTP; select-all counts only the three
		// files, not their date headers.
		Util.setChapAndVersion(0, 12);
		scan.findViewById(R.id.bn_select).performClick();
		popup().findViewById(R.id.bn_sall).performClick();
		assertEquals("Selected file : 3", ((android.widget.TextView) scan.findViewById(R.id.tv_select)).getText().toString());
		popup().findViewById(R.id.bn_del).performClick();
		answerOk();
		// After the delete the scanner folder holds nothing.
		assertEquals(0, scanner.listFiles().length);
	}

	@Test
	public void withTheScannerGoneASavedCopyOfAnotherSizeStillDrawsInSelectionMode() throws Exception {
		remoteTab();
		// The hidden copy of IMAG0002 must exist first, and the extra run lets the background
		// fetches end before the files change.
		waitFor(new File(storage, ".IMAG0002.JPG"));
		DashboardTest.run(500);
		// A saved copy of another size, and no hidden one: its fresh copy can't be had.
		new File(storage, ".IMAG0002.JPG").delete();
		Scanner.file(storage, "IMAG0002.JPG");
		Scanner.up(false);

		scan.findViewById(R.id.bn_select).performClick();
		ListView list = scan.getListView();
		// Drawing the row in selection mode with the scanner down must still leave the row listed,
		// and the failed fetch shows as a toast.
		list.getAdapter().getView(rows(scan).indexOf("IMAG0002.JPG"), null, list);
		assertTrue(rows(scan).contains("IMAG0002.JPG"));
		// The failed transfer is told on the screen.
		ScanTest.idle();
		assertEquals("Network outages!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withTheScannerNotAnsweringTheTabListsNoneOfMyDocuments() throws Exception {
		Scanner.file(storage, "memo.txt");
		// The local tab shows memo.txt first, so the empty remote list below shows that local
		// files are never shown in its place.
		scan.findViewById(R.id.bn_MobileMe).performClick();
		assertTrue(rows(scan).contains("memo.txt"));
		Scanner.up(false);
		remoteTab();

		assertEquals(Arrays.asList(), rows(scan));
	}

	@Test
	public void withTheScannerOffTheTabSaysNotConnectedAndListsNothing() throws Exception {
		Scanner.up(false);
		// With the scanner down and Wi-Fi left, the tab shows its not-connected views and hides
		// the list as INVISIBLE.
		Phone.leaveWifi(true);
		DashboardTest.run(100);
		remoteTab();

		assertEquals(View.VISIBLE, scan.findViewById(R.id.ll_conn).getVisibility());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.tv_conn1).getVisibility());
		assertEquals(View.INVISIBLE, scan.getListView().getVisibility());
	}
}
