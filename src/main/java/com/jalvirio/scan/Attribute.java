/*
 * Shows a file's name, size and date, plus a count for PDFs, and renames the file when the user
 * types a new base name and presses Enter. The extras choose one of three paths: a local File with
 * type "0" is renamed on disk and its tag_info rows follow it; a File with type "1", or an
 * FTPFile, is renamed on the FTP server after a name check against the shared ftpfilelist map from
 * Scan. After a rename, control returns to the caller through goback, or through ggoback when a
 * gflag extra was passed.
 */
package com.jalvirio.scan;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class Attribute extends Activity {

	/**
	 * Replaced in onCreate by the lists held in GalleryShow.
	 */
	public static ArrayList<String> locpiclist = new ArrayList<String>();
	public static ArrayList<String> ftppiclist = new ArrayList<String>();
	private File file = null;
	private FTPFile ffile = null;
	/**
	 * Base name shown when the screen opened; typing the same text and pressing Enter does
	 * nothing.
	 */
	private String flag = null;
	/**
	 * "0" or "1", chosen by the caller; it is also parsed to an int and used as the result code.
	 */
	private String type;
	/**
	 * Passed back to the caller unchanged so it can restore its list position.
	 */
	private int scrollpos;
	/**
	 * Keyed by full file name, extension included; the two FTP rename paths refuse a new name
	 * already present here.
	 */
	public static Map<String, FTPFile> ftpfilelist;

	@Override
	// 当activity 第一次启动时,才调用它
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_1);
		super.onCreate(savedInstanceState);
		setContentView(net.simonvt.menudrawer.samples.R.layout.activity_contentsample);


		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		type = b.getString("type");
		scrollpos=b.getInt("scrollpos");
		System.out.println("Attribute-scrollpos->"+scrollpos);
		final String gflag = b.getString("gflag");
		b.getInt("ps");
		locpiclist = GalleryShow.locpiclist;
		ftppiclist = GalleryShow.ftppiclist;
		ftpfilelist = Scan.ftpfilelist;
		Serializable obj = b.getSerializable("file");

		final TextView tvt_name = (TextView) findViewById(R.id.tvt_name);
		final EditText et_name = (EditText) findViewById(R.id.et_name);
		TextView tvt_pdfcount=(TextView) findViewById(R.id.tvt_pdfcount);
		TextView tv_pdfcount=(TextView) findViewById(R.id.tv_pdfcount);
		et_name.addTextChangedListener(new SearchWather(et_name));
		final TextView tv_size = (TextView) findViewById(R.id.tv_size);
		final TextView tv_date = (TextView) findViewById(R.id.tv_date);

		// Type "0": a file on local storage.
		if (obj instanceof File && type.equals("0")) {
			// 文件
			System.out.println("Attribute->(obj instanceof File) && type.equals(\"0\")");
			file = (File) obj;
			// Base name without the extension, e.g. "scan.pdf" gives "scan".
			flag = file.getName().substring(0, file.getName().lastIndexOf("."));
			if (Util.getMIMEType(file).equals("application/pdf"))
			{
				tvt_pdfcount.setVisibility(View.VISIBLE);
				tv_pdfcount.setVisibility(View.VISIBLE);
				String datecount=Util.GetPDFDateAndCount(file.getPath());
				int len=datecount.length();
				int count=0;
				// Takes the second space-separated token when the string is longer than one
				// character, e.g. "x 7" gives 7; a one-character string is parsed whole.
				if(len>1){
					String datecount1[]=datecount.split(" ");
					count=Integer.parseInt(datecount1[1]);
				}else 
					count=Integer.parseInt(datecount);
				
				tv_pdfcount.setText(count+"");
			}
			

			// Two spaces separate date and time on screen.
			tv_date.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
					.format(new Timestamp(Util.gettime(file))));
			tv_size.setText(Util.getFormatSize(file.length()));

			tvt_name.setText(file.getName());
			et_name.setText(file.getName().substring(0,
					file.getName().lastIndexOf(".")));
			et_name.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							if (et_name.getText().toString().length() > 0) {
								if (!flag.equals(et_name.getText().toString())) {
									// Keeps the old extension: "scan.pdf" in the same folder, with
									// "invoice" typed, gives "<parent>/invoice.pdf"; an existing
									// target is never overwritten.
									File mfile = new File(file.getParent()
											+ "/" + et_name.getText().toString()
											+ "."
											+ file.getName().substring(
													file.getName().lastIndexOf(
															".") + 1,
													file.getName().length()));
									if (!mfile.exists()) {
										File nfile = new File(
												file.getParent()
														+ "/"
														+ et_name.getText()
																.toString()
														+ "."
														+ file.getName()
																.substring(
																		file.getName()
																				.lastIndexOf(
																						".") + 1,
																		file.getName()
																				.length()));

										// A rename that fails leaves the file and its tags as they
										// are, and the screen open.
										if (!file.renameTo(nfile)) {
											Toast.makeText(Attribute.this, "Rename failed！",
													Toast.LENGTH_SHORT).show();
											return false;
										}
										// file still holds the old name and path, because renameTo
										// leaves the File object unchanged, so it matches the old
										// tag rows.
										reTag(file.getName(),file.getPath(),et_name.getText()
												.toString() +
												"."
												+file.getName().substring(
														file.getName()
																.lastIndexOf(".") + 1,
														file.getName().length()),nfile.getPath());
										if(gflag!=null)
											ggoback(Attribute.this,Integer.parseInt(type));
										else
											goback(Attribute.this,Integer.parseInt(type));

									} else {
										Toast.makeText(
												Attribute.this,
												"File name "
														+ et_name.getText()
																.toString()
														+ " already exists!",
												Toast.LENGTH_SHORT).show();
									}

								}
							}

						}

					}
					// false lets the key event continue to the default handling.
					return false;

				}
			});

		} else if (obj instanceof File && type.equals("1")) {
			// 图片
			System.out.println("Attribute->"+"(obj instanceof File) && type.equals(\"1\")");
			// Type "1": an image file whose name is also used on the FTP server.
			file = (File) obj;
			final String filename;
			System.out.println("Afilename->"+file.getPath());
			// A leading dot is dropped, e.g. ".img001.jpg" becomes "img001.jpg", and the rename
			// below sends this name to the server.
			if (file.getName().startsWith("."))
				filename =file.getName().substring(1);
			else
				filename=file.getName();

			tvt_name.setText(filename);
			String filenum=filename.substring(0, filename.lastIndexOf("."));
			et_name.setText(filenum);
			flag =filename.substring(0, filename.lastIndexOf("."));
			tv_size.setText(Util.getFormatSize(file.length()));

			Util.getExifTime(file.getPath());
			System.out.println("@jpg  time->"+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Timestamp(file.lastModified())));
			tv_date.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
					.format(new Timestamp(Util.gettime(file))));

			et_name.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							if (et_name.getText().toString().length() > 0) {
								if (!flag.equals(et_name.getText().toString())) {

									try {
										// Each rename opens its own connection, using the scanner
										// address and the credentials from string resources.
										String scannerip=Util.getScannerip();
										FTP ftp = new FTP(scannerip,
												getString(R.string.ftp_user),
												getString(R.string.ftp_pwd));
										ftp.connect();
										FTPClient ftpClient = ftp.getftpClient();

										// Collision check uses the cached map, not a fresh server
										// listing.
										if (!ftpfilelist.containsKey(et_name
												.getText().toString()
												+ "."
												+ filename.substring(filename
														.lastIndexOf(".") + 1,
														filename.length()))) 
										{
												ftpClient.rename(
														filename,
														et_name.getText()
																.toString()
																+ "."
																+ filename
																		.substring(
																				filename.lastIndexOf(".") + 1,
																				filename.length()));
											// Updates the shown name to the new one before
											// leaving.
											tvt_name.setText(et_name.getText().toString()+ "."
													+ filename.substring(filename.lastIndexOf(".") + 1,
															filename.length()));
											if(gflag!=null)
												ggoback(Attribute.this,Integer.parseInt(type));
											else
												goback(Attribute.this,Integer.parseInt(type));
											
										}

										else {
											Toast.makeText(
													Attribute.this,
													"File name "
															+ et_name
																	.getText()
																	.toString()
															+ " already exists!",
													Toast.LENGTH_SHORT).show();
										}
										ftp.closeConnect();
									} catch (IOException e) {
										e.printStackTrace();
									}

								}
							}

						}
					}
					return false;

				}
			});

		} else {
			// FTP文件
			System.out.println("Attribute->"+"(FTPFile)obj");

			// Any other case: a file listed on the FTP server.
			ffile = (FTPFile) obj;
			System.out.println("Affile->"+ffile.getName());
			tvt_name.setText(ffile.getName());
			et_name.setText(ffile.getName().substring(0,
					ffile.getName().lastIndexOf(".")));
			flag = ffile.getName().substring(0,
					ffile.getName().lastIndexOf("."));
			tv_size.setText(Util.getFormatSize(ffile.getSize()));
			// Local download folder where a copy of this server file may exist.
			File folder = new File(getString(R.string.ftp_tmp));
			String fname = ffile.getName();
			// 本地副本可能是普通文件，也可能是以"."开头的隐藏文件
			File lf = new File(folder.getPath() + "/" + fname);
			File rf = new File(folder.getPath() + "/." + fname);
			// Date comes from a local copy only when exactly one of the plain or dot-prefixed
			// copies exists.
			if (lf.exists() && (!rf.exists())) {
				System.out.println("lf-time");
				if (Util.getMIMEType(lf).equals("application/pdf"))
				{
					tvt_pdfcount.setVisibility(View.VISIBLE);
					tv_pdfcount.setVisibility(View.VISIBLE);
					String datecount=Util.GetPDFDateAndCount(lf.getPath());
					int len=datecount.length();
					int count=0;
					if(len>1){
						String datecount1[]=datecount.split(" ");
						count=Integer.parseInt(datecount1[1]);
					}else 
						count=Integer.parseInt(datecount);
					
					tv_pdfcount.setText(count+"");
				}
		
				tv_date.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
						.format(new Timestamp(Util.gettime(lf))));
			}

			else if ((!lf.exists()) && rf.exists()) {
				System.out.println("rf-time");
				if (Util.getMIMEType(rf).equals("application/pdf"))
				{
					tvt_pdfcount.setVisibility(View.VISIBLE);
					tv_pdfcount.setVisibility(View.VISIBLE);
					String datecount=Util.GetPDFDateAndCount(rf.getPath());
					int len=datecount.length();
					int count=0;
					if(len>1){
						String datecount1[]=datecount.split(" ");
						count=Integer.parseInt(datecount1[1]);
					}else 
						count=Integer.parseInt(datecount);
					
					tv_pdfcount.setText(count+"");
				}
				tv_date.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
						.format(new Timestamp(Util.gettime(rf))));
			} else {
				System.out.println("ftp-time");

				// Calendar to Date to millis; shown to the minute only, unlike the local-copy
				// dates.
				tv_date.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm")
						.format(new Date(ffile.getTimestamp().getTime()
								.getTime())));
			}

			et_name.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {

					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_ENTER) {
							if (et_name.getText().toString().length() > 0) {
								if (!flag.equals(et_name.getText().toString())) {
									try
									{
										String scannerip=Util.getScannerip();
										FTP ftp = new FTP(scannerip,
												getString(R.string.ftp_user),
												getString(R.string.ftp_pwd));
										ftp.connect();
										FTPClient ftpClient = ftp.getftpClient();

										// Same collision rule as the image path, using the
										// server-side name with its extension kept.
										if (!ftpfilelist.containsKey(et_name
												.getText().toString()
												+ "."
												+ ffile.getName().substring(ffile.getName().lastIndexOf(".") + 1, ffile.getName().length()))) 
										{
												ftpClient.rename(
														ffile.getName(),
														et_name.getText()
																.toString()
																+ "."
																+ ffile.getName().substring(ffile.getName().lastIndexOf(".") + 1,ffile.getName().length()));
											if(gflag!=null)
												ggoback(Attribute.this,Integer.parseInt(type));
											else
												goback(Attribute.this,Integer.parseInt(type));
										}

										else {
											Toast.makeText(
													Attribute.this,
													"File name "
															+ et_name
																	.getText()
																	.toString()
															+ " already exists!",
													Toast.LENGTH_SHORT).show();
										}
										ftp.closeConnect();
									} catch (IOException e) {
										e.printStackTrace();
									}

								}
							}

						}
					}
					return false;

				}
			});

		}
	}

	/**
	 * Reuses the launching intent, adds scrollpos, sets type as the result code and closes this
	 * screen.
	 */
	private void goback(Context context,int type) {
		Intent intent = getIntent();
		intent.putExtra("scrollpos",scrollpos);
		setResult(type,intent);

		finish();
	}
	/**
	 * Starts Scan with type as a string extra; with CLEAR_TOP, an existing Scan in the task is
	 * brought forward and the activities above it, this one included, are closed.
	 */
	private void ggoback(Context context,int type) {
		Intent intent = new Intent(context,Scan.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle bundle = new Bundle();
		bundle.putString("type", type+"");
		intent.putExtras(bundle);	
		context.startActivity(intent);
	}

	
	/**
	 * Current text of the name field.
	 */
	CharSequence getSavedText() {

		EditText et = (EditText) findViewById(R.id.et_name);
		return et.getText();

	}

	/**
	 * Replaces the text of the name field.
	 */
	void setSavedText(CharSequence cs) {
		EditText et = (EditText) findViewById(R.id.et_name);
		et.setText(cs);

	}

	
	/**
	 * Sends the same result as goback, so the caller gets scrollpos back even when nothing was
	 * renamed.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = getIntent();
		intent.putExtra("scrollpos",scrollpos);
		setResult(Integer.parseInt(type),intent);

		finish();
		super.onBackPressed();
	}


	
	/**
	 * Opens the app database file named by R.string.db in the files directory and moves tag rows
	 * to the new name. Only rows matching both the old name and the old path change, e.g.
	 * ("scan.pdf", "/d/scan.pdf") becomes ("invoice.pdf", "/d/invoice.pdf"); if no row matches,
	 * nothing is changed.
	 */
	public void reTag(String oldName, String pFilename,String fileName,String path) {
		SQLiteDatabase db;
        db=SQLiteDatabase.openOrCreateDatabase(
                getFilesDir().toString()+"/"+getString(R.string.db), null);
        ContentValues cv=new ContentValues();
    	cv.put("filename",fileName);
    	cv.put("filepath",path);
    	String args[]={oldName,pFilename};
        db.update("tag_info", cv,"filename=? and filepath=?",args);
        db.close();
		
	}
}
