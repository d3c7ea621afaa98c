/*
 * Wraps an Apache Commons Net FTPClient for a single host. connect or openConnect logs in,
 * switches to passive binary mode and changes into DirectIntoPath. listFiles then rebuilds several
 * caches (flist, flistTag, the three parallel picture lists and ftpfilelist), which the getters
 * return until the next listing. download and uploading walk directories recursively through the
 * shared currentPath field and add byte counts to response, which ends up in the returned Result
 * together with the elapsed time. The javadownload overloads fetch the same remote directory over
 * HTTP on a one-thread executor, then set the local file's last-modified time from EXIF data, PDF
 * data or the FTP timestamp.
 */
package com.jalvirio.scan.ftp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.jpgfilter;
import com.jalvirio.scan.util.Result;
import com.jalvirio.scan.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Each instance owns one FTPClient and its own listing caches and transfer counters, while the
 * static context is shared by all instances and backs every toast shown here.
 */
public class FTP {
	private String hostName;
	private String userName;
	private String password;
	/**
	 * Remote directory the recursive transfers are currently in; download and uploading reset it
	 * to their dirName, and the ...Many helpers append child directory names to it.
	 */
	private String currentPath = "";
	private FTPClient ftpClient;
	/**
	 * FTPFile entries kept by the last filtered listing, in the same order as the file and folder
	 * rows of flist.
	 */
	private List<FTPFile> list;
	/**
	 * Rows for a list view: file and folder rows with icon, name and file keys, plus day-header
	 * rows that carry only a "Tag" key.
	 */
	private List<Map<String, Object>> flist;
	/**
	 * ftppiclist, ftppicsize and ftppictime are parallel: index i in each describes the same image
	 * (name, size in bytes as text, timestamp in milliseconds as text).
	 */
	private ArrayList<String> ftppiclist;
	private ArrayList<String> ftppicsize;
	private ArrayList<String> ftppictime;
	/**
	 * Maps each non-directory name of the last listing to its FTPFile; a later entry with the same
	 * name replaces the earlier one.
	 */
	private Map<String, FTPFile> ftpfilelist;
	/**
	 * Remote directory that both connect methods change into; javadownload also uses it as the URL
	 * path on the HTTP side.
	 */
	public static final String DirectIntoPath = "/tmp/ftp/SDdisk/dcim/100media";
	public static final String REMOTE_PATH = "\\";
	/**
	 * Running byte total for the current download or upload, reset to 0 when each one starts; a
	 * double because uploadingSingle adds is.available() / 1.0.
	 */
	private double response;
	/**
	 * MM-dd day strings that already have a header row in flist, so each day gets at most one
	 * header.
	 */
	private List<String> flistTag = new ArrayList<String>();
	private static Context context;

	public static String getDirectintopath() {
		return DirectIntoPath;
	}

	public FTP(String hostName, String userName, String password) {
		this.hostName = hostName;
		this.userName = userName;
		this.password = password;
		ftpClient = new FTPClient();
		list = new ArrayList<FTPFile>();
	}

	public ArrayList<String> getFtppicsize() {
		return ftppicsize;
	}

	public ArrayList<String> getFtppictime() {
		return ftppictime;
	}

	public Map<String, FTPFile> getFtpfilelist() {
		return ftpfilelist;
	}

	public ArrayList<String> getFtppiclist() {
		return ftppiclist;
	}

	public List<Map<String, Object>> getFlist() {
		return flist;
	}

	public List<String> getFlistTag() {
		return flistTag;
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context context) {
		FTP.context = context;
	}

	/**
	 * Returns true only when the Wi-Fi radio reports enabled and the Wi-Fi network info reports
	 * connected; a disabled radio returns false without querying connectivity.
	 */
	public static boolean isWifiEnabled(Context context) {
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return netInfo.isConnected();
		} else {
			return false;
		}
	}

	/**
	 * Uses a 3 s connect timeout on port 21. A SocketTimeoutException from connect is printed and
	 * not rethrown, so the reply-code check then decides the result. Success needs both a positive
	 * reply and a successful login. Any other exception returns false.
	 */
	public boolean connect() {
		try {
			boolean isConnected = false;
			ftpClient.setConnectTimeout(3000);
			ftpClient.setDefaultPort(21);
			try {
				ftpClient.connect(hostName);// 连接
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
			}
			ftpClient.setControlEncoding("UTF-8");
			int reply = ftpClient.getReplyCode(); // 判断响应代码
			if (FTPReply.isPositiveCompletion(reply) && ftpClient.login(userName, password)) { // 登录
				// The config is keyed by the first word of the SYST reply, e.g. "UNIX" from "UNIX
				// Type: L8".
				FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]); // 创建配置
				conf.setServerLanguageCode("zh"); // 设置语言
				ftpClient.configure(conf); // 配置客户端
				ftpClient.enterLocalPassiveMode(); // 被动模式
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE); // 设置文件传输方式
				// isConnected is set to true whether or not this directory change succeeds.
				ftpClient.changeWorkingDirectory(DirectIntoPath);
				isConnected = true;// 能登录上
			} else if (ftpClient.isConnected()) {
				ftpClient.disconnect(); // 断开连接
			}
			return isConnected;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Like connect but with a 1 s timeout. The result comes only from the reply code read after
	 * the login attempt (or the logout that follows a failed login), so true means that last reply
	 * was a positive completion. Exceptions disconnect an open socket and return false.
	 */
	public boolean openConnect() {
		boolean result = false;
		int reply;
		ftpClient.setControlEncoding("UTF-8");
		try {
			ftpClient.setConnectTimeout(1000);
			ftpClient.connect(hostName, 21);
			// 连接上io服务器（默认端口为21进行ftp文件传输）
			reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
			}
			boolean loggedIn = ftpClient.login(userName, password);// 登录

			if (!loggedIn) {
				ftpClient.logout();
			}
			// This second reply check is the one that decides result and whether the client gets
			// configured.
			reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
			} else {
				result = true;
				FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]); // 创建配置
				conf.setServerLanguageCode("zh"); // 设置语言
				ftpClient.configure(conf); // 配置客户端
				ftpClient.enterLocalPassiveMode();
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				ftpClient.changeWorkingDirectory(DirectIntoPath);

			}
		} catch (Exception e) {
			if (ftpClient.isConnected()) {
				try {
					ftpClient.disconnect();
				} catch (IOException f) {

					f.printStackTrace();
				}
			}
			e.printStackTrace();
		}
		return result;
	}

	public FTPClient getftpClient() throws IOException {
		return ftpClient;
	}

	public String getHost() throws IOException {
		return hostName;
	}

	/**
	 * Asks the server for its working directory; on IOException it returns DirectIntoPath instead
	 * of failing.
	 */
	public String getWorkingDirectory() {
		String path = null;
		try {
			path = ftpClient.printWorkingDirectory();
		} catch (IOException e) {
			path = DirectIntoPath;
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Logs out and then disconnects, but only while connected; IOException from either step
	 * reaches the caller.
	 */
	public void closeConnect() throws IOException {
		if (ftpClient.isConnected()) {
			ftpClient.logout();
			ftpClient.disconnect();
		}
	}

	/**
	 * Reconnects through connect() if the socket is down, then lists path. A filters value of 1
	 * applies pdffilter, 2 applies jpgfilter, and any other value lists everything. A sort value
	 * of 1 orders by timestamp and any other value by size. Every cache is replaced before
	 * filling, so callers holding the old lists keep the old contents.
	 */
	public List<Map<String, Object>> listFiles(String path, int filters, int sort) throws IOException {
		System.out.println("进入->listFiles");
		boolean isconn = ftpClient.isConnected();
		if (!isconn) {
			System.out.println("=>!isconn");
			connect();
		}
		System.out.println("ftppwd ->" + ftpClient.printWorkingDirectory());
		System.out.println("网络->" + ftpClient.isConnected());
		// A toast is shown when the server reports "/tmp" as the working directory; the listing
		// still continues.
		if (ftpClient.printWorkingDirectory().equals("/tmp")) {
			Toast.makeText(context, "SDcard load fails!", Toast.LENGTH_LONG).show();
		}
		list = new ArrayList<FTPFile>();
		flist = new ArrayList<Map<String, Object>>();
		ftppiclist = new ArrayList<String>();
		ftppictime = new ArrayList<String>();
		ftppicsize = new ArrayList<String>();
		ftpfilelist = new HashMap<String, FTPFile>();
		FTPFile[] files;
		switch (filters) {
		case 1:
			files = ftpClient.listFiles(path, new pdffilter());
			break;
		case 2:
			files = ftpClient.listFiles(path, new jpgfilter());
			break;
		default:
			files = ftpClient.listFiles(path);
			break;

		}
		// Day headers are added in the order this sort produces, which matters for how flist
		// groups files.
		if (sort == 1)
			Arrays.sort(files, new CompratorByTimestamp());
		else
			Arrays.sort(files, new CompratorBySize());
		flistTag = new ArrayList<String>();
		for (FTPFile file : files) {
			Map<String, Object> item = new HashMap<String, Object>();
			Map<String, Object> item2 = new HashMap<String, Object>();
			// lastIndexOf returns -1 when the name has no dot, so the whole lowercased name
			// becomes endname; "clip.MP4" gives "mp4".
			String endname = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
			// Besides dot entries and 3gp/mp4 videos, any entry reporting a size of 0 or less is
			// dropped, directories included.
			if (file.getName().equals(".") || file.getName().equals("..") || endname.equals("3gp")
					|| endname.equals("mp4") || file.getSize() <= 0)
				continue;
			if (file.isDirectory()) {
				item.put("icon", R.drawable.folder);
				item.put("fileName", file.getName());
				item.put("file", file);
			} else {
				// A header row goes in before the first file of each new day. With timestamp order
				// a.jpg (03-05), b.jpg (03-05), c.pdf (03-06) becomes Tag 03-05, a, b, Tag 03-06,
				// c. With size order a day's later files get no second header.
				if (!flistTag.contains(new SimpleDateFormat("MM-dd")
						.format(new Date(file.getTimestamp().getTime().getTime())))) {
					item2.put("Tag",
							new SimpleDateFormat("MM-dd").format(new Date(file.getTimestamp().getTime().getTime())));
					flist.add(item2);
					flistTag.add(new SimpleDateFormat("MM-dd")
							.format(new Date(file.getTimestamp().getTime().getTime())));
				}
				item.put("icon", R.drawable.file);
				item.put("fileName", file.getName());
				// Only jpg, png, bmp and gif names, matched case-insensitively, enter the parallel
				// picture lists.
				if (file.getName().toLowerCase().endsWith(".jpg") || file.getName().toLowerCase().endsWith(".png")
						|| file.getName().toLowerCase().endsWith(".bmp")
						|| file.getName().toLowerCase().endsWith(".gif")) {
					ftppiclist.add(file.getName());
					ftppictime.add(String.valueOf(file.getTimestamp().getTimeInMillis()));
					ftppicsize.add(String.valueOf(file.getSize()));
				}
				ftpfilelist.put(file.getName(), file);
				item.put("file", file);
				// The display time ends with " | " so it can sit in front of fileSize in the row.
				item.put("fileTime", new SimpleDateFormat("MM-dd  HH:mm")
						.format(new Date(file.getTimestamp().getTime().getTime())) + " | ");
				item.put("fileSize", Util.getFormatSize(file.getSize()));

			}
			flist.add(item);
			list.add(file);
		}
		// The "no file" toast appears only for an unfiltered listing that came back empty.
		if (flist.size() == 0) {
			if (filters != 1)
				if (filters != 2)
					Toast.makeText(context, "SD card no file.", Toast.LENGTH_LONG).show();
		}
		return flist;
	}

	/**
	 * Does not reconnect and leaves every cache untouched. It returns rows holding only a "file"
	 * key and skips directories, dot entries, 3gp and mp4. Unlike the filtered overload, it keeps
	 * zero-size files.
	 */
	public List<Map<String, Object>> listFiles(String path) throws IOException {
		System.out.println("网络连接->" + ftpClient.isConnected());
		System.out.println("ftppwd ->" + ftpClient.printWorkingDirectory());
		System.out.println("网络->" + ftpClient.isConnected());
		List<Map<String, Object>> flistitems = new ArrayList<Map<String, Object>>();
		FTPFile[] files = ftpClient.listFiles(path);
		for (FTPFile file : files) {
			Map<String, Object> item = new HashMap<String, Object>();
			String endname = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
			if (file.isDirectory() || file.getName().equals(".") || file.getName().equals("..") || endname.equals("3gp")
					|| endname.equals("mp4"))
				continue;
			else {
				item.put("file", file);
				flistitems.add(item);
			}
		}
		return flistitems;
	}

	/**
	 * Changes into dirName, lists it, and transfers only the first entry whose name matches
	 * fileName exactly. It returns null when no entry matches. The Result holds the success flag,
	 * the elapsed time and the bytes counted in response.
	 */
	public Result download(String dirName, String fileName, String localDir) throws IOException {
		Result result = null;
		currentPath = dirName;
		response = 0;
		ftpClient.changeWorkingDirectory(dirName);
		FTPFile[] ftpFiles = ftpClient.listFiles();
		for (FTPFile ftpFile : ftpFiles) {
			if (ftpFile.getName().equals(fileName)) {
				System.out.println("download..." + fileName);
				// Local target is localDir/fileName; for a directory this becomes the local folder
				// that downloadMany creates.
				File file = new File(localDir + "/" + fileName);
				boolean flag = false;
				Date startTime = new Date();
				if (ftpFile.isDirectory())
					flag = downloadMany(file);
				else {

					flag = downloadSingle(file, ftpFile);
				}
				Date endTime = new Date();
				result = new Result(flag, Util.getFormatTime(endTime.getTime() - startTime.getTime()),
						Util.getFormatSize(response));

				break;
			}
		}
		return result;
	}

	/**
	 * Retrieves by the local file's name relative to the remote working directory, so the caller
	 * must already be in the right remote directory. The remote size is added to response before
	 * the transfer, so a failed retrieve still counts.
	 */
	private boolean downloadSingle(File localFile, FTPFile f) throws IOException {
		OutputStream os = new FileOutputStream(localFile);
		response += f.getSize();
		boolean flag = ftpClient.retrieveFile(localFile.getName(), os);
		os.close();
		// Images are renamed with a leading dot in the same folder, e.g. a.jpg becomes .a.jpg;
		// localFile still names the old path afterwards.
		if (Util.getMIMEType(localFile).equals("image/*")) {
			localFile.renameTo(new File(localFile.getParent() + "/." + localFile.getName()));
		}
		return flag;
	}

	/**
	 * Descends into dir by extending currentPath, creates the local folder, and downloads every
	 * entry. It then restores both currentPath and the remote working directory so the caller's
	 * loop keeps listing from its own level. The returned flag is the result of the last entry
	 * handled, and is true for an empty directory.
	 */
	private boolean downloadMany(File dir) throws IOException {
		boolean flag = true;
		// 递归结束后回到上一级目录，后面的文件从那里取
		String parentPath = currentPath;
		if (!currentPath.endsWith("/")) {
			currentPath += "/" + dir.getName();
		} else {
			currentPath += dir.getName();
		}
		dir.mkdir();
		ftpClient.changeWorkingDirectory(currentPath);
		FTPFile[] ftpFiles = ftpClient.listFiles();
		for (FTPFile ftpFile : ftpFiles) {
			String name = ftpFile.getName();
			if (name == null || name.equals(".") || name.equals(".."))
				continue;
			File file = new File(dir.getPath() + "/" + name);
			// Entries whose canonical local path would leave dir are skipped, e.g. a remote name
			// like "../x".
			if (!isWithinDir(dir, file))
				continue;
			if (ftpFile.isDirectory())
				flag = downloadMany(file);
			else
				flag = downloadSingle(file, ftpFile);
		}
		currentPath = parentPath;
		ftpClient.changeWorkingDirectory(currentPath);
		return flag;
	}

	/**
	 * The trailing separator stops a sibling with a shared prefix from passing: base /data/a
	 * accepts /data/a/f but rejects /data/ab/f.
	 */
	private boolean isWithinDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Resets currentPath and response, forces binary, passive and stream modes, and enters
	 * dirName. It then uploads one file or a whole folder and reports the outcome, elapsed time
	 * and byte total in a Result.
	 */
	public Result uploading(File local, String dirName) throws IOException {
		currentPath = dirName;
		response = 0;
		ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
		ftpClient.enterLocalPassiveMode();
		ftpClient.setFileTransferMode(FTPClient.STREAM_TRANSFER_MODE);
		ftpClient.changeWorkingDirectory(dirName);
		boolean flag = false;
		Date startTime = new Date();
		if (local.isDirectory())
			flag = uploadingMany(local);
		else
			flag = uploadingSingle(local);
		Date endTime = new Date();
		Result result = new Result(flag, Util.getFormatTime(endTime.getTime() - startTime.getTime()),
				Util.getFormatSize(response));
		return result;
	}

	/**
	 * Stores the file under its own name in the current remote directory; the stream's available()
	 * count is added to response as the file's size.
	 */
	private boolean uploadingSingle(File localFile) throws IOException {
		InputStream is = new FileInputStream(localFile);
		response += is.available() / 1.0;
		boolean flag = ftpClient.storeFile(localFile.getName(), is);
		is.close();
		return flag;
	}

	/**
	 * Appends dir's name to currentPath, asks the server to create that directory (the result is
	 * not checked), enters it and uploads each non-hidden child. The returned flag reflects only
	 * the last child handled.
	 */
	private boolean uploadingMany(File dir) throws IOException {
		boolean flag = true;
		if (!currentPath.endsWith("/")) {
			currentPath += "/" + dir.getName();
		} else {
			currentPath += dir.getName();
		}
		ftpClient.makeDirectory(currentPath);
		ftpClient.changeWorkingDirectory(currentPath);
		File files[] = dir.listFiles();
		for (File file : files) {
			if (file.isHidden())
				continue;
			if (file.isDirectory())
				flag = uploadingMany(file);
			else
				flag = uploadingSingle(file);
		}
		return flag;
	}

	/**
	 * Deletes through the FTP connection; returns true only when the server confirms, and an
	 * IOException yields false.
	 */
	public boolean delFtpFile(String filepath) {
		boolean b = false;
		try {
			b = ftpClient.deleteFile(filepath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	/**
	 * Sends a GET to the scanner's delete CGI with cnt=1 and the filename inserted as given. It
	 * returns true only for HTTP status 200, and any protocol or I/O error returns false.
	 */
	public boolean delHttpFile(String filename) {
		boolean b = false;
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpResponse httpResponse;
		HttpGet httpget = new HttpGet(
				"http://" + Util.getScannerip() + "/cgi-bin/delete?cnt=1&filename=" + filename);
		try {
			httpResponse = httpclient.execute(httpget);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				b = true;
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}

	@SuppressWarnings("unused")
	private String changeInputStream(InputStream inputStream, String encode) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		String result = "";
		if (inputStream != null) {
			try {
				while ((len = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, len);
				}
				result = new String(outputStream.toByteArray(), encode);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Fetches f over HTTP from the same host and blocks in result.get() until the Downloader
	 * finishes; a failure inside it surfaces as ExecutionException. It then sets the file's
	 * modified time. JPEGs take their EXIF time. PDFs take their own date when they have more than
	 * one page, otherwise the EXIF time of their JPEG conversion. In every other case the FTP
	 * timestamp is used. It always returns true.
	 */
	public boolean javadownload(File local, FTPFile f) throws IOException, ExecutionException, InterruptedException {

		boolean bool = true;
		URL urldown = new URL("http://" + hostName + DirectIntoPath + "/" + f.getName());
		System.out.println("http://" + hostName + DirectIntoPath + "/" + f.getName());
		// The extra "/" in front of an absolute path collapses, since File normalizes duplicate
		// separators; "/sdcard/a.jpg" stays "/sdcard/a.jpg".
		File fdown = new File("/" + local.getPath());
		ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
		Downloader call = new Downloader();
		call.setUrlAndFile(urldown, fdown);
		Future<File> result = newSingleThreadExecutor.submit(call);
		// shutdown lets the submitted task run to completion and then releases the executor
		// thread.
		newSingleThreadExecutor.shutdown();
		File fdownload = result.get();
		String type = Util.getMIMEType(fdownload);
		String time = null;
		String date = null;
		// IsNotJpg rules out gif, png and bmp, so only the remaining image types get their EXIF
		// time read.
		if (type.equals("image/*") && !(IsNotJpg(fdownload))) {
			time = Util.getExifTime(fdownload.getPath());
			if (time != null) {
				try {
					long ltime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(time).getTime();
					System.out.println("@jpg  time->" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date(f.getTimestamp().getTimeInMillis())));
					System.out.println("@exif time->" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ltime)));
					System.out.println("@setLastModified->" + fdownload.setLastModified(ltime));
					System.out.println("@LastModified->" + new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
							.format(new Timestamp(fdownload.lastModified())));

				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				fdownload.setLastModified(f.getTimestamp().getTimeInMillis());
			}
		} else if (type.equals("application/pdf")) {

			String tpdf = Util.PDF2JPG(fdownload.getPath());
			time = Util.getExifTime(tpdf);
			String datecount = Util.GetPDFDateAndCount(fdownload.getPath());
			int count = 0;
			// GetPDFDateAndCount gives either "<date> <count>" or just the count. "<date> 3"
			// splits into date and count 3, while "1" alone leaves date null and count 1.
			int len = datecount.length();
			if (len > 1) {
				String dtc[] = datecount.split(" ");
				date = dtc[0];
				count = Integer.parseInt(dtc[1]);
			} else {
				count = Integer.parseInt(datecount);
			}
			// Multi-page PDFs use the PDF's own date in yyyyMMddHHmmss form, while single-page
			// ones fall back to the EXIF time of the converted JPEG.
			if (count > 1) {
				if (date != null) {
					try {
						long ltime = new SimpleDateFormat("yyyyMMddHHmmss").parse(date).getTime();
						System.out.println("@mpdf   time->" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date(f.getTimestamp().getTimeInMillis())));
						System.out.println("@create time->" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ltime)));
						System.out.println("@setLastModified->" + fdownload.setLastModified(ltime));
						System.out.println("@LastModified->" + new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
								.format(new Timestamp(fdownload.lastModified())));

					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("@date=null");
					fdownload.setLastModified(f.getTimestamp().getTimeInMillis());
				}
			} else {
				if (time != null) {
					try {
						long ltime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(time).getTime();
						System.out.println("@pdf  time->" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.format(new Date(f.getTimestamp().getTimeInMillis())));
						System.out.println("@exif time->" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ltime)));
						System.out.println("@setLastModified->" + fdownload.setLastModified(ltime));
						System.out.println("@LastModified->" + new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
								.format(new Timestamp(fdownload.lastModified())));

					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("@time=null");
					fdownload.setLastModified(f.getTimestamp().getTimeInMillis());
				}
			}
		}
		// An average speed of exactly 0 is reported to the user as a network outage; the method
		// still returns true.
		if (call.getAverageSpeed() == 0) {
			// 在主线程提示，下载可以在任何线程里
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, "Network outages!", Toast.LENGTH_LONG).show();
				}
			});
		}
		System.out.println("fdownload " + fdownload.getName() + " from " + urldown + " @"
				+ call.getAverageSpeed() + "KB/s");
		return bool;
	}

	/**
	 * Same flow as the FTPFile overload, but the target lives under /mnt/sdcard/IRIScan/, the
	 * remote name is passed in, and the fallback modified time is the given milliseconds. It shows
	 * no zero-speed toast and always returns true.
	 */
	public boolean javadownload(String local, String f, long time) throws IOException, ExecutionException, InterruptedException {

		boolean bool = true;
		URL urldown = new URL("http://" + hostName + DirectIntoPath + "/" + f);
		File fdown = new File("/mnt/sdcard/IRIScan/" + local);
		ExecutorService newSingleThreadExecutor = Executors.newSingleThreadExecutor();
		Downloader call = new Downloader();
		call.setUrlAndFile(urldown, fdown);
		Future<File> result = newSingleThreadExecutor.submit(call);
		newSingleThreadExecutor.shutdown();

		File fdownload = result.get();
		String type = Util.getMIMEType(fdownload);
		String exiftime = null;
		String time2 = null;
		if (type.equals("image/*") && !(IsNotJpg(fdownload))) {

			exiftime = Util.getExifTime(fdownload.getPath());
			if (exiftime != null) {
				try {
					long ltime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exiftime).getTime();
					System.out.println("@sjpg  time->"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)));
					System.out.println("@sexif time->" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ltime)));
					System.out.println("@setLastModified->" + fdownload.setLastModified(ltime));
					System.out.println("@LastModified->" + new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
							.format(new Timestamp(fdownload.lastModified())));

				} catch (ParseException e) {
					e.printStackTrace();
				}
			} else {
				fdownload.setLastModified(time);
			}
		} else if (type.equals("application/pdf")) {
			String tpdf = Util.PDF2JPG(fdownload.getPath());
			exiftime = Util.getExifTime(tpdf);
			String datecount = Util.GetPDFDateAndCount(fdownload.getPath());
			int count = 0;
			int len = datecount.length();
			if (len > 1) {
				String dtc[] = datecount.split(" ");
				time2 = dtc[0];
				count = Integer.parseInt(dtc[1]);
			} else {
				count = Integer.parseInt(datecount);
			}
			if (count > 1) {
				if (time2 != null) {
					try {
						long ltime = new SimpleDateFormat("yyyyMMddHHmmss").parse(time2).getTime();
						System.out.println("@smpdf   time->"
								+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
						System.out.println("@screate time->"
								+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ltime)));
						System.out.println("@setLastModified->" + fdownload.setLastModified(ltime));
						System.out.println("@LastModified->" + new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
								.format(new Timestamp(fdownload.lastModified())));

					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("@sdate=null");
					fdownload.setLastModified(time);
				}
			} else {
				if (exiftime != null) {
					try {
						long ltime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exiftime).getTime();
						System.out.println("@spdf  time->"
								+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
						System.out.println("@sexif time->"
								+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ltime)));
						System.out.println("@setLastModified->" + fdownload.setLastModified(ltime));
						System.out.println("@LastModified->" + new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
								.format(new Timestamp(fdownload.lastModified())));

					} catch (ParseException e) {
						e.printStackTrace();
					}
				} else {
					System.out.println("@stime=null");
					fdownload.setLastModified(time);
				}
			}

		}
		System.out.println("sdownload " + fdownload.getName() + " from " + urldown + " @"
				+ call.getAverageSpeed() + "KB/s");
		return bool;
	}

	/**
	 * Returns true when filesize differs from the local file's length and false otherwise, in
	 * which case nothing is touched. On a mismatch a dot-prefixed file is deleted, while any other
	 * file is moved aside to the first free numbered name. For example /sdcard/scan.jpg tries
	 * scan(1).jpg, then scan(2).jpg, and so on.
	 */
	public boolean autoRenameIfExist(File localFile, long filesize) {
		boolean exist = false;
		System.out.println(localFile.getName() + "->ftp:file = " + filesize + " : " + localFile.length());
		if (filesize != localFile.length()) {
			System.out.println("autoRename->size!=file.length()");
			exist = true;
			if (localFile.getName().startsWith(".")) {
				localFile.delete();
			} else {
				String filePath = localFile.getAbsolutePath();
				String extension = getExtension(filePath);
				int length = filePath.length();
				int whereDot = length;
				// Without an extension the number goes at the end, e.g. notes becomes notes(1).
				if (extension.length() > 0) {
					whereDot = length - extension.length() - 1;
				}
				StringBuilder buf = new StringBuilder(filePath);
				File to;
				for (int i = 1; i < Integer.MAX_VALUE; i++) {
					buf.setLength(whereDot);
					buf.append('(').append(i).append(')');
					if (extension.length() > 0) {
						buf.append('.');
						buf.append(extension);
					}
					to = new File(buf.toString());
					// 已有的编号副本不覆盖，换下一个编号
					if (to.exists())
						continue;
					localFile.renameTo(to);
					// A rename that fails leaves the file in place, so the loop moves on to the
					// next number.
					if (!localFile.exists()) {
						return exist;
					}
				}
			}
		}
		return exist;
	}

	/**
	 * True only when the local length equals filesize; a missing local file has length 0, so it
	 * matches only a filesize of 0.
	 */
	public boolean IsExist(File localFile, long filesize) {
		boolean exist = false;
		System.out.println(localFile.getName() + "->con::file = " + filesize + " : " + localFile.length());
		if (filesize != localFile.length()) {
			System.out.println("IsExist->size!=file.length()");
		} else {
			exist = true;
		}
		return exist;
	}

	/**
	 * Requires dot > 0, so a name starting with its only dot, like ".cfg", has no extension.
	 */
	private String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(dot + 1) : "";
	}

	/**
	 * Sends a raw SIZE command and, on a 213 reply, parses the text after the code, e.g. "213
	 * 10240" gives 10240. Any other reply, unparsable text or error returns 0.
	 */
	public long getFileSize(String filePath) {
		long length = 0;
		try {
			StringBuffer command = new StringBuffer();
			command.append("SIZE ");
			command.append(filePath);
			ftpClient.enterLocalPassiveMode();
			ftpClient.sendCommand(command.toString());
			if (ftpClient.getReplyCode() == FTPReply.FILE_STATUS) {
				String replyString = ftpClient.getReplyString().substring(4).trim();
				try {
					length = Long.parseLong(replyString);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} catch (Throwable t) {

			t.printStackTrace();
		}
		return length;
	}

	/**
	 * True only for gif, png and bmp extensions, matched case-insensitively; jpg, other types and
	 * names without a dot give false.
	 */
	private boolean IsNotJpg(File localFile) {
		boolean b = false;
		String name = localFile.getName();
		String endname = name.substring(name.lastIndexOf(".") + 1).toLowerCase();
		if (endname.equals("gif") || endname.equals("png") || endname.equals("bmp")) {
			b = true;
		}
		return b;
	}
}
