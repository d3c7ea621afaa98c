/*
 * Drives the Attribute detail screen under Robolectric. Each test builds the screen from an Intent
 * that carries a file and a type, reads its text views, and renames by typing into the name field
 * and pressing Enter. The tests check the shown size, date and PDF page count. They check that a
 * local rename moves the file, keeps its tag row and hands scrollpos back to the caller, and that
 * an existing or overlong name leaves both the file and the screen as they were. They also check
 * that a scanner file, picked from Files over Wi-Fi, is renamed in the scanner's own folder.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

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
public class AttributeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The app's temporary folder, named by the ftp_tmp string; local files for these tests are
	 * written here, and Scanner.clean is run on it before each test.
	 */
	private final File folder = new File(app.getString(R.string.ftp_tmp));

	@Before
	public void phone() throws Exception {
		Phone.boot();
		Scanner.clean(folder);
	}

	/**
	 * setup() takes the activity through create, start and resume, so its views are already filled
	 * from the Intent's extras when a test reads them.
	 */
	private Attribute detail(Intent intent) {
		return Robolectric.buildActivity(Attribute.class, intent).setup().get();
	}

	private static String text(Attribute detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	/** Types the name (through the field's watcher) and presses Enter. */
	private static void rename(Attribute detail, String name) {
		EditText field = (EditText) detail.findViewById(R.id.et_name);
		field.setText(name);
		// Enter is sent as a down event and then an up event, so the field gets a whole key press
		// whichever action its listener acts on.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void detailShowsSizeDateAndAPdfsPageCount() throws Exception {
		File pages = new File("/tmp/ftp/pages");
		// Three 30x40 pictures become the pages of three.pdf, so the screen should report a count
		// of 3.
		File pdf = ScanTest.pdf("three.pdf", Scanner.picture(pages, "p1.jpg", 30, 40),
				Scanner.picture(pages, "p2.jpg", 30, 40), Scanner.picture(pages, "p3.jpg", 30, 40));
		// type "0" is passed for a local file; the scanner test instead reuses the Intent that
		// Files started.
		Attribute detail = detail(new Intent().putExtra("file", pdf).putExtra("type", "0"));

		assertEquals("three.pdf", text(detail, R.id.tvt_name));
		// The editable name is the file name without its extension, while tvt_name shows it in
		// full.
		assertEquals("three", text(detail, R.id.et_name));
		assertEquals(Util.getFormatSize(pdf.length()), text(detail, R.id.tv_size));
		// The expected text is built with the same pattern, which has two spaces between date and
		// time, so any change to the screen's format fails here.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss").format(new Timestamp(pdf.lastModified())), text(detail, R.id.tv_date));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_pdfcount).getVisibility());
		assertEquals("3", text(detail, R.id.tv_pdfcount));

		// A PDF with no creation date and ten pages or more.
		PDDocument doc = new PDDocument();
		// Twelve pages make a two-digit count, and this PDF is saved without a creation date, so
		// the count must still show with no date read from the file.
		for (int i = 0; i < 12; i++)
			doc.addPage(new PDPage());
		File dateless = new File(folder, "dateless.pdf");
		doc.save(dateless);
		doc.close();
		assertEquals("12", text(detail(new Intent().putExtra("file", dateless).putExtra("type", "0")), R.id.tv_pdfcount));
	}

	@Test
	public void renamingALocalFileKeepsItsTagsAndRefusesANameThatExists() throws Exception {
		File a = Scanner.picture(folder, "a.jpg", 20, 20);
		File b = Scanner.picture(folder, "b.jpg", 20, 20);
		// The test creates the tag table itself and tags a.jpg by its path, so the later isTagged
		// check can only pass if the rename carries the tag row over to the new name.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(app.getFilesDir(), app.getString(R.string.db)), null);
		db.execSQL("create table if not exists tag_info(_id integer primary key autoincrement, filename varchar(50), tag varchar(255), filepath  varchar(255))");
		db.execSQL("insert into tag_info values(null, 'a.jpg', 'Invoices', ?)", new String[] { a.getPath() });
		db.close();

		// scrollpos 2 goes in here so that the result Intent can be checked for the same value
		// after the rename finishes the screen.
		Attribute detail = detail(new Intent().putExtra("file", a).putExtra("type", "0").putExtra("scrollpos", 2));
		// The field drops what a file name cannot hold.
		rename(detail, "trip:2013");
		// The colon is dropped from the field as it is typed, so trip:2013 becomes trip2013 and
		// the file becomes trip2013.jpg.
		assertEquals("trip2013", text(detail, R.id.et_name));
		File renamed = new File(folder, "trip2013.jpg");
		assertTrue(renamed.exists());
		assertFalse(a.exists());
		assertTrue(Util.isTagged(app, "trip2013.jpg"));
		assertTrue(detail.isFinishing());
		assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("scrollpos", 0));

		// b.jpg is offered the name that a.jpg has just taken, so the rename is refused and the
		// screen stays open.
		detail = detail(new Intent().putExtra("file", b).putExtra("type", "0"));
		rename(detail, "trip2013");
		assertEquals("File name trip2013 already exists!", ShadowToast.getTextOfLatestToast());
		assertTrue(b.exists());
		assertFalse(detail.isFinishing());

		// A name longer than a file name may be: the rename fails, and says so.
		rename(detail, new String(new char[300]).replace('\0', 'x'));
		assertEquals("Rename failed！", ShadowToast.getTextOfLatestToast());
		assertTrue(b.exists());
		assertFalse(detail.isFinishing());
	}

	@Test
	public void renamingAScannerFileRenamesItOnTheScanner() throws Exception {
		// Puts two pictures on the scanner, remembers Scanner as the SSID, joins it, and gives the
		// app 100 ms before Files switches to the scanner list with bn_SkyWiFi.
		Scanner.up(true);
		Scanner.clean(ScannerServer.folder());
		Scanner.picture(ScannerServer.folder(), "IMAG0001.JPG", 30, 20);
		Scanner.picture(ScannerServer.folder(), "IMAG0002.JPG", 30, 20);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("rem_ssid", "Scanner").commit();
		Phone.joinWifi("Scanner");
		DashboardTest.run(100);
		ActivityController<Scan> files = Robolectric.buildActivity(Scan.class).setup();
		files.get().findViewById(R.id.bn_SkyWiFi).performClick();
		ScanTest.idle();
		// Item 2 of IMAG0001.JPG's row menu starts the detail screen; its Intent is taken from the
		// started activities and used to build Attribute.
		ScanTest.rowMenu(files.get(), "IMAG0001.JPG", 2);
		Intent open = shadowOf(app).getNextStartedActivity();

		Attribute detail = detail(open);
		rename(detail, "IMAG0002");
		// IMAG0002 already exists in the scanner's folder, so the rename is refused there just as
		// it is for local files.
		assertEquals("File name IMAG0002 already exists!", ShadowToast.getTextOfLatestToast());
		rename(detail, "HOLIDAY");
		// The extension keeps its uppercase form, so HOLIDAY becomes HOLIDAY.JPG in the scanner's
		// folder.
		assertTrue(new File(ScannerServer.folder(), "HOLIDAY.JPG").exists());
		assertFalse(new File(ScannerServer.folder(), "IMAG0001.JPG").exists());
		// Files was built by hand, so it is paused, stopped and destroyed here to end its
		// lifecycle.
		files.pause().stop().destroy();
	}
}
