package com.jalvirio.scan;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.net.ftp.FTPFile;

public class Scan extends ListActivity implements AbsListView.OnScrollListener, View.OnClickListener{
	
	private List<String> listTag = new ArrayList<String>();
	private List<Map<String, Object>> remoteFile;
	List<Map<String, Object>> list;
	private View view;
	private int sort = 1;
	private Button SwitchBn;
	private File file;
	PowerManager.WakeLock wakeLock = null; 
	SQLiteDatabase db;
	private ArrayList<String> locpiclist;

	// 界面按键
	private Button MobileMe;
	private Button skyWiFi;
	// ======FTP===========
	private ListView listMain;
	private String hostName;
	private String userName;
	private String password;
	private FTP ftp;
	public static Map<String,FTPFile> ftpfilelist ;
	private AdapterView.OnItemClickListener listener;
	
	private MenuStateReceiver menustatereceiver;
	
	
	
	@Override
	protected void onStart() {
		IntentFilter filter = new IntentFilter("com.jalvirio.visiblestate");
		
		menustatereceiver = new MenuStateReceiver();
		
		// Registered on every start and unregistered in onDestroy.
		registerReceiver(menustatereceiver,filter);
		
		super.onStart();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		System.out.println("requestCode:resultCode->" + requestCode + " : "
				+ resultCode);

		// Scroll position defaults to 0 when the caller sends no "scrollpos".
		int pos = 0;
		if (data != null && data.hasExtra("scrollpos")) {
			pos = data.getIntExtra("scrollpos", pos);
			System.out.println("pos->" + pos);
		}
		listMain = (ListView) getListView();
		// Request codes 0 and 1 act alike: result 0 clicks MobileMe, result 1 clicks skyWiFi, and
		// any other result clicks neither.
		if (requestCode == 0 && resultCode == 0) {
			MobileMe.performClick();

			
		}
		if (requestCode == 0 && resultCode == 1) {
			skyWiFi.performClick();

			
			
		}
		if (requestCode == 1 && resultCode == 0) {
			MobileMe.performClick();

			
		}
		if (requestCode == 1 && resultCode == 1) {
			skyWiFi.performClick();

			
			
		}
		// Set after the clicks so it applies to whatever adapter they leave on the list.
		listMain.setSelection(pos);

		SwitchBn
				.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);

	}
	
	
	protected void setMenuBackground() {
		// 对menu设置背景
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {

				// 把布局装换成view， 并查找我们所关心的view
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {

					try {
						LayoutInflater li = getLayoutInflater();
						final View view = li.createView(name, null, attrs);

						new Handler().post(new Runnable() {
							public void run() {

							}
						});
						return view;
					} catch (InflateException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}

				}
				return null;
			}
		});

	}
	/**
	 * Sorts files in place: sort 1 by last modified, any other value by size. Directories become
	 * plain rows without a date header; other files are listed only if Util.IsGoodJpgPdf accepts
	 * them.
	 */
	public List<Map<String, Object>> inflateListView(File[] files, int sort) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// Refilled on every call with the names of image files that are not gif, png or bmp.
		locpiclist=new ArrayList<String>();
		if (sort == 1) {
			Arrays.sort(files, new CompratorByLastModified());
		} else {
			Arrays.sort(files, new CompratorBySize());
		}
		// Each date gets one header row (a map holding only "Tag"), placed before the first file
		// with that date in the sorted order, so rows of one date sit together only when the sort
		// keeps them adjacent.
		listTag = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			Map<String, Object> ItemTag = new HashMap<String, Object>();
			if (files[i].isDirectory()) {
				listItem.put("icon", R.drawable.folder);
				listItem.put("fileName", files[i].getName());
                listItem.put("file", files[i]);
				listItems.add(listItem);
			} else {
				if (Util.IsGoodJpgPdf(files[i])) {			
					if (!listTag.contains(new SimpleDateFormat("yyyy-MM-dd")
							.format(new Date(files[i].lastModified())))) {
						ItemTag.put("Tag", new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date(files[i].lastModified())));
						listItems.add(ItemTag);

						listTag.add(new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date(files[i].lastModified())));

					}
					String type=getMIMEType(files[i]);
					if (type.equals("image/*")&&!IsNotJpg(files[i])) {
						listItem.put("icon", "");
						listItem.put("img_icon", R.drawable.icon_jpg);
						locpiclist.add(files[i].getName());
					} else {
						if(type.equals("application/pdf")){
							listItem.put("icon", "");
							listItem.put("img_icon", R.drawable.icon_pdf);
							
						}
						else {
							listItem.put("icon", "");
						}
					}
					listItem.put("fileName", files[i].getName());
					listItem.put("file", files[i]);
					listItem.put(
							"fileTime",
							new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
									.format(new Date(files[i].lastModified()))
									+ "   | ");
					listItem.put("fileSize", Util.getFormatSize(files[i]
							.length()));

					listItems.add(listItem);
				}
			}
		}

		return listItems;
	}

	public List<Map<String, Object>> getListByTag(String tag) {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		db = SQLiteDatabase
				.openOrCreateDatabase(getFilesDir().toString() + "/"
						+ getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);

		// The tag is bound as a parameter; distinct keeps a file tagged twice from showing twice.
		final String sql = "select distinct filepath  from tag_info where filename is not null and tag = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { tag });
		while (cursor.moveToNext()) {
			String filepath = cursor.getString(cursor
					.getColumnIndex("filepath"));
			File file = new File(filepath);
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("icon", R.drawable.file);
			listItem.put("fileName", file.getName());
			listItem.put("file", file);

			// Tag results show the date only, unlike the local list, which also shows the time.
			listItem.put(
					"fileTime",
					new SimpleDateFormat("yyyy-MM-dd").format(new Date(file
							.lastModified())) + " | ");
			listItem.put("fileSize", Util.getFormatSize(file.length()));
			list.add(listItem);
		}
		cursor.close();
		db.close();

		return list;
	}
	public void DelTagByFile(String filepath) {
		db = SQLiteDatabase
				.openOrCreateDatabase(getFilesDir().toString() + "/"
						+ getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);

		// Removes every tag row for this path, whatever its tag.
		db.delete("tag_info", "filepath = ?", new String[] { filepath });

		db.close();

	}

	public void deleteDir(File delFile) {
		// 当列表选项是文件夹的时候
		File upFile = delFile;
		// Children are removed first because File.delete does not remove a directory that still
		// has entries.
		File[] f = delFile.listFiles();

		if (f.length == 0 && upFile.getParent().equals("/sdcard")) {
			// 当文件夹是空的时候
			delFile.delete(); // 执行删除
		} else if (f.length != 0 || upFile.getParent().equals("/sdcard")) {
			// 当文件夹有文件的时候
			for (File nFile : f) {
				// 遍历当前目录下的所有文件
				if (nFile.isDirectory()) {
					// 当其中有文件夹时，递归进去
					deleteDir(nFile);
				} else {
					// 当其中有文件时,直接删除
					nFile.delete();
				}
			}
			delFile.delete();
			// 全部删除完成之后，执行删除当前的目录

		} else {
			// 空文件夹且不在/sdcard下的时候
			delFile.delete(); // 执行删除

		}
		delFile.delete();
	}

	protected void openFile(File file) {

		Intent intent = new Intent();
		// Needed when the viewer is started outside the current task; the MIME type comes only
		// from the extension.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	private String getMIMEType(File file) {

		String type = "";
		String fName = file.getName();

		// 获取后缀名前的分隔符"."在fName中的位置。
		String end = fName.subSequence(fName.lastIndexOf(".") + 1,
				fName.length()).toString();
		end = end.toLowerCase();
		/* 获取文件的后缀名 */
		if (end.equals("apk")) {
			return "application/vnd.android.package-archive";
		} else if (end.equals("mp3") || end.equals("m4a") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		}else if (end.equals("pdf")) {
				return "application/pdf";
		} else {

			type = "*";
		}
		type += "/*";

		return type;
	}

	// 是否是gif、png或bmp
	private boolean IsNotJpg(File file) {
		boolean ret = false;
		String fName = file.getName();

		// 获取后缀名前的分隔符"."在fName中的位置。
		String end = fName.subSequence(fName.lastIndexOf(".") + 1,
				fName.length()).toString();
		end = end.toLowerCase();
		/* 获取文件的后缀名 */
		if (end.equals("gif") || end.equals("png") || end.equals("bmp")) {
			ret = true;
		}
		return ret;
	}

	private void loginConfig() {
		// The host comes from the scanner address; the credentials come from string resources.
		hostName = Util.getScannerip();
		userName = getString(net.simonvt.menudrawer.samples.R.style.Widget);
		password = getString(net.simonvt.menudrawer.samples.R.style.Widget_MenuDrawer);
		ftp = new FTP(hostName, userName, password);
		FTP.setContext(this);
		

	}
	private boolean loadRemoteView(int filter) {
		System.out.println("进入->loadRemoteView");
		boolean result = false;
		try {

			// Reset before listing; if listing throws, the list view keeps its previous adapter.
			remoteFile = new ArrayList<Map<String, Object>>();

			long start = System.currentTimeMillis();
			remoteFile = ftp.listFiles("/tmp/ftp/SDdisk/dcim/100media", filter, sort);
			// Shared statically so other classes can look up the FTPFile behind a row.
			ftpfilelist = ftp.getFtpfilelist();
			long end = System.currentTimeMillis();
			System.out.println("start - end = " +(end-start));
			RemoteAdapter adapter = new RemoteAdapter(this, remoteFile);
			
			long nstart = System.currentTimeMillis();
			listMain.setAdapter(adapter);
			long nend = System.currentTimeMillis();
			System.out.println("nstart - nend =" + (nend-nstart));
			
			System.out.println("--listener1");
			// Attached after the adapter so clicks resolve against the new rows.
			listMain.setOnItemClickListener(listener);
	
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	private void insertData(SQLiteDatabase db, String name, String tag,
			String path) {
		// A null fills the first column, followed by name, tag and path in that order.
		db.execSQL("insert into tag_info values(null , ? , ?, ?)",
				new String[] { name, tag, path });
	}
	private void inflateList(ListView listview1, Cursor cursor) {
		// SimpleCursorAdapter requires the cursor to include an "_id" column.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.taglist, cursor, new String[] { "tag" },
				new int[] { R.id.tagname });
		listview1.setAdapter(adapter);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// getListByTag and DelTagByFile close their own handle, so this check prevents closing it
		// twice.
		if (db != null && db.isOpen()) {
			db.close();
		}
		wakeLock.release();
		if (menustatereceiver!=null) {
			
			unregisterReceiver(menustatereceiver);
		}

}
}
