package com.jalvirio.scan;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.net.ftp.FTPFile;

public class Scan extends ListActivity implements AbsListView.OnScrollListener,
		View.OnClickListener {

	static class ViewCheckList {
		TextView fileName;
		TextView fileTime;
		TextView fileSize;
		ImageView icon;
		ImageView img_icon;
		ImageView imgtag;
		CheckBox checkBox;
	}

	static class ViewNormaltag {
		TextView itemtag;
	}

	static class ViewNormalList {

		TextView fileName;
		TextView fileTime;
		TextView fileSize;
		ImageView icon;
		ImageView img_icon;
		ImageView imgtag;
		ImageView imbnMenu;

	}

	
	/**
	 * Soft references let the thumbnails be reclaimed under memory pressure.
	 */
	private ArrayList<SoftReference<Bitmap>> SRefs = new ArrayList<SoftReference<Bitmap>>();
	private Button skyWiFi;
	private FTPFile ffile;
	private File file;
	private FTP ftp;
	private int scrollpos, size;
	private Context context;
	private int flag = 0;
	private int[] fresArray = { R.drawable.icon_savetolibrary,
			R.drawable.icon_delete, R.drawable.icon_info };
	private String[] ftitle = { "Save to Mydocs", "Delete", "Detail" };
	private List<String> flistTag = new ArrayList<String>();
	private boolean mBusy = false;
	/**
	 * -1 means no row menu has been toggled yet.
	 */
	private int v_position = -1;
	private View v_tmp;

	class RemoteAdapter extends BaseAdapter {
		private List<Map<String, Object>> flist = new ArrayList<Map<String, Object>>();
		private LayoutInflater inflater;
		private Bitmap icon1;
		private Bitmap icon2;

		/**
		 * The folder and file bitmaps are decoded once per adapter and shared by all rows.
		 */
		public RemoteAdapter(Context context, List<Map<String, Object>> li) {
			flist = li;
			inflater = LayoutInflater.from(context);
			icon1 = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.folder);
			icon2 = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.file);
		}

		@Override
		public int getCount() {

			return flist.size();
		}

		@Override
		public Object getItem(int position) {

			return flist.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows whose "Tag" is in flistTag are headers, and headers cannot be clicked.
			String tag = (String) ((HashMap) getItem(position)).get("Tag");
			if (flistTag.contains(tag)) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(final int position, final View convertView,
				ViewGroup parent) {
			// The tag list is refreshed on every draw. isEnabled uses whatever list was fetched
			// last.
			flistTag = ftp.getFlistTag();
			HashMap hm = (HashMap) getItem(position);
			final String tag = (String) hm.get("Tag");

			if (!flistTag.contains(tag)) {
				// A new row is inflated on every call and convertView is never reused, so no state
				// carries over from another row.
				final View itemRoot = inflater.inflate(R.layout.line, null);

				final LinearLayout ll_fgrid = (LinearLayout) itemRoot.findViewById(R.id.menu1);
				ll_fgrid.setBackgroundResource(R.drawable.listing_bg_open);	
				ll_fgrid.setVisibility(View.GONE);
				ViewHolder newHolder = new ViewHolder();
				newHolder.icon = (ImageView) itemRoot.findViewById(R.id.icon);
				newHolder.img_icon = (ImageView) itemRoot.findViewById(R.id.img_icon);				
				newHolder.fileName = (TextView) itemRoot
						.findViewById(R.id.file_name);
				newHolder.fileTime = (TextView) itemRoot
						.findViewById(R.id.file_time);
				newHolder.fileSize = (TextView) itemRoot
						.findViewById(R.id.file_size);
				newHolder.imbnMenu = (ImageView) itemRoot.findViewById(R.id.imbn_menu);
				itemRoot.setTag(newHolder);
			
				final ViewHolder viewHolder = (ViewHolder) itemRoot.getTag();
				viewHolder.fileName.setText((String) flist.get(position).get("fileName"));
				viewHolder.icon.setImageDrawable(getResources().getDrawable(
						R.drawable.file));
				viewHolder.icon.setTag(this);
				
				// ffile is an activity field. It holds the file of the row drawn last until a row
				// menu is opened, which resets it to that row's file.
				ffile = (FTPFile) flist.get(position).get("file");
				if (ffile != null) {
					// This is the text after the last dot, in lower case. "Scan.JPG" gives "jpg".
					// A name without a dot yields the whole name, which matches no type.
					final String type = ffile.getName().toLowerCase()
							.substring(ffile.getName().lastIndexOf(".") + 1);

					// The folder is created before any download writes into it.
					final File folder = new File(
							getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
					if (!folder.exists()) {
						folder.mkdirs();
					}
					if (!ffile.isDirectory()) {
						// Thumbnails are only fetched while mBusy is false. Otherwise the row
						// keeps the generic file icon.
						if (!mBusy) {
							showDialog(2);
							
							final String typeTmp = type;
							final File folderTmp = folder;
							final ViewHolder holderTmp = viewHolder;							
							// The worker keeps its own reference because ffile is shared and every
							// later getView call overwrites it.
							final FTPFile ftfile = ffile;
							new Thread(new Runnable() {
								@Override
								public void run() {
									// Only image and PDF files whose local paths stay inside the
									// folder get a thumbnail. The copy whose name starts with "."
									// is a hidden cache, kept apart from a copy the user saved.
									if ((typeTmp.equals("jpg")
											|| typeTmp.equals("png")
											|| typeTmp.equals("bmp")
											|| typeTmp.equals("gif")
											|| typeTmp.equals("jpeg")
											|| typeTmp.equals("pdf"))
											&& isWithin(folderTmp, ftfile.getName())
									) {
										// 隐藏副本以 "." 开头,用于生成缩略图
										File efile = new File(folderTmp.getPath()
												+ "/" + ftfile.getName());
										File rfile = new File(folderTmp.getPath()
												+ "/." + ftfile.getName());
										File real = null;
										try {

											if (!efile.exists()
													&& !rfile.exists()) {
												try {
													ftp.javadownload(rfile, ftfile);
												} catch (Exception e1) {
													e1.printStackTrace();
												}
												real = rfile;
											} else if (efile.exists()
													&& !rfile.exists()) {
												// A saved copy whose length differs from the server
												// size is treated as stale, so the hidden copy is
												// downloaded and used instead. An equal length
												// reuses the saved copy with no download.
												if (efile.length() != ftfile.getSize()) {
													try
													{
														ftp.javadownload(rfile, ftfile);
														real = rfile;
														clearHideFile(ftfile.getName());
													} catch (Exception e1) {
														e1.printStackTrace();
													}
													
												} else {
													real = efile;
												}
											} else if (!efile.exists()&& rfile.exists()) 	// 原文件不存在,隐藏文件存在
											{
												real = rfile;
											} else{ // 都存在
												real = rfile;
											}
										} catch (Exception e1) {
											e1.printStackTrace();
										}

										if (real != null && getMIMEType(real).equals("image/*")) {
											
											Bitmap bmap = null;
											String exiftime = null;
											
											bmap = Util.getImageThumbnails(real.getPath(),
													Util.dip2px(context, 30), Util.dip2px(context, 45));
											 exiftime=Util.getExifTime(real.getPath());

											System.out.println("RemoteAdapter-bmap->"+bmap);
											
											System.out.println(position+"\t@$-"+efile.getName());
											
											// Only a hidden copy is deleted and fetched again when
											// decoding fails, and only once. The user's saved copy
											// is never deleted here.
											if (bmap == null && real.getName().startsWith(".")) {
												System.out.println("#重新下载文件->"+real.getName()+"生成缩略图!");
												real.delete();
												try {
													ftp.javadownload(rfile, ftfile);
													real = rfile;
												} catch (Exception e1) {
													e1.printStackTrace();
												}
												
												bmap = Util.getImageThumbnails(real.getPath(),
														Util.dip2px(context, 30), Util.dip2px(context, 45));
											}
											final ImageView iconTmp=holderTmp.icon;
											final Bitmap bitmapTmp=bmap;
											final String hexiftime=exiftime;
											final TextView timeTmp=holderTmp.fileTime;
											SRefs.add(new SoftReference(bmap));
											
											// Views may only be touched on the UI thread, so the
											// results are posted back to the views.
											holderTmp.icon.post(new Runnable() {
												
												@Override
												public void run() {
													iconTmp.setImageBitmap(bitmapTmp);
													iconTmp.setTag(null);
													SRefs.add(new SoftReference(bitmapTmp));
												}
											});
											
											holderTmp.fileTime.post(new Runnable() {
												
												@Override
												public void run() {
													if(hexiftime!=null){
													 long ltime;
													try {
														// EXIF stores time as "yyyy:MM:dd HH:mm:ss". It is
														// shown as "MM-dd HH:mm" plus "   | ", replacing the
														// time from the server listing.
														ltime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(hexiftime).getTime();
														timeTmp.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(ltime))+"   | ");
													
													} catch (ParseException e) {
														e.printStackTrace();
													}
													}
												}
											});
										} else if (real != null && getMIMEType(real).equals(
												"application/pdf")) {
											
											Bitmap bmap=null;
											// The cached JPEG sits next to the PDF. For ".a.pdf"
											// it is ".thumb.a.jpg", and for "a.pdf" it is
											// ".thumba.jpg". When it exists, the conversion is
											// skipped.
											String pf = real.getParent()+"/.thumb"+real.getName().substring(0, real.getName().lastIndexOf("."))+".jpg";
											
											if (!new File(pf).exists()) {
												String rstr = Util.PDF2JPG(real.getPath());
												if (rstr != null) {
													bmap=Util.getImageThumbnails(rstr,
															Util.dip2px(context, 30),
															Util.dip2px(context, 45));
												} else {
													// The conversion is tried a second time before
													// falling back to the generic file icon.
													String path = Util.PDF2JPG(real.getPath());
													if (path != null) {														
														bmap = Util.getImageThumbnails(path,
																Util.dip2px(context, 30),
																Util.dip2px(context, 45));
														SRefs.add(new SoftReference(bmap));
													} else {
														holderTmp.icon.post(new Runnable() {

															@Override
															public void run() {
																holderTmp.icon.setImageDrawable(getResources().
																		getDrawable(R.drawable.file));
																holderTmp.icon.setTag(null);
															}
														});
														
													}

												}
												System.out.println("RemoteAdapter--bmap->"+bmap);
												System.out.println(position+"\t@$--"+efile.getName());
												
											}else {
												bmap = Util.getImageThumbnails(pf, Util.dip2px(context, 30), Util.dip2px(context, 45));
												SRefs.add(new SoftReference(bmap));	
												System.out.println("pf->>"+pf);
												}														
											
											if(bmap!=null){
												final ImageView iconTmp=holderTmp.icon;
												final Bitmap bitmapTmp=bmap;
												// For PDFs the time is read from the generated JPEG,
												// not from the PDF.
												final String exiftime=Util.getExifTime(pf);
												final String hexiftime=exiftime;
												final TextView timeTmp=holderTmp.fileTime;
												holderTmp.icon.post(new Runnable() {
													
													@Override
													public void run() {
														iconTmp.setImageBitmap(bitmapTmp);
														iconTmp.setTag(null);
														SRefs.add(new SoftReference(bitmapTmp));
													}
												});
												holderTmp.fileTime.post(new Runnable() {
													
													@Override
													public void run() {
														if(hexiftime!=null){
														 long ltime;
														try {
															ltime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(hexiftime).getTime();
															timeTmp.setText(new SimpleDateFormat("MM-dd HH:mm").format(new Date(ltime))+"   | ");
														
														} catch (ParseException e) {
															e.printStackTrace();
														}
														}
													}
												});
											}
										}else{																										
											holderTmp.icon.setImageDrawable(getResources().
													getDrawable(R.drawable.file));
											holderTmp.icon.setTag(this);
										}
										
									}
									// This is sent on every path out of the thread, including
									// skipped types and failed downloads.
									handler.sendEmptyMessage(2);
								}
							}).start();
						}
						
						// Only JPEG and PDF get a badge. Other types keep the layout's default.
						if (type.equals("jpg")||type.equals("jpeg")) {
							viewHolder.img_icon.setImageDrawable(getResources().
									getDrawable(R.drawable.icon_jpg));
						} else if (type.equals("pdf")) {
							viewHolder.img_icon.setImageDrawable(getResources().
									getDrawable(R.drawable.icon_pdf));
						} 
						viewHolder.fileSize.setText(Util.getFormatSize(ffile
								.getSize()));
						// This is the listing time. For images it may later be replaced by the
						// EXIF time.
						Date date = new Date(ffile.getTimestamp().getTime()
								.getTime());
						viewHolder.fileTime.setText(new SimpleDateFormat(
								"MM-dd  HH:mm").format(date)+"   | ");

					} else {
						// Directories show the folder bitmap with blank size and time.
						viewHolder.icon.setImageBitmap(icon1);
						viewHolder.fileSize.setText("");
						viewHolder.fileTime.setText("");
					}
				
				}
				final GridView fgrid = (GridView) itemRoot.findViewById(R.id.menuGridChange);
				// There is one column per menu entry. ftitle and fresArray must keep the same
				// length and order, and that order is what the switch cases 0, 1 and 2 act on.
				fgrid.setNumColumns(ftitle.length);// 设置每行列数
				fgrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);							
			
				ArrayList<HashMap<String, Object>> fdata = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < ftitle.length; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("itemImage", fresArray[i]);// 添加图像资源的ID
					map.put("itemText", ftitle[i]);// 按序号做ItemText
					fdata.add(map);
					
				}
				
				SimpleAdapter fsimperAdapter = new SimpleAdapter(Scan.this,
						fdata,// 数据来源
						R.layout.item_menu,

						// 动态数组与ImageItem对应的子项
						new String[] { "itemImage", "itemText" },

						new int[] { R.id.item_image, R.id.item_text });
				fgrid.setAdapter(fsimperAdapter);

				/* 添加选择项 */
				fgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// This position is the menu entry, not the list row.
						switch (position) {

						case 0:
							File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
							try {
								String name = ffile.getName();
								File lf = new File(f.getPath() + "/" + name);
								File rf = new File(f.getPath() + "/." + name);
								// A name that would resolve outside the folder is silently
								// ignored.
								if (!isWithin(f, name)) {
									break;
								}
								// Saved copy only: it is downloaded only when autoRenameIfExist
								// returns true. Hidden copy only: it is made visible by renaming,
								// with no download. Neither or both: it is downloaded in the
								// background.
								if (lf.exists() && !rf.exists()) {
								if (ftp.autoRenameIfExist(lf, ffile.getSize())) {
								
									try {
										ftp.javadownload(lf, ffile);
										
									} catch (Exception e1) {
										e1.printStackTrace();
									}
									
									} else {
										Toast.makeText(context, "File already exists！",
												Toast.LENGTH_SHORT).show();
									}									
								} else if (!lf.exists() && rf.exists()) {
									rf.renameTo(lf);
									Toast.makeText(context, "Your file has been saved to library！",
											Toast.LENGTH_SHORT).show();
								} else {
									if (!f.exists()) {
										f.mkdirs();
									}
									showDialog(4);
									final File tmp = lf;
									new Thread(new Runnable() {
										@Override
										public void run() {
											try {
												if (!ftp.autoRenameIfExist(tmp,
														ffile.getSize())) {
													dismissDialog(4);
													Toast.makeText(
															context,
															"File already exists！",
															Toast.LENGTH_LONG).show();
													return;
												}
												long j = System
														.currentTimeMillis();
												boolean flag = ftp
														.javadownload(tmp,
																ffile);
												long k = System
														.currentTimeMillis();
												System.out
														.println("测试javadownload->"
																+ (k - j));
												// Message 4 reports success and message 0 reports
												// failure.
												if (flag) {
													handler.sendEmptyMessage(4);
												} else {
													handler.sendEmptyMessage(0);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}).start();
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}

							break;
						case 1:
							// The button labelled OK is the negative button, and it is the one
							// that deletes.
							AlertDialog ad = new AlertDialog.Builder(Scan.this)
									.setTitle("Delete")
									.setMessage(
											"Are you sure you want to delete "
													+ ffile.getName() + "?")
									.setCancelable(true)
									.setPositiveButton(
											"Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
												}
											})
									.setNegativeButton(
											"OK",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													try {
														boolean flag;
														// When Util.getVersion() returns 9 or less, deletion
														// goes by full FTP path. Otherwise it goes by name
														// over HTTP.
														if (Util.getVersion() <= 9) {
															String path = ftp
																	.getWorkingDirectory()
																	+ "/"
																	+ ffile.getName();
															flag = ftp.delFtpFile(path);
														} else {
															flag = ftp.delHttpFile(ffile
																	.getName());
														}
														
														// The hidden copy is cleared whether or not the
														// server delete succeeded.
														clearHideFile(ffile.getName());
														
														if (flag) {
															Toast.makeText(
																	context,
																	"Deleted successfully！",
																	Toast.LENGTH_SHORT)
																	.show();
														} else {
															Toast.makeText(
																	context,
																	"Delete failed！",
																	Toast.LENGTH_SHORT)
																	.show();
														}
														// The same action as tapping skyWiFi runs after
														// every delete attempt.
														skyWiFi.performClick();
													} catch (Exception e) {
														e.printStackTrace();
													}

												}
											}).create();
							ad.show();
							break;

						case 2:
							Intent intent = new Intent(Scan.this,
									Attribute.class);
							Bundle bundle = new Bundle();
							// The file is passed with type "1" and the scroll position. Its result
							// comes back under request code 1.
							bundle.putSerializable("file", ffile);
							bundle.putString("type", "1");
							bundle.putInt("scrollpos", scrollpos);
							intent.putExtras(bundle);
							startActivityForResult(intent, 1);
							break;
						}
					}
				});
				viewHolder.imbnMenu.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							    ffile=(FTPFile) flist.get(position).get("file");					
								// Only one row menu stays open. Toggling another row collapses the
								// one recorded in v_tmp.
								if(v_position!=-1 && v_position!=position) {
									ImageView iv_tmp = (ImageView)v_tmp.findViewById(R.id.imbn_menu);
									LinearLayout ll_tmp= (LinearLayout)v_tmp.findViewById(R.id.menu1);
									ll_tmp.setVisibility(View.GONE);
									iv_tmp.setImageResource(R.drawable.list_arrow_open_a);
								}
															
								// isShown is also false when an ancestor is hidden.
								if(!ll_fgrid.isShown()){
									ll_fgrid.setVisibility(View.VISIBLE);
									((ImageView)v).setImageResource(R.drawable.list_arrow_open_b);
								}else{
									ll_fgrid.setVisibility(View.GONE);
									((ImageView)v).setImageResource(R.drawable.list_arrow_open_a);
								}
								v_position = position;
								v_tmp = itemRoot;						
						}
					});
				
				return itemRoot;
			}		else {
					// A header row is tagged with its string, not a ViewHolder.
					final View itemRoot = inflater.inflate(R.layout.linetag, null);
					final TextView itemtag;
					itemtag = (TextView) itemRoot.findViewById(R.id.itemtag);
					itemtag.setText(tag);
					itemtag.setTextColor(0xff000000);
					itemRoot.setTag(tag);
					return itemRoot;
				}	
		}
		
		/**
		 * Both the plain and the dot-prefixed copy must resolve inside base, since every caller
		 * writes or renames both. The trailing separator stops a sibling such as "/a/bc" from
		 * matching base "/a/b". An IOException counts as outside.
		 */
		private boolean isWithin(File base, String name) {
			try {
				String basePath = base.getCanonicalPath() + File.separator;
				String p1 = new File(base.getPath() + "/" + name).getCanonicalPath();
				String p2 = new File(base.getPath() + "/." + name).getCanonicalPath();
				return p1.startsWith(basePath) && p2.startsWith(basePath);
			} catch (IOException e) {
				return false;
			}
		}

		/**
		 * This holds one file row's views, stored as the root's tag.
		 */
		private class ViewHolder {
			private ImageView icon;
			private TextView fileName;
			private TextView fileTime;
			private TextView fileSize;
			private ImageView img_icon;
			private ImageView imbnMenu;
		}
	}

}
