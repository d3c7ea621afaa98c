package com.jalvirio.scan.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把logcat日志保存到应用的log目录，每次启动一个文件。
 */
public class LogcatHelper {

	private static LogcatHelper INSTANCE = null;
	private final File logDir;
	private Thread dumper = null;

	private LogcatHelper(Context context) {
		logDir = new File(context.getFilesDir(), "log");
	}

	public static synchronized LogcatHelper getInstance(Context context) {
		if (INSTANCE == null)
			INSTANCE = new LogcatHelper(context);
		return INSTANCE;
	}

	/** Starts saving once; the dump runs until the process ends. */
	public synchronized void start() {
		if (dumper != null)
			return;
		logDir.mkdirs();
		final File logFile = new File(logDir, "log-"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt");
		dumper = new Thread(new Runnable() {
			public void run() {
				Process logcat = null;
				FileOutputStream out = null;
				try {
					logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
					BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
					out = new FileOutputStream(logFile);
					String line;
					while ((line = reader.readLine()) != null)
						out.write((line + "\n").getBytes());
				} catch (IOException e) {
					System.out.println("LogcatHelper->logcat not available: " + e.getMessage());
				} finally {
					if (logcat != null)
						logcat.destroy();
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}, "LogcatHelper");
		dumper.setDaemon(true);
		dumper.start();
	}
}
