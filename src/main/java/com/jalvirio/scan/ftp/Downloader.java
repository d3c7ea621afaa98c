package com.jalvirio.scan.ftp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Callable;

/**
 * 下载一个URL到本地文件，并记下平均速度（KB/s）。网络出错时速度为0，文件不写。
 */
public class Downloader implements Callable<File> {

	private URL url;
	private File file;
	private double averageSpeed = 0;

	public void setUrlAndFile(URL url, File file) {
		this.url = url;
		this.file = file;
	}

	public double getAverageSpeed() {
		return averageSpeed;
	}

	@Override
	public File call() {
		long start = System.currentTimeMillis();
		long bytes = 0;
		InputStream in = null;
		OutputStream out = null;
		try {
			URLConnection conn = url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
				bytes += n;
			}
			long millis = Math.max(1, System.currentTimeMillis() - start);
			averageSpeed = bytes / 1024.0 / (millis / 1000.0);
		} catch (IOException e) {
			System.out.println("Downloader->" + url + " : " + e);
			averageSpeed = 0;
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}
}
