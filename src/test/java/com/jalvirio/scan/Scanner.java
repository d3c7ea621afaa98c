package com.jalvirio.scan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;

import stub.ScannerServer;

/** The tests' scanner stand-in (one for the whole run) and their files. */
class Scanner {

	private static ScannerServer server;

	/** Brings the stand-in up or takes it down. */
	static ScannerServer up(boolean up) throws Exception {
		if (up && server == null) {
			server = ScannerServer.forApp(RuntimeEnvironment.getApplication());
			server.start();
		} else if (!up && server != null) {
			server.stop();
			server = null;
		}
		return server;
	}

	static File file(File dir, String name) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return file;
	}

	/** A JPEG picture, light grey with a darker band across its top. */
	static File picture(File dir, String name, int width, int height) throws IOException {
		dir.mkdirs();
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffdddddd);
		for (int y = 0; y < Math.min(20, height); y++)
			for (int x = 0; x < width; x++)
				bitmap.setPixel(x, y, 0xff3366cc);
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** Empties a folder. */
	static void clean(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				clean(f);
			f.delete();
		}
	}
}
