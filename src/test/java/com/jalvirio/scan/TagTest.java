/*
 * Tests tagging. The Tag screen adds and deletes tag names, and AddTag ticks tags for one file
 * (extra "file") or a batch (extra "uris"). Links are read straight from the tag_info table in the
 * app's database file. Setup empties the folder, deletes the database, sets up Main, and writes
 * two 20 x 20 pictures, a and b, after which the Tag screen lists five starting tags. shown()
 * reads names off fresh list rows, tags() queries one column of tag_info, and tick() taps a row by
 * its tag name.
 */
package com.jalvirio.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvirio.iriscananywhere3wifi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class TagTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = new File(app.getString(R.string.ftp_tmp));
	private File a, b;

	@Before
	public void tagsAndFiles() throws Exception {
		Phone.boot();
		Scanner.clean(folder);
		// Deleting the file gives each test a database with no earlier tags or links.
		new File(app.getFilesDir(), app.getString(R.string.db)).delete();
		Robolectric.buildActivity(Main.class).setup();
		a = Scanner.picture(folder, "a.jpg", 20, 20);
		b = Scanner.picture(folder, "b.jpg", 20, 20);
	}

	/** The tag names a list shows. */
	private static List<String> shown(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tagname)).getText().toString());
		return names;
	}

	/** tag_info's tags for a file name, in order. */
	private List<String> tagsOf(String name) {
		return tags("filename", name);
	}

	private List<String> tags(String column, String value) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(app.getFilesDir(), app.getString(R.string.db)).getPath(), null, 0);
		// Only "filename" or "filepath" are passed as the column; the value is bound. Ordering by
		// tag makes lists compare alphabetically, e.g. Invoices, Kitchen, Recipes.
		Cursor c = db.rawQuery("select tag from tag_info where " + column + " = ? order by tag", new String[] { value });
		List<String> tags = new ArrayList<String>();
		while (c.moveToNext())
			tags.add(c.getString(0));
		db.close();
		return tags;
	}

	private AddTag addTag(Intent intent) {
		return Robolectric.buildActivity(AddTag.class, intent).setup().get();
	}

	private static void tick(AddTag addTag, String tag) {
		ListView list = (ListView) addTag.findViewById(R.id.lv_tag);
		// The tag must be listed; its index in shown() is also passed as the row id.
		int i = shown(list).indexOf(tag);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void theTagScreenAddsTagsRefusesRepeatsAndDeletesTags() {
		Tag tag = Robolectric.buildActivity(Tag.class).setup().get();
		ListView list = (ListView) tag.findViewById(R.id.lv_addtag);
		EditText name = (EditText) tag.findViewById(R.id.et_addtag);
		assertEquals(Arrays.asList("Documents", "Family Photos", "Invoices", "Recipes", "Travel - Paris"), shown(list));

		// An empty name adds nothing, so the count stays at five.
		tag.findViewById(R.id.bn_addtag).performClick();
		assertEquals(5, list.getAdapter().getCount());
		name.setText("Receipts");
		tag.findViewById(R.id.bn_addtag).performClick();
		assertTrue(shown(list).contains("Receipts"));
		name.setText("Receipts");
		tag.findViewById(R.id.bn_addtag).performClick();
		// The repeated Receipts is refused with an alert and the count stays at six.
		assertEquals("The tag exists already.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(6, list.getAdapter().getCount());

		// A tag added here is offered for a file.
		AddTag forA = addTag(new Intent().putExtra("file", a));
		assertTrue(shown((ListView) forA.findViewById(R.id.lv_tag)).contains("Receipts"));

		// The delete list: deleting a tag removes its links too.
		tick(forA, "Invoices");
		// Done writes the ticked tags as tag_info rows for the file.
		forA.findViewById(R.id.bn_done).performClick();
		assertEquals(Arrays.asList("Invoices"), tagsOf("a.jpg"));
		// Delete mode gives each row a delete button.
		tag.findViewById(R.id.bn_deltag).performClick();
		View row = list.getAdapter().getView(shown(list).indexOf("Invoices"), null, list);
		row.findViewById(R.id.imv_deltag).performClick();
		// Receipts stays last, after the starting tags, and Invoices is gone.
		assertEquals(Arrays.asList("Documents", "Family Photos", "Recipes", "Travel - Paris", "Receipts"), shown(list));
		// Deleting the tag also removed a.jpg's link to it.
		assertEquals(0, tagsOf("a.jpg").size());
	}

	@Test
	public void aFileKeepsExactlyItsTickedTagsAndTheTagSearchFindsItByEach() {
		AddTag addTag = addTag(new Intent().putExtra("file", a).putExtra("scrollpos", 3));
		tick(addTag, "Invoices");
		tick(addTag, "Recipes");
		tick(addTag, "Documents");
		// A second tap unticks, so Documents is not saved.
		tick(addTag, "Documents");
		addTag.findViewById(R.id.bn_done).performClick();
		assertEquals(Arrays.asList("Invoices", "Recipes"), tagsOf("a.jpg"));
		// The scrollpos extra comes back unchanged in the result intent.
		assertEquals(3, shadowOf(addTag).getResultIntent().getIntExtra("scrollpos", 0));

		// Opened again, the file's tags start ticked; a new tag typed here is added to it.
		addTag = addTag(new Intent().putExtra("file", a));
		ListView list = (ListView) addTag.findViewById(R.id.lv_tag);
		assertEquals(View.VISIBLE, list.getAdapter().getView(shown(list).indexOf("Recipes"), null, list)
				.findViewById(R.id.imv_tick).getVisibility());
		((EditText) addTag.findViewById(R.id.et_tag)).setText("Kitchen");
		addTag.findViewById(R.id.bn_add).performClick();
		addTag.findViewById(R.id.bn_done).performClick();
		assertEquals(Arrays.asList("Invoices", "Kitchen", "Recipes"), tagsOf("a.jpg"));

		Scan scan = Robolectric.buildActivity(Scan.class).setup().get();
		for (String tag : new String[] { "Invoices", "Recipes" }) {
			((TextView) scan.findViewById(R.id.ac_search)).setText(tag.substring(0, 3));
			ListView tags = scan.getListView();
			tags.performItemClick(tags.getAdapter().getView(0, null, tags), 0, 0);
			assertEquals(Arrays.asList("a.jpg"), ScanTest.rows(scan));
		}
	}

	@Test
	public void aFileKeepsItsTagsApartFromAFileOfTheSameNameElsewhereAndBeforeTheTableExists() throws Exception {
		// A second a.jpg in a subfolder has the same name but a different path, so the checks
		// below go by filepath.
		File other = Scanner.picture(new File(folder, "trip"), "a.jpg", 20, 20);
		AddTag addTag = addTag(new Intent().putExtra("file", other));
		tick(addTag, "Recipes");
		addTag.findViewById(R.id.bn_done).performClick();

		// a.jpg of the app's folder: the other a.jpg's tag is not its own, and stays with that file.
		addTag = addTag(new Intent().putExtra("file", a));
		ListView list = (ListView) addTag.findViewById(R.id.lv_tag);
		// The other a.jpg's Recipes tag is not ticked for this one.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(shown(list).indexOf("Recipes"), null, list)
				.findViewById(R.id.imv_tick).getVisibility());
		tick(addTag, "Invoices");
		addTag.findViewById(R.id.bn_done).performClick();
		assertEquals(Arrays.asList("Invoices"), tags("filepath", a.getPath()));
		assertEquals(Arrays.asList("Recipes"), tags("filepath", other.getPath()));

		// A tag given in a batch is one of the file's own: untick it and it goes.
		addTag = addTag(new Intent().putParcelableArrayListExtra("uris", new ArrayList<Uri>(Arrays.asList(Uri.fromFile(a)))));
		tick(addTag, "Documents");
		addTag.findViewById(R.id.bn_done).performClick();
		addTag = addTag(new Intent().putExtra("file", a));
		tick(addTag, "Documents");
		addTag.findViewById(R.id.bn_done).performClick();
		assertEquals(Arrays.asList("Invoices"), tags("filepath", a.getPath()));
		// No row may be stored under the path without its leading character.
		assertEquals(0, tags("filepath", a.getPath().substring(1)).size());
		assertEquals(Arrays.asList("Recipes"), tags("filepath", other.getPath()));

		// With no tag table yet, AddTag makes it and a tag typed there is added.
		new File(app.getFilesDir(), app.getString(R.string.db)).delete();
		addTag = addTag(new Intent().putExtra("file", b));
		((EditText) addTag.findViewById(R.id.et_tag)).setText("Trip");
		addTag.findViewById(R.id.bn_add).performClick();
		addTag.findViewById(R.id.bn_done).performClick();
		assertEquals(Arrays.asList("Trip"), tagsOf("b.jpg"));
	}

	@Test
	public void aBatchOfFilesGetsTheTagOnEach() {
		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(a), Uri.fromFile(b)));
		AddTag addTag = addTag(new Intent().putParcelableArrayListExtra("uris", uris));
		// A batch's title carries the file count.
		assertEquals("Add Tag (2)", ((TextView) addTag.findViewById(R.id.tv_addtag)).getText().toString());
		((EditText) addTag.findViewById(R.id.et_tag)).setText("Travel - Paris");
		// In batch mode, Add tags every file at once and closes the screen.
		addTag.findViewById(R.id.bn_add).performClick();
		assertEquals(Arrays.asList("Travel - Paris"), tagsOf("a.jpg"));
		assertEquals(Arrays.asList("Travel - Paris"), tagsOf("b.jpg"));
		assertTrue(addTag.isFinishing());

		addTag = addTag(new Intent().putParcelableArrayListExtra("uris", uris));
		ListView list = (ListView) addTag.findViewById(R.id.lv_tag);
		int documents = shown(list).indexOf("Documents");
		View row = list.getAdapter().getView(documents, null, list);
		list.performItemClick(row, documents, documents);
		// The ticked row, scrolled away and used again for another tag, shows that tag's tick.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(shown(list).indexOf("Recipes"), row, list)
				.findViewById(R.id.imv_tick).getVisibility());
		addTag.findViewById(R.id.bn_done).performClick();
		// b keeps its earlier Travel - Paris and gains Documents.
		assertEquals(Arrays.asList("Documents", "Travel - Paris"), tagsOf("b.jpg"));
	}
}
