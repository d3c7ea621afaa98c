/*
 * Tests GalleryShow, opened from a row in Files, with local pictures, a scanner picture and PDFs.
 * open builds Files, switches to the scanner list when asked, taps the row, waits up to 3 s for
 * the Intent that Files starts, builds the gallery from it and lets it run for 400 ms. The touch
 * helpers send synthetic MotionEvents at height 200 to the MyGallery view, then let the app run.
 * The tests check the position text, zooming, deletion, Home and Back, saving a scanner picture,
 * files that cannot be decoded, and PDF pages rendered as pictures.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.jalvirio.iriscananywhere3wifi.R;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.nio.file.Files;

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
public class GalleryTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(app.getString(R.string.ftp_tmp));
	private ActivityController<Scan> files;

	@Before
	public void phone() throws Exception {
		Phone.boot();
		Scanner.clean(folder);
		// The app starts at Main, which makes the tag database.
		Robolectric.buildActivity(Main.class).setup();
		// Activities started by Main are discarded, so open reads only the Intent that Files
		// starts.
		shadowOf(app).clearNextStartedActivities();
	}

	@After
	public void leave() {
		// files is still null when a test fails before calling open, so it is only torn down when
		// it was built.
		if (files != null)
			files.pause().stop().destroy();
	}

	/** Taps the row in Files and opens what it starts; lets the pictures settle. */
	private GalleryShow open(boolean remote, String name) throws Exception {
		files = Robolectric.buildActivity(Scan.class).setup();
		if (remote) {
			files.get().findViewById(R.id.bn_SkyWiFi).performClick();
			ScanTest.idle();
		}
		ScanTest.tapRow(files.get(), name);
		Intent intent = null;
		// Up to 60 polls at 50 ms each, about 3 s, for the started Intent.
		for (int i = 0; i < 60 && intent == null; i++) {
			DashboardTest.run(50);
			intent = shadowOf(app).getNextStartedActivity();
		}
		GalleryShow gallery = Robolectric.buildActivity(GalleryShow.class, intent).setup().get();
		// The gallery's slide to a picture re-posts itself until its clock says it is done, and
		// Robolectric's clock stands still between such posts: the host slides at once.
		pictures(gallery).setAnimationDuration(0);
		DashboardTest.run(400);
		return gallery;
	}

	private static MyGallery pictures(GalleryShow gallery) {
		return (MyGallery) gallery.findViewById(R.id.gallery);
	}

	private static String position(GalleryShow gallery) {
		return ((TextView) gallery.findViewById(R.id.tv_position)).getText().toString();
	}

	private static void touch(View view, long down, long at, int action, float x) {
		// Every obtained event is recycled after dispatch; metaState is 0 and the x position
		// varies by gesture.
		MotionEvent event = MotionEvent.obtain(down, at, action, x, 200, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// Down and up at the same x, 40 ms apart, make a tap.
		touch(view, t, t, MotionEvent.ACTION_DOWN, 160);
		touch(view, t, t + 40, MotionEvent.ACTION_UP, 160);
	}

	private static void swipeLeft(View view) throws Exception {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at x 280, moves eight times by 30 px every 20 ms down to x 40, and
		// lifts there at 200 ms: a 240 px leftward fling, followed by a second's run.
		touch(view, t, t, MotionEvent.ACTION_DOWN, 280);
		for (int i = 1; i <= 8; i++)
			touch(view, t, t + i * 20, MotionEvent.ACTION_MOVE, 280 - i * 30);
		touch(view, t, t + 200, MotionEvent.ACTION_UP, 40);
		DashboardTest.run(1000);
	}

	private static void doubleTap(View view) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Two taps at the same point, with the second down coming 80 ms after the first up, make a
		// double tap.
		touch(view, t, t, MotionEvent.ACTION_DOWN, 160);
		touch(view, t, t + 40, MotionEvent.ACTION_UP, 160);
		touch(view, t + 120, t + 120, MotionEvent.ACTION_DOWN, 160);
		touch(view, t + 120, t + 160, MotionEvent.ACTION_UP, 160);
		DashboardTest.run(400);
	}

	/** A single tap brings up the menu; returns its grid. */
	private static GridView menu(GalleryShow gallery) throws Exception {
		tap(pictures(gallery));
		DashboardTest.run(400);
		// Both the bottom menu and the title bar must be visible after a single tap.
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.menu2).getVisibility());
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.toptitle).getVisibility());
		return (GridView) gallery.findViewById(R.id.menuGridChange);
	}

	private static void menuItem(GridView grid, int item) {
		// Clicks menu item item, then idles so the action and any dialog it opens take effect.
		grid.performItemClick(grid.getAdapter().getView(item, null, grid), item, item);
		ScanTest.idle();
	}

	private void threePictures() throws Exception {
		long now = System.currentTimeMillis();
		// All three are 400x300. one.jpg is newest and three.jpg oldest, so tapping two.jpg opens
		// the middle one.
		Scanner.picture(folder, "one.jpg", 400, 300).setLastModified(now - 1000);
		Scanner.picture(folder, "two.jpg", 400, 300).setLastModified(now - 2000);
		Scanner.picture(folder, "three.jpg", 400, 300).setLastModified(now - 3000);
	}

	@Test
	public void itOpensOnTheTappedPictureAndASwipeShowsTheNext() throws Exception {
		threePictures();
		GalleryShow gallery = open(false, "two.jpg");
		assertEquals("2/3", position(gallery));

		swipeLeft(pictures(gallery));
		assertEquals("3/3", position(gallery));
	}

	@Test
	public void aDoubleTapZoomsAndAnotherRestores() throws Exception {
		threePictures();
		GalleryShow gallery = open(false, "one.jpg");
		MyImageView picture = (MyImageView) pictures(gallery).getSelectedView();
		// The fitted scale equals getScaleRate; a double tap goes to scale 1.0, and a second one
		// returns to the fitted scale.
		float fitted = picture.getScale();
		assertEquals(picture.getScaleRate(), fitted, 0.01);

		doubleTap(pictures(gallery));
		assertEquals(1.0f, picture.getScale(), 0.01);
		doubleTap(pictures(gallery));
		assertEquals(fitted, picture.getScale(), 0.01);
	}

	@Test
	public void deleteRemovesThePictureFromDiskAndFromTheGallery() throws Exception {
		threePictures();
		GalleryShow gallery = open(false, "two.jpg");
		// Round past the last picture: the gallery's position runs on past the list.
		swipeLeft(pictures(gallery));
		swipeLeft(pictures(gallery));
		assertEquals("1/3", position(gallery));
		GridView grid = menu(gallery);
		assertEquals("one.jpg", ((TextView) gallery.findViewById(R.id.tptv)).getText().toString());

		// Menu item 1 deletes the picture after confirmation. The file and the locpiclist entry
		// are removed, and after 200 ms the position text counts 2.
		menuItem(grid, 1);
		ScanTest.answerOk();
		assertFalse(new File(folder, "one.jpg").exists());
		assertTrue(new File(folder, "two.jpg").exists());
		assertEquals(2, GalleryShow.locpiclist.size());
		assertFalse(GalleryShow.locpiclist.contains("one.jpg"));
		DashboardTest.run(200);
		assertTrue(position(gallery).endsWith("/2"));

		// Home returns to Files; Back hands Files its place.
		gallery.findViewById(R.id.bn_home).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(Scan.class.getName(), home.getComponent().getClassName());
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
		assertEquals(0, shadowOf(gallery).getResultCode());
	}

	@Test
	public void aRemotePictureComesFromTheScannerAndSaveKeepsIt() throws Exception {
		Scanner.up(true);
		Scanner.clean(ScannerServer.folder());
		File remote = Scanner.picture(ScannerServer.folder(), "IMAG0001.JPG", 400, 300);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("rem_ssid", "Scanner").commit();
		Phone.joinWifi("Scanner");
		DashboardTest.run(100);
		GalleryShow gallery = open(true, "IMAG0001.JPG");
		// The scanner picture is downloaded under the same name with a leading dot, at the scanner
		// copy's full length.
		File hidden = new File(folder, ".IMAG0001.JPG");
		assertEquals(remote.length(), hidden.length());
		assertTrue(pictures(gallery).getSelectedView() instanceof MyImageView);

		// Menu item 0 saves it under its visible name, also at the scanner copy's full length.
		menuItem(menu(gallery), 0);
		assertEquals("Download successfully！", ShadowToast.getTextOfLatestToast());
		assertEquals(remote.length(), new File(folder, "IMAG0001.JPG").length());
	}

	@Test
	public void aPictureOrPdfThatCannotBeShownLeavesTheGalleryWorking() throws Exception {
		// two.jpg is damaged between its JPEG markers: it is listed, but does not decode.
		threePictures();
		File two = new File(folder, "two.jpg");
		long time = two.lastModified();
		Files.write(two.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9 });
		// The old modification time is put back so the list order, and with it the 2/3 position,
		// stays the same.
		two.setLastModified(time);
		GalleryShow gallery = open(false, "one.jpg");
		swipeLeft(pictures(gallery));
		assertEquals("2/3", position(gallery));
		assertTrue(pictures(gallery).getSelectedView() instanceof MyImageView);
		swipeLeft(pictures(gallery));
		assertEquals("3/3", position(gallery));

		// A PDF that cannot be read has no pages to show.
		files.pause().stop().destroy();
		// The file holds only a PDF header line, so the gallery opens with no pages.
		Files.write(new File(folder, "broken.pdf").toPath(), "%PDF-1.4\n".getBytes());
		gallery = open(false, "broken.pdf");
		assertEquals(0, pictures(gallery).getCount());
	}

	/** Whether a picture has dark pixels (text) on a light page. */
	private static boolean dark(String jpg) {
		Bitmap page = BitmapFactory.decodeFile(jpg);
		// A first pixel with red under 200 means the page is not light, which counts as false.
		// Otherwise any pixel with red under 80 counts as dark text.
		if (Color.red(page.getPixel(0, 0)) < 200)
			return false;
		for (int x = 0; x < page.getWidth(); x++)
			for (int y = 0; y < page.getHeight(); y++)
				if (Color.red(page.getPixel(x, y)) < 80)
					return true;
		return false;
	}

	@Test
	public void aTextPdfShowsItsThumbnailAndItsPages() throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 1; i <= 2; i++) {
			// Two 200x100 pages, each with "Page n" in 40 pt bold Helvetica.
			PDPage page = new PDPage(new PDRectangle(200, 100));
			doc.addPage(page);
			PDPageContentStream text = new PDPageContentStream(doc, page);
			text.beginText();
			text.setFont(PDType1Font.HELVETICA_BOLD, 40);
			text.newLineAtOffset(10, 35);
			text.showText("Page " + i);
			text.endText();
			text.close();
		}
		doc.save(new File(folder, "text.pdf"));
		doc.close();

		GalleryShow gallery = open(false, "text.pdf");
		// The thumbnail is written as .thumbtext.jpg, and each listed page is a file under .text/;
		// both must contain dark text on a light background.
		assertTrue(dark(new File(folder, ".thumbtext.jpg").getPath()));
		assertEquals("1/2", position(gallery));
		for (String page : gallery.getIntent().getStringArrayListExtra("locpdflist"))
			assertTrue(dark(new File(folder, ".text/" + page).getPath()));
	}

	@Test
	public void aPdfsTwoPagesShowAsOneOfTwoAndTwoOfTwo() throws Exception {
		File pages = new File("/tmp/ftp/pages");
		// Two 300x400 pictures become two.pdf, whose pages show as 1/2 and, after one swipe, 2/2.
		ScanTest.pdf("two.pdf", Scanner.picture(pages, "p1.jpg", 300, 400), Scanner.picture(pages, "p2.jpg", 300, 400));
		GalleryShow gallery = open(false, "two.pdf");
		assertEquals("1/2", position(gallery));
		swipeLeft(pictures(gallery));
		assertEquals("2/2", position(gallery));
	}
}
