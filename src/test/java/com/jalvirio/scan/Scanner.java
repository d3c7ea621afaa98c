package com.jalvirio.scan;

import android.app.Application;

import com.jalvirio.iriscananywhere3wifi.R;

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
			Application app = RuntimeEnvironment.getApplication();
			server = new ScannerServer(app.getString(R.string.domain), app.getString(R.string.ftp_user),
					app.getString(R.string.ftp_pwd));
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
