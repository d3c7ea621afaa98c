/*
 * Robolectric tests for Scan's local tab over the temp storage folder: listing with date headers,
 * thumbnails, sorting, filters, tag search, taps, row menus and selection mode. files() builds a
 * fixed folder: newest.jpg now, notes.txt a day old, a two-page doc.pdf two days old, older.jpg
 * three days old, and a Receipts folder four days old. It also adds a dot-named file and a tag
 * database linking Invoices to older.jpg and Recipes to newest.jpg, then builds Scan. The static
 * helpers read rows, tap rows, open row menus, find the showing popup and answer dialogs;
 * ScanRemoteTest uses them as well.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalvirio.drag.DragList;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * One day in milliseconds, 86,400,000, used to spread the files' times across distinct days.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(app.getString(R.string.ftp_tmp));
	private ActivityController<Scan> controller;
	private Scan scan;
	private File newest, older, pdf, notes, receipts;

	@Before
	public void files() throws Exception {
		Phone.boot();
		Scanner.clean(folder);
		long now = System.currentTimeMillis();
		newest = Scanner.picture(folder, "newest.jpg", 40, 30);
		older = Scanner.picture(folder, "older.jpg", 300, 200);
		older.setLastModified(now - 3 * DAY);
		// The PDF's two pages are pictures made in /tmp/ftp/pages, outside the listed folder, so
		// only the PDF itself shows in the list.
		pdf = pdf("doc.pdf", Scanner.picture(new File("/tmp/ftp/pages"), "p1.jpg", 60, 80),
				Scanner.picture(new File("/tmp/ftp/pages"), "p2.jpg", 60, 80));
		pdf.setLastModified(now - 2 * DAY);
		notes = Scanner.file(folder, "notes.txt");
		notes.setLastModified(now - DAY);
		receipts = new File(folder, "Receipts");
		Scanner.picture(receipts, "r1.jpg", 20, 20);
		receipts.setLastModified(now - 4 * DAY);
		// Dot-named files count as hidden and must never appear as rows.
		Scanner.file(folder, ".hidden.jpg");
		tags("Invoices", older, "Recipes", newest);
		app.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("loc_ssid", "Home")
				.putString("loc_pwd", "homepw").commit();
		controller = Robolectric.buildActivity(Scan.class).setup();
		scan = controller.get();
		// Idling after setup runs whatever the activity posted, so each test starts from a drawn
		// list.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void leave() {
		controller.pause().stop().destroy();
	}

	/**
	 * Builds a PDF named name in the ftp_tmp folder from the given page images, one "path" map per
	 * page. substring(1) drops the leading character of each path, so "/tmp/ftp/pages/p1.jpg" is
	 * passed as "tmp/ftp/pages/p1.jpg".
	 */
	static File pdf(String name, File... pages) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (File page : pages) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("path", page.getPath().substring(1));
			rows.add(row);
		}
		File pdf = new File(RuntimeEnvironment.getApplication().getString(R.string.ftp_tmp), name);
		Util.MCombineJPG2PDF(null, rows, pdf.getPath());
		return pdf;
	}

	/** The tag database as Main makes it, with these tag / file pairs. */
	private void tags(Object... pairs) {
		// The old database file is deleted so each test starts from these rows only.
		File dbfile = new File(app.getFilesDir(), app.getString(R.string.db));
		dbfile.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		db.execSQL("create table tag_info(_id integer primary key autoincrement, filename varchar(50), tag varchar(255), filepath  varchar(255))");
		// The five default tags get ids 1 to 5 with no file; each pair then adds a row joining a
		// tag name to a file's name and path.
		for (String tag : new String[] { "Documents", "Family Photos", "Invoices", "Recipes", "Travel - Paris" })
			db.execSQL("insert into tag_info(tag) values(?)", new String[] { tag });
		// pairs alternates a tag String and a File; an odd count throws at pairs[i + 1], and wrong
		// types throw ClassCastException.
		for (int i = 0; i < pairs.length; i += 2) {
			File file = (File) pairs[i + 1];
			db.execSQL("insert into tag_info values(null, ?, ?, ?)", new String[] { file.getName(), (String) pairs[i], file.getPath() });
		}
		db.close();
	}

	/** The list's rows as names: a file's name, "[date]" for a date header. */
	static List<String> rows(Scan scan) {
		ListView list = scan.getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Adapter items that are not row maps are skipped.
			if (!(item instanceof Map))
				continue;
			Map<?, ?> row = (Map<?, ?>) item;
			// A row with a "Tag" value is a date header and becomes "[value]"; any other row gives
			// its "fileName", or "null" when that key is absent.
			rows.add(row.get("Tag") != null ? "[" + row.get("Tag") + "]" : String.valueOf(row.get("fileName")));
		}
		return rows;
	}

	private List<String> rows() {
		return rows(scan);
	}

	private int row(String name) {
		return rows().indexOf(name);
	}

	static void tapRow(Scan scan, String name) {
		ListView list = scan.getListView();
		int position = rows(scan).indexOf(name);
		// The row's view is built fresh through getView so the click reaches the activity's item
		// listener, and idling runs what the tap posts.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tapRow(String name) {
		tapRow(scan, name);
	}

	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	static View popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Null when no popup was shown or the latest was dismissed, which the tests use to check
		// that a tool bar closed.
		return popup != null && popup.isShowing() ? popup.getContentView() : null;
	}

	@Test
	public void theListHasFoldersFilesAndDateHeadersButNoHiddenFiles() {
		List<String> rows = rows();
		// Nine rows, headers included; the dot-named file adds none, and files sit in newest-first
		// order.
		assertEquals(9, rows.size());
		assertEquals("[" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(newest.lastModified()) + "]", rows.get(0));
		assertTrue(rows.indexOf("newest.jpg") < rows.indexOf("notes.txt"));
		assertTrue(rows.indexOf("notes.txt") < rows.indexOf("doc.pdf"));
		assertTrue(rows.indexOf("doc.pdf") < rows.indexOf("older.jpg"));
		assertTrue(rows.contains("Receipts"));
		assertFalse(rows.contains(".hidden.jpg"));

		// Thumbnails: a picture's own, a PDF's first page through PDF2JPG.
		ListView list = scan.getListView();
		// Drawing the PDF's row makes its first-page thumbnail, named "." plus "thumb" plus the
		// base name plus ".jpg".
		list.getAdapter().getView(row("doc.pdf"), null, list);
		assertTrue(new File(folder, ".thumbdoc.jpg").exists());

		// While the list scrolls rows get the plain icon; once it stops the pictures load.
		scan.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.setAdapter(list.getAdapter());
		shadowOf(Looper.getMainLooper()).idle();
		View icon = list.getChildAt(row("newest.jpg")).findViewById(R.id.icon);
		assertNotNull(icon.getTag());
		scan.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertNull(icon.getTag());
	}

	@Test
	public void sortingAndFilteringRelistTheFolder() {
		scan.findViewById(R.id.imbn_sort).performClick();
		View tools = popup();
		// Sorting by size puts notes.txt before newest.jpg (40 by 30) and newest.jpg before
		// older.jpg (300 by 200).
		tools.findViewById(R.id.imbn_size).performClick();
		List<String> bySize = rows();
		assertTrue(bySize.indexOf("notes.txt") < bySize.indexOf("newest.jpg"));
		assertTrue(bySize.indexOf("newest.jpg") < bySize.indexOf("older.jpg"));

		// The PDF filter leaves one header and doc.pdf, so doc.pdf is at index 1 of two rows; the
		// all filter brings back all nine.
		tools.findViewById(R.id.imbn_pdf).performClick();
		assertEquals("doc.pdf", rows().get(1));
		assertEquals(2, rows().size());
		tools.findViewById(R.id.imbn_jpg).performClick();
		assertFalse(rows().contains("doc.pdf"));
		assertTrue(rows().contains("newest.jpg") && rows().contains("older.jpg"));
		tools.findViewById(R.id.imbn_all).performClick();
		assertEquals(9, rows().size());

		tools.findViewById(R.id.imbn_close).performClick();
		assertNull(popup());
	}

	@Test
	public void tappingOpensPicturesPdfsFoldersAndOtherFiles() throws Exception {
		// A local picture opens GalleryShow with type "0" and a locpiclist of the folder's other
		// pictures.
		tapRow("older.jpg");
		Intent gallery = nextStarted();
		assertEquals(GalleryShow.class.getName(), gallery.getComponent().getClassName());
		assertEquals("older.jpg", gallery.getStringExtra("img"));
		assertEquals("0", gallery.getStringExtra("type"));
		assertTrue(gallery.getStringArrayListExtra("locpiclist").contains("newest.jpg"));

		tapRow("notes.txt");
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(notes), view.getData());

		// The PDF is split in the background into a ".doc" folder, so this polls up to 50 rounds
		// of 100 ms for GalleryShow with both pages.
		tapRow("doc.pdf");
		Intent pages = null;
		for (int i = 0; i < 50 && pages == null; i++) {
			DashboardTest.run(100);
			pages = nextStarted();
		}
		assertEquals(GalleryShow.class.getName(), pages.getComponent().getClassName());
		assertEquals(2, pages.getStringArrayListExtra("locpdflist").size());
		assertEquals(".doc", pages.getStringExtra("path"));
		assertTrue(new File(folder, ".doc").isDirectory());

		// The folder's row comes after a date header: its own folder opens.
		tapRow("Receipts");
		assertEquals("r1.jpg", rows().get(1));
	}

	@Test
	public void aTagSearchListsTheTaggedFiles() {
		TextView search = (TextView) scan.findViewById(R.id.ac_search);
		// "Inv" matches only the Invoices tag, giving one row besides any footers; tapping it
		// lists that tag's single file with no date header.
		search.setText("Inv");
		ListView list = scan.getListView();
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		View tagRow = list.getAdapter().getView(0, null, list);
		assertEquals("Invoices", ((TextView) tagRow.findViewById(R.id.tagname)).getText().toString());
		list.performItemClick(tagRow, 0, 0);
		assertEquals(1, rows().size());
		assertEquals("older.jpg", rows().get(0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** OK on the confirmation dialog (the app puts it on the negative button). */
	static void answerOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs what the click posted, so the dialog's action has happened when the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a row's menu and taps its item. */
	static void rowMenu(Scan scan, String name, int item) {
		ListView list = scan.getListView();
		View row = list.getAdapter().getView(rows(scan).indexOf(name), null, list);
		row.findViewById(R.id.imbn_menu).performClick();
		// The row's menu must show before its grid is tapped; on the local tab, item 0 shares, 1
		// deletes, 2 tags and 3 shows details.
		assertEquals(View.VISIBLE, row.findViewById(R.id.menu1).getVisibility());
		GridView grid = (GridView) row.findViewById(R.id.menuGridChange);
		grid.performItemClick(grid.getAdapter().getView(item, null, grid), item, item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void rowMenu(String name, int item) {
		rowMenu(scan, name, item);
	}

	@Test
	public void theRowMenuSharesDeletesTagsAndShowsDetails() throws Exception {
		rowMenu("newest.jpg", 0);
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(newest), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// On mobile data, Wi-Fi off: once the charges are agreed to (YES), the file is shared.
		Phone.wifiManager().setWifiEnabled(false);
		// Only mobile data is connected now, so sharing waits for the confirmation; nothing starts
		// until it is answered.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		rowMenu("newest.jpg", 0);
		assertNull(nextStarted());
		answerOk();
		assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
		Phone.wifiManager().setWifiEnabled(true);

		rowMenu("newest.jpg", 2);
		Intent tag = nextStarted();
		assertEquals(AddTag.class.getName(), tag.getComponent().getClassName());
		assertEquals(newest, tag.getSerializableExtra("file"));

		rowMenu("newest.jpg", 3);
		Intent detail = nextStarted();
		assertEquals(Attribute.class.getName(), detail.getComponent().getClassName());
		assertEquals("0", detail.getStringExtra("type"));

		// Deleting the PDF must also remove its thumbnail, its ".doc" page folder and its row.
		File thumb = Scanner.file(folder, ".thumbdoc.jpg");
		File pages = new File(folder, ".doc");
		Scanner.file(pages, "doc_001.jpg");
		rowMenu("doc.pdf", 1);
		answerOk();
		assertFalse(pdf.exists());
		assertFalse(thumb.exists());
		assertFalse(pages.exists());
		assertFalse(rows().contains("doc.pdf"));

		rowMenu("newest.jpg", 1);
		answerOk();
		assertFalse(newest.exists());
		// Deleting a file also drops its entry from the tag database.
		assertFalse(Util.isTagged(app, "newest.jpg"));
	}

	@Test
	public void theResultOfAScreenItOpenedReloadsTheListAtItsPlace() throws Exception {
		// Twenty extra files make the list long enough for a scroll position of 4 to hold.
		for (int i = 0; i < 20; i++)
			Scanner.file(folder, "more" + i + ".txt");
		rowMenu("doc.pdf", 3);
		Intent detail = nextStarted();
		pdf.delete();
		// Files stops while Detail shows and starts again: its menu-state receiver stays one.
		controller.pause().stop().start().resume();
		int menuState = 0;
		// Counts the menu-state receivers by class name after the stop and restart; exactly one
		// must stay registered.
		for (var receiver : shadowOf(app).getRegisteredReceivers())
			if (receiver.getBroadcastReceiver().getClass().getSimpleName().equals("MenuStateReceiver"))
				menuState++;
		assertEquals(1, menuState);
		// The result carries scrollpos 4: the list is read again from disk, so the deleted PDF is
		// gone and the new files show, with row 4 at the top.
		shadowOf(scan).receiveResult(detail, 0, new Intent().putExtra("scrollpos", 4));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(rows().contains("doc.pdf"));
		assertTrue(rows().contains("more0.txt"));
		assertEquals(4, scan.getListView().getFirstVisiblePosition());
	}

	/** Selection mode: ticks these rows; returns the tool bar. */
	private View select(String... names) {
		// Tapping bn_select enters selection mode and shows the tool bar popup; each named row is
		// then toggled by an item click.
		scan.findViewById(R.id.bn_select).performClick();
		View tools = popup();
		assertNotNull(tools);
		ListView list = scan.getListView();
		for (String name : names) {
			int position = row(name);
			list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		}
		return tools;
	}

	@Test
	public void selectionModeSharesTagsCombinesAndDeletesTheChosenFiles() {
		View tools = select("newest.jpg", "older.jpg");
		tools.findViewById(R.id.bn_share).performClick();
		Intent send = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
		// Two chosen files are shared in one ACTION_SEND_MULTIPLE with two streams.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// On mobile data, Wi-Fi off: YES to the charges shares them.
		Phone.wifiManager().setWifiEnabled(false);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		select("newest.jpg").findViewById(R.id.bn_share).performClick();
		answerOk();
		assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
		Phone.wifiManager().setWifiEnabled(true);

		tools = select("newest.jpg", "older.jpg");
		tools.findViewById(R.id.bn_tag).performClick();
		Intent tag = nextStarted();
		assertEquals(AddTag.class.getName(), tag.getComponent().getClassName());
		assertEquals(2, tag.getParcelableArrayListExtra("uris").size());

		tools.findViewById(R.id.bn_combine).performClick();
		Intent combine = nextStarted();
		assertEquals(DragList.class.getName(), combine.getComponent().getClassName());
		// Combine opens DragList with the chosen files' uris, newest.jpg first.
		assertEquals(Uri.fromFile(newest), combine.getParcelableArrayListExtra("uris").get(0));

		tools = select();
		tools.findViewById(R.id.bn_sall).performClick();
		TextView selected = (TextView) scan.findViewById(R.id.tv_select);
		// Select-all counts five entries and clear-all brings the count back to 0, so only
		// notes.txt and older.jpg are chosen when delete runs.
		assertEquals("Selected file : 5", selected.getText().toString());
		tools.findViewById(R.id.bn_call).performClick();
		assertEquals("Selected file : 0", selected.getText().toString());

		// The side menu hides the tool bar; closing it brings the tool bar back.
		scan.findViewById(R.id.bn_home).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(popup());
		scan.findViewById(R.id.bn_home).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(popup());

		ListView list = scan.getListView();
		// A null view is enough for these clicks, since only the position decides which entry is
		// toggled.
		list.performItemClick(null, row("notes.txt"), 0);
		list.performItemClick(null, row("older.jpg"), 0);
		tools.findViewById(R.id.bn_del).performClick();
		answerOk();
		assertFalse(notes.exists());
		assertFalse(older.exists());
		assertTrue(newest.exists());

		// Cancel leaves selection mode: the tool bar closes and bn_select can be tapped again.
		select().findViewById(R.id.bn_cel).performClick();
		assertNull(popup());
		assertTrue(scan.findViewById(R.id.bn_select).isEnabled());
	}

	@Test
	public void backOnceAsksForASecondBack() {
		// One back press only shows a toast asking for a second press; a null KeyEvent is enough
		// for this path.
		scan.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals("Press again to exit the program !", ShadowToast.getTextOfLatestToast());
	}
}
