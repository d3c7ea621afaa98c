/*
 * Exercises the Util helpers under Robolectric, using files made in a temporary folder for each
 * test. The helper picture writes a solid-colour JPEG and can stamp an EXIF time on it. The helper
 * pdf passes such pictures to Util.MCombineJPG2PDF. The PDF tests then read pages, dates and page
 * counts back out of those files. The remaining tests check the byte helpers, size and time
 * formatting, MIME types, sample sizes, the tag database lookup and RGB extraction.
 */
package com.jalvirio.scan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and removes it afterwards, so files with
	 * the same name in different tests never collide.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes a width-by-height picture at JPEG quality 90. When exifTime is not null, it is
	 * written only after the stream is closed, so the whole JPEG is on disk first.
	 */
	private File picture(String name, int width, int height, String exifTime) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		File file = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		if (exifTime != null)
			Util.setExifTime(file.getPath(), exifTime);
		return file;
	}

	/** DragList's rows: each picture's path without its leading "/". */
	private File pdf(String name, File... pages) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (File page : pages) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("path", page.getPath().substring(1));
			rows.add(row);
		}
		File pdf = new File(tmp.getRoot(), name);
		// The first argument is passed as null. The PDF is written to the given name inside the
		// temporary folder.
		Util.MCombineJPG2PDF(null, rows, pdf.getPath());
		return pdf;
	}

	@Test
	public void bytesAreHexedCutAndWritten() throws IOException {
		// These bytes cover a value below 0x10 and values with the sign bit set, so hexing must
		// pad to two digits and must not print negative numbers.
		byte[] data = { 0x55, (byte) 0xaa, 0x0e, (byte) 0xff };
		assertArrayEquals(new String[] { "55", "aa", "0e", "ff" }, Util.bytes2HexString(data));
		// subBytes(data, 1, 2) takes 2 bytes starting at index 1, which are 0xaa and 0x0e.
		assertArrayEquals(new byte[] { (byte) 0xaa, 0x0e }, Util.subBytes(data, 1, 2));

		// The folder new/dir does not exist yet, so this also shows that getFile creates missing
		// folders.
		File dir = new File(tmp.getRoot(), "new/dir");
		Util.getFile(data, dir.getPath(), "strip.jpg");
		RandomAccessFile written = new RandomAccessFile(new File(dir, "strip.jpg"), "r");
		byte[] back = new byte[4];
		written.readFully(back);
		written.close();
		assertArrayEquals(data, back);
	}

	@Test
	public void sizesAndPercentsAreFormatted() {
		// 512 stays in bytes. 1536 is 1.5 × 1024, giving "1.50KB", and 2 × 1024 × 1024 gives
		// "2.00MB", with two decimals once past bytes.
		assertEquals("512B", Util.getFormatSize(512));
		assertEquals("1.50KB", Util.getFormatSize(1536));
		assertEquals("2.00MB", Util.getFormatSize(2L * 1024 * 1024));
		// Main and Scandirect parse the percent after turning a decimal comma into a dot.
		assertEquals(25.0, Double.parseDouble(Util.getPercent(1, 4).replace(",", ".")), 0.001);
		// A total of zero gives 0 instead of failing or producing a value that cannot be parsed.
		assertEquals(0.0, Double.parseDouble(Util.getPercent(5, 0).replace(",", ".")), 0.001);
		// 250 stays in milliseconds, and 1500 turns into 1.5 seconds.
		assertEquals("250ms", Util.getFormatTime(250));
		assertEquals("1.5s", Util.getFormatTime(1500));
	}

	@Test
	public void mimeTypesFollowTheExtension() {
		assertEquals("image/*", Util.getMIMEType(new File("a.JPG")));
		assertEquals("image/*", Util.getMIMEType(new File("a.png")));
		assertEquals("application/pdf", Util.getMIMEType(new File("a.Pdf")));
		assertEquals("audio/*", Util.getMIMEType(new File("a.mp3")));
		assertEquals("*/*", Util.getMIMEType(new File("notes.txt")));
	}

	@Test
	public void onlyWholeJpgsAndPdfsAreGood() throws IOException {
		File jpg = picture("whole.jpg", 20, 20, null);
		assertTrue(Util.IsGoodJpgPdf(jpg));

		// Cutting the last 10 bytes leaves an incomplete JPEG, which the check rejects.
		RandomAccessFile cut = new RandomAccessFile(jpg, "rw");
		cut.setLength(cut.length() - 10);
		cut.close();
		assertFalse(Util.IsGoodJpgPdf(jpg));

		File fakePdf = tmp.newFile("fake.pdf");
		new FileOutputStream(fakePdf).write("not a pdf".getBytes());
		assertFalse(Util.IsGoodJpgPdf(fakePdf));
		assertTrue(Util.IsGoodJpgPdf(pdf("real.pdf", picture("p.jpg", 10, 10, null))));

		// A file that is neither a JPG nor a PDF counts as good, so only those two kinds are
		// judged.
		File other = tmp.newFile("notes.txt");
		assertTrue(Util.IsGoodJpgPdf(other));
	}

	@Test
	public void exifTimeIsWrittenReadAndUsedAsTheFileTime() throws Exception {
		File jpg = picture("scan.jpg", 30, 20, "2013:05:06 07:08:09");
		assertEquals("2013:05:06 07:08:09", Util.getExifTime(jpg.getPath()));
		// The expected value is the EXIF string parsed in the JVM's default time zone, so gettime
		// must use the EXIF date rather than the file's time.
		long exif = new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2013:05:06 07:08:09").getTime();
		assertEquals(exif, Util.gettime(jpg));

		File plain = picture("plain.jpg", 30, 20, null);
		// With no EXIF time present, gettime falls back to the modification time set here.
		plain.setLastModified(1000000000000L);
		assertNull(Util.getExifTime(plain.getPath()));
		assertEquals(1000000000000L, Util.gettime(plain));
		assertNull(Util.getExifTime(null));
	}

	@Test
	public void picturesBecomeAPdfAndItsPagesComeBack() throws IOException {
		File first = picture("first.jpg", 40, 60, "2012:06:11 12:00:00");
		File second = picture("second.jpg", 60, 40, null);
		File pdf = pdf("both.pdf", first, second);

		// The result is a date and a count separated by one space. Here the date part is 14
		// characters and the count is 2.
		String[] dateCount = Util.GetPDFDateAndCount(pdf.getPath()).split(" ");
		assertEquals(14, dateCount[0].length());
		assertEquals("2", dateCount[1]);

		// The first page, kept as the JPEG it is, with its EXIF date.
		String thumb = Util.PDF2JPG(pdf.getPath());
		// The thumbnail goes next to the PDF with the name "." + "thumb" + the base name + ".jpg",
		// so both.pdf gives .thumbboth.jpg.
		assertEquals(new File(tmp.getRoot(), ".thumbboth.jpg").getPath(), thumb);
		assertEquals("2012:06:11 12:00:00", Util.getExifTime(thumb));
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thumb, bounds);
		// The width of 40 matches first.jpg (40x60), showing that the first page is the one
		// returned.
		assertEquals(40, bounds.outWidth);

		// Every page in the PDF's hidden folder; the hidden copy ".both.pdf" uses the same folder.
		File hidden = new File(tmp.getRoot(), ".both.pdf");
		assertTrue(pdf.renameTo(hidden));
		List<String> pages = Util.JMJPDF2JPG(hidden.getPath(), null);
		assertEquals(2, pages.size());
		// The pages are written into the .both folder under the same root.
		assertEquals(new File(tmp.getRoot(), ".both").getPath(), new File(pages.get(0)).getParent());
		BitmapFactory.decodeFile(pages.get(1), bounds);
		// A width of 60 matches second.jpg (60x40), so the pages come back in order.
		assertEquals(60, bounds.outWidth);

		// A missing PDF gives just "0", with no date part.
		assertEquals("0", Util.GetPDFDateAndCount(new File(tmp.getRoot(), "none.pdf").getPath()));
		assertNull(Util.PDF2JPG(first.getPath()));
	}

	@Test
	public void pdfsOver8MBAreNotSplit() throws IOException {
		File big = tmp.newFile("big.pdf");
		RandomAccessFile raf = new RandomAccessFile(big, "rw");
		// The file is 8 × 1024 × 1024 + 1 = 8388609 bytes, one byte over the limit. No PDF content
		// is needed to take this path.
		raf.setLength(8 * 1024 * 1024 + 1);
		raf.close();
		final List<Integer> messages = new ArrayList<Integer>();
		// The handler records each message's what field. Messages only arrive once the main looper
		// is idled at 179.
		Handler handler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				messages.add(msg.what);
			}
		};
		assertTrue(Util.JMJPDF2JPG(big.getPath(), handler).isEmpty());
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// Exactly one message arrives, with what equal to 5, and no pages are returned.
		assertEquals(Arrays.asList(5), messages);
	}

	@Test
	public void combiningListsPicturesAndPdfPagesInOrder() throws IOException {
		File a = picture("a.jpg", 10, 10, null);
		File pdf = pdf("two.pdf", picture("p1.jpg", 10, 10, null), picture("p2.jpg", 10, 10, null));
		File b = picture("b.jpg", 10, 10, null);
		// The inputs are a.jpg, two.pdf and b.jpg in that order. a stays at index 0, the two PDF
		// pages from .two fill indexes 1 and 2, and b ends up at index 3, for 4 entries.
		List<String> flist = Util.getJpgListMap(Arrays.asList(a.getPath(), pdf.getPath(), b.getPath())).get("flist");
		assertEquals(4, flist.size());
		assertEquals(a.getPath(), flist.get(0));
		assertEquals(new File(tmp.getRoot(), ".two").getPath(), new File(flist.get(1)).getParent());
		assertEquals(b.getPath(), flist.get(3));
	}

	@Test
	public void sampleSizeKeepsToItsBound() throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 2560;
		options.outHeight = 3200;
		// The gallery bounds the pixels: 2560x3200 into 480x800 needs 1/5, rounded up to 1/8.
		assertEquals(8, Util.computeSampleSize(options, -1, 480 * 800));
		// Past 8 it is a multiple of 8: 1/29 becomes 1/32.
		assertEquals(32, Util.computeSampleSize(options, -1, 100 * 100));
		// A thumbnail bounds the shorter side: 2560 / 45 gives 56.
		assertEquals(56, Util.computeSampleSize(options, 45, -1));
		// The 400x300 picture comes back at exactly the 30x45 size requested, even though its
		// shape changes.
		Bitmap thumb = Util.getImageThumbnails(picture("big.jpg", 400, 300, null).getPath(), 30, 45);
		assertEquals(30, thumb.getWidth());
		assertEquals(45, thumb.getHeight());
	}

	@Test
	public void taggedFilesAreFoundInTheTagDatabase() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// isTagged answers false before tag.db exists, rather than failing.
		assertFalse(Util.isTagged(context, "a.jpg"));
		File dbfile = new File(context.getFilesDir(), "tag.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
		db.execSQL("create table tag_info(_id integer primary key autoincrement, filename varchar(50), tag varchar(255), filepath  varchar(255))");
		db.execSQL("insert into tag_info values(null, ?, ?, ?)", new String[] { "a.jpg", "Invoices", "/x/a.jpg" });
		db.close();
		// The lookup is by file name: a.jpg is found and b.jpg is not.
		assertTrue(Util.isTagged(context, "a.jpg"));
		assertFalse(Util.isTagged(context, "b.jpg"));
	}

	@Test
	public void rgbBytesFollowThePixels() {
		Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		// The alpha channel is dropped. Two pixels give six bytes: R, G and B for each pixel, in
		// row order.
		bitmap.setPixel(0, 0, 0xff102030);
		bitmap.setPixel(1, 0, 0xffa0b0c0);
		assertArrayEquals(new byte[] { 0x10, 0x20, 0x30, (byte) 0xa0, (byte) 0xb0, (byte) 0xc0 },
				Util.getRGBByBitmap(bitmap));
	}
}
