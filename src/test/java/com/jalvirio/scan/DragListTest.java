/*
 * Tests DragList, the page-combining screen that Files opens for its selected pictures. Before
 * each test, three pictures 30, 50 and 70 pixels wide are selected in Files and sent to Combine;
 * the DragList built from the started Intent counts as ready once its list has an adapter.
 * combineAs names the PDF in the dialog and confirms it. The tests check that removing a page
 * writes the rest in order, and that an empty name, an existing name or a pageless list writes
 * nothing.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvirio.drag.DragList;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
public class DragListTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(app.getString(R.string.ftp_tmp));
	private ActivityController<Scan> files;
	private DragList combine;

	@Before
	public void threePictures() throws Exception {
		Phone.boot();
		Scanner.clean(folder);
		// Each picture is 1, 2 or 3 s older than the last, so their order is fixed. Their widths
		// (30, 50, 70) later tell which page of the PDF came from which picture.
		long now = System.currentTimeMillis();
		Scanner.picture(folder, "one.jpg", 30, 40).setLastModified(now - 1000);
		Scanner.picture(folder, "two.jpg", 50, 40).setLastModified(now - 2000);
		Scanner.picture(folder, "three.jpg", 70, 40).setLastModified(now - 3000);

		// Files: select the three pictures, Combine.
		files = Robolectric.buildActivity(Scan.class).setup();
		Scan scan = files.get();
		scan.findViewById(R.id.bn_select).performClick();
		ListView list = scan.getListView();
		// Each row is found by name, not by a fixed index, so the clicks do not depend on how
		// Files sorts its list.
		for (String name : new String[] { "one.jpg", "two.jpg", "three.jpg" }) {
			int position = ScanTest.rows(scan).indexOf(name);
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		}
		ScanTest.popup().findViewById(R.id.bn_combine).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		combine = Robolectric.buildActivity(DragList.class, intent).setup().get();
		// The page list fills asynchronously; the test waits up to 5 s for its adapter.
		DashboardTest.until(() -> pages().getAdapter() != null, 5000);
	}

	@After
	public void leave() {
		// Files was built by hand in the setup, so its lifecycle is ended after each test.
		files.pause().stop().destroy();
	}

	private ListView pages() {
		return (ListView) combine.findViewById(R.id.MyListView);
	}

	/** bn_combine (unless the name dialog is still up), the name, OK; returns the dialog. */
	private AlertDialog combineAs(String name) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// A dialog whose decor view has no parent is no longer attached to a window, so bn_combine
		// is clicked for a new one; an attached one is reused.
		if (dialog == null || dialog.getWindow().getDecorView().getParent() == null) {
			combine.findViewById(R.id.bn_combine).performClick();
			dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		((EditText) dialog.findViewById(R.id.pdf_name)).setText(name);
		ScanTest.answerOk();
		return dialog;
	}

	@Test
	public void removingAPageAndCombiningWritesTheRestInOrder() throws Exception {
		assertEquals(3, pages().getAdapter().getCount());
		// Deletes the middle row (two.jpg, 50 wide) and confirms, leaving two pages.
		pages().getAdapter().getView(1, null, pages()).findViewById(R.id.del_image).performClick();
		ScanTest.answerOk();
		assertEquals(2, pages().getAdapter().getCount());

		combineAs("trip");
		File pdf = new File(folder, "trip.pdf");
		DashboardTest.until(() -> combine.isFinishing(), 5000);
		// The page count is the second space-separated word of GetPDFDateAndCount's result.
		assertEquals("2", Util.GetPDFDateAndCount(pdf.getPath()).split(" ")[1]);
		List<String> pages = Util.JMJPDF2JPG(pdf.getPath(), null);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pages.get(0), bounds);
		// Widths 30 and 70 show that one.jpg and three.jpg remain, in their original order.
		assertEquals(30, bounds.outWidth);
		BitmapFactory.decodeFile(pages.get(1), bounds);
		assertEquals(70, bounds.outWidth);

		// Back in Files, which lists the PDF; its pages open in the gallery.
		shadowOf(files.get()).receiveResult(new Intent(files.get(), DragList.class), 0, null);
		assertTrue(ScanTest.rows(files.get()).contains("trip.pdf"));
		ScanTest.tapRow(files.get(), "trip.pdf");
		Intent gallery = null;
		// Polls up to 60 times at 50 ms, about 3 s, for the Intent that Files starts for the PDF.
		for (int i = 0; i < 60 && gallery == null; i++) {
			DashboardTest.run(50);
			gallery = shadowOf(app).getNextStartedActivity();
		}
		assertEquals(2, gallery.getStringArrayListExtra("locpdflist").size());
	}

	@Test
	public void anEmptyOrExistingNameWritesNothing() throws Exception {
		AlertDialog dialog = combineAs("");
		// After an empty name the dialog is still attached and no PDF exists in folder.
		assertNotNull(dialog.getWindow().getDecorView().getParent());
		assertEquals(0, folder.listFiles((d, name) -> name.endsWith(".pdf")).length);

		// The dialog stays up for another name.
		File existing = Scanner.file(folder, "old.pdf");
		long size = existing.length();
		// The same dialog object comes back, so it stayed up; the old file's length is unchanged
		// and the screen is not finishing.
		assertTrue(dialog == combineAs("old"));
		assertEquals("File name old already exists!", ShadowToast.getTextOfLatestToast());
		assertEquals(size, existing.length());
		assertFalse(combine.isFinishing());

		// Every page removed: nothing to combine.
		for (int i = 0; i < 3; i++) {
			pages().getAdapter().getView(0, null, pages()).findViewById(R.id.del_image).performClick();
			ScanTest.answerOk();
		}
		combine.findViewById(R.id.bn_combine).performClick();
		assertEquals("No documents!", ShadowToast.getTextOfLatestToast());
	}
}
