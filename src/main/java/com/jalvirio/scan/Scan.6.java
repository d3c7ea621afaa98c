package com.jalvirio.scan;

import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;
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
	
	private Context context;
	private FTP ftp;
	private ArrayList<SoftReference<Bitmap>> SRefs = new ArrayList<SoftReference<Bitmap>>();// 设置软引用
	private FTPFile ffile;// 文件
	private File file;
	private int size;
	private List<String> flistTag = new ArrayList<String>();
	private boolean mBusy = false;// 设置滚动状态
	MultipleRemoteAdapter multipleremote;
	private TextView tv_select;
	private View view;

	/**
	 * Rejects any name that would resolve outside dir, checking both the plain name and the
	 * dot-prefixed name, since both are used as local paths for the same remote file. The trailing
	 * separator on base stops a sibling such as "/data/cache2" from passing as inside
	 * "/data/cache". An IOException counts as outside, so no thumbnail is loaded.
	 */
	private static boolean isWithin(File dir, String name) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return new File(dir, name).getCanonicalPath().startsWith(base)
					&& new File(dir, "." + name).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	class MultipleRemoteAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Map<String, Object>> flist = new ArrayList<Map<String, Object>>();
		private Bitmap icon1;
		private Bitmap icon2;
		private boolean[] itemStatus;

		public MultipleRemoteAdapter(Context context,
				List<Map<String, Object>> li) {
			// init
			flist = li;
			// itemStatus is sized once here and indexed by position, so it must stay the same
			// length as flist. The same applies to any array passed to setItemStatus.
			this.itemStatus = new boolean[this.flist.size()];
			this.inflater = LayoutInflater.from(context);
			this.icon1 = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.folder);
			this.icon2 = BitmapFactory
					.decodeResource(context.getResources(),
							R.drawable.file);

		}

		public boolean[] getItemStatus() {
			return itemStatus;
		}

		public void setItemStatus(boolean[] itemStatus) {
			this.itemStatus = itemStatus;
		}

		@Override
		public int getCount() {
			return this.flist.size();
		}

		@Override
		public Object getItem(int position) {
			return this.flist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}



		/**
		 * 当ListView选中某一项时,对itemStatus做适应改动
		 */
		public void toggle(int position) {
			if (this.itemStatus[position])
				this.itemStatus[position] = false;
			else {
				this.itemStatus[position] = true;
			}
			// 提醒改变
			MultipleRemoteAdapter.this.notifyDataSetChanged();
		}

		/**
		 * 返回选中的item索引
		 */
		public int[] getSelectedItemIndexes() {
			// Counts first, then fills, giving an exact-size array of positions in ascending
			// order. A null or empty status array yields an empty array.
			int[] selectedIndexes;
			if (this.itemStatus == null || this.itemStatus.length == 0) {
				selectedIndexes = new int[0];
				return selectedIndexes;
			}
			int size = this.itemStatus.length;
			int counter = 0;
			for (int i = 0; i < size; i++) {
				if (this.itemStatus[i]) {
					counter++;
				}
			}
			selectedIndexes = new int[counter];
			int index = 0;
			for (int i = 0; i < size; i++) {
				if (this.itemStatus[i]) {
					selectedIndexes[index++] = i;
				}
			}
			return selectedIndexes;
		}

		@Override
		public boolean isEnabled(int position) {
			HashMap hm = (HashMap) getItem(position);
			String tag = (String) hm.get("Tag");
			if (flistTag.contains(tag)) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Refreshed on every row so isEnabled sees the tag list from the most recent getView.
			flistTag = ftp.getFlistTag();
			HashMap hm = (HashMap) getItem(position);
			String tag = (String) hm.get("Tag");
			// A fresh view is inflated for every row and convertView is never reused, because tag
			// rows and file rows use different layouts.
			if (flistTag.contains(tag)) {
				convertView = inflater.inflate(R.layout.linetag, null);
				TextView itemtag = (TextView) convertView.findViewById(R.id.itemtag);
					itemtag.setText(tag);
					itemtag.setTextColor(Color.BLACK);
				convertView.setTag(tag);
			} else {
				convertView = inflater.inflate(R.layout.line_check, null);
				ViewCheckHolder holder = new ViewCheckHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.img_icon = (ImageView) convertView.findViewById(R.id.img_icon);
				holder.fileName = (TextView) convertView
						.findViewById(R.id.file_name);
				holder.fileTime = (TextView) convertView
						.findViewById(R.id.file_time);
				holder.fileSize = (TextView) convertView
						.findViewById(R.id.file_size);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);
				convertView.setTag(holder);
				ViewCheckHolder holder1 = (ViewCheckHolder) convertView.getTag();
				holder1.fileName.setText((String) flist.get(position).get(
						"fileName"));
				holder1.icon.setImageDrawable(getResources().getDrawable(
						R.drawable.file));
				holder1.icon.setTag(this);
				ffile = (FTPFile) flist.get(position).get("file");
				if (ffile != null) {
					// 获取文件时间
					long time = ffile.getTimestamp().getTime().getTime();
					Date date = new Date(time);
					// 格式化为"月-天 小时：分"
					String s = new SimpleDateFormat("MM-dd  HH:mm").format(date);
					holder1.fileTime.setText(s+"   | ");
				}
				String exiftime = null;
				// rfile缩略图的本地路径(.filename)，efile本地路径(filename)
				//是否显示缩略图？true-显示，false-不显示----由mBusy决定
				if (ffile != null) {
					// Extension is the text after the last dot, lowercased, e.g. "Photo.JPG" gives
					// "jpg". A name with no dot yields the whole name, which matches no preview
					// type.
					String type = ffile.getName().toLowerCase().substring(ffile.getName().lastIndexOf(".") + 1);
					File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
					if (!f.exists()) {
						f.mkdirs();
					}
					if (!ffile.isDirectory()) {
						// No download or thumbnail decoding happens while mBusy is set, so these
						// rows keep the generic file icon.
						if (!mBusy
								&& (type.equals("jpg") || type.equals("png")
										|| type.equals("bmp")
										|| type.equals("gif")
										|| type.equals("jpeg") || type
											.equals("pdf"))
								&& isWithin(f, ffile.getName())) {
							File efile = new File(f.getPath() + "/"
									+ ffile.getName());
							File rfile = new File(f.getPath() + "/."
									+ ffile.getName());
							File real = null;
							try {
								// Picks the local copy to preview. Both files present: the plain
								// copy. Only the plain copy: use it if its length matches the
								// remote size, otherwise download into the dot-prefixed file.
								// Neither: download into the dot-prefixed file. Only the
								// dot-prefixed file: use it as is.
								if (efile.exists() && rfile.exists()) {
									real = efile;
								} else if (efile.exists() && !rfile.exists()) {
									if (efile.length() != ffile.getSize()) {
										try {
											ftp.javadownload(rfile, ffile);
											real = rfile;
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										real = efile;
									}
								} else if (!efile.exists() && !rfile.exists()) {
									try {
										ftp.javadownload(rfile, ffile);
									} catch (Exception e) {
										e.printStackTrace();
									}
									real = rfile;
								} else {
									real = rfile;
								}
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							
							
							if (type.equals("jpg") || type.equals("png")
									|| type.equals("bmp") || type.equals("gif")
									|| type.equals("jpeg")) {
								Bitmap b = Util.getImageThumbnails(real.getPath(),
										Util.dip2px(context, 30),
										Util.dip2px(context, 45));
								exiftime = Util.getExifTime(real.getPath());
								holder1.icon.setImageBitmap(b);
								holder1.icon.setTag(null);
								
							} 
							else if (type.equals("pdf")) {
								// The PDF preview is looked up beside the chosen copy under a
								// ".thumb" prefix with ".jpg" replacing the extension, e.g.
								// "/d/.a.pdf" gives "/d/.thumb.a.jpg" and "/d/a.pdf" gives
								// "/d/.thumba.jpg".
								String pf = real.getParent() + "/.thumb" + real.getName().substring(0, real.getName().lastIndexOf(".")) + ".jpg";
								File pfile = new File(pf);
								if(!pfile.exists()) {
									String path = Util.PDF2JPG(real.getPath());
									if(path != null) {
										Bitmap b = Util.getImageThumbnails(path,
												Util.dip2px(context, 30),
												Util.dip2px(context, 45));
										exiftime = Util.getExifTime(path);
										holder1.icon.setImageBitmap(b);
										SRefs.add(new SoftReference<Bitmap>(b));// 保存缩略图的软引用
									}
									else
										holder1.icon.setImageDrawable(getResources().getDrawable(R.drawable.file));
								}
								else {
									Bitmap b = Util.getImageThumbnails(pf,
											Util.dip2px(context, 30),
											Util.dip2px(context, 45));
									exiftime = Util.getExifTime(pf);
									holder1.icon.setImageBitmap(b);
									SRefs.add(new SoftReference<Bitmap>(b));// 保存缩略图的软引用
									System.out.println("pf-->>" + pf);
								}
								holder1.icon.setTag(this);
							} else {
								holder1.icon.setImageDrawable(getResources()
										.getDrawable(R.drawable.file));
								holder1.icon.setTag(this);
							}
						}
						if (type.equals("jpg") || type.equals("jpeg")) {
							holder1.img_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_jpg));
						}
						else if(type.equals("pdf")) {
							holder1.img_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_pdf));
						}
						holder1.fileSize.setText(Util.getFormatSize(ffile.getSize()));// 转换文件大小
						// An EXIF time, in the form "yyyy:MM:dd HH:mm:ss", replaces the server
						// timestamp shown above. An unparsable value leaves the server time in
						// place.
						if (exiftime != null) {
							try {
								long ltime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exiftime).getTime(); // 字符串类型转时间
								String s1 = new SimpleDateFormat("MM-dd HH:mm")
								.format(new Date(ltime));
								holder1.fileTime.setText(s1+"   | ");
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					} else {
						holder1.icon.setImageBitmap(this.icon1);
						holder1.fileSize.setText("");
						holder1.fileTime.setText("");
					}
					// The listener is attached before the stored state is applied, so restoring a
					// checked row also runs it, rewriting the same value and refreshing the
					// selection count.
					holder1.checkBox
							.setOnCheckedChangeListener(new CheckBoxChangedListener(
									position));
					if (this.itemStatus[position]) {
						holder1.checkBox.setChecked(true);
					} else {
						holder1.checkBox.setChecked(false);
					}
				}
			}
			return convertView;

		}

		/**
		 * checkBox改变事件
		 */
		private class CheckBoxChangedListener implements
				CompoundButton.OnCheckedChangeListener {
			int position;

			CheckBoxChangedListener(int position) {
				this.position = position;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// 当按钮被点击时触发此动作
				if (isChecked && isEnabled(position))// 如果是被选择状态.
					itemStatus[position] = true;
				else
					itemStatus[position] = false;
				tv_select.setText("Selected file : "
						+ multipleremote.getSelectedItemIndexes().length);

			}

		}

		/**
		 * checkBox静态内容类
		 */
		private class ViewCheckHolder {
			private ImageView icon;
			private ImageView img_icon;
			private TextView fileName;
			private TextView fileTime;
			private TextView fileSize;
			private CheckBox checkBox;
		}

	}
	
	
	/**
	 * 搜索栏
	 */
	SQLiteDatabase db;

	class NormalCursorAdapter extends CursorAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public NormalCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			String tag_str = null;
			Cursor c = null;
			// Prefix match: typing "ab" queries "ab%". The value is bound as a parameter, but a %
			// or _ typed by the user still acts as a LIKE wildcard. A null constraint returns a
			// null cursor.
			if (constraint != null) {
				tag_str = "tag like ?";

				c = db.query(
						"tag_info",
						new String[] { "_id",
								"tag",
								"filename",
								"filepath" }, tag_str,
						new String[] { constraint.toString() + "%" },
						null, null, null);
			}
			return c;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tagName = (TextView) view.findViewById(R.id.tagname);
			tagName.setText(cursor.getString(0));
			view.setTag(cursor.getString(0));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.taglist, parent, false);
		}

	}

	
}
