package com.jalvirio.scan;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scan extends ListActivity implements AbsListView.OnScrollListener,
		View.OnClickListener {
	private File file;
	List<Map<String, Object>> list;
	Activity mActivity;
	private LinearLayout ll_conn;
	CheckModeAdapter checkmode;
	private TextView tv_select;
	private int scrollpos;
	private Button MobileMe;
	private ArrayList<SoftReference<Bitmap>> SRefs = new ArrayList<SoftReference<Bitmap>>();
	private ImageButton SortBn;

	private int size;

	private Context context;
	private View view;

	private int flag = 0;
	private int sflag = 0;

	private PopupWindow pwtool = null;
	private PopupWindow fpwtool = null;
	private PopupWindow pwtools = null;

	private List<String> listTag = new ArrayList<String>();
	private boolean mBusy = false;

	static class ViewCheckList {
		ImageView icon;
		TextView fileName;
		TextView fileTime;
		TextView fileSize;
		CheckBox checkBox;
		ImageView img_icon;
		ImageView imgtag;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;

		// Every item except item_file finishes this screen and starts its target with CLEAR_TOP.
		// item_file opens another Scan on top without finishing this one.
		if (v.equals(findViewById(R.id.item_dashboard))) {
			intent = new Intent(Scan.this, Dashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		} else if (v.equals(findViewById(R.id.item_scandirect))) {
			intent = new Intent(Scan.this, Scandirect.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		} else if (v.equals(findViewById(R.id.item_file))) {
			intent = new Intent(Scan.this, Scan.class);
			startActivity(intent);
		} else if (v.equals(findViewById(R.id.item_tag))) {
			intent = new Intent(Scan.this, Tag.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		} else if (v.equals(findViewById(R.id.item_setting))) {
			intent = new Intent(Scan.this, Setting.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		} else if (v.equals(findViewById(R.id.item_info))) {
			intent = new Intent(Scan.this, Info.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		}
	}

	public void clearHideFile(String name) {
		// The name must end in a three-character extension: "scan.pdf" loses four characters and
		// gives the hidden directory "<base>/.scan".
		File fdir = new File(context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/."
				+ name.substring(0, name.length() - 4));
		// Thumbnails exist under two spellings, and both are removed: "scan.pdf" maps to
		// ".thumbscan.jpg" here and to ".thumb.scan.jpg" below. The name must contain a dot, or
		// substring gets an end index of -1 and throws.
		String thumb = context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/.thumb"
				+ name.substring(0, name.lastIndexOf(".")) + ".jpg";
		String ftpthumb = context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/.thumb."
				+ name.substring(0, name.lastIndexOf(".")) + ".jpg";
		File fthumb = new File(thumb);
		File ftpfthumb = new File(ftpthumb);

		// Each artifact is deleted only if present, so a file with no cache or thumbnails is a
		// no-op.
		if (fdir.exists())
			deleteDirectory(fdir.getPath());

		if (fthumb.exists())
			deleteFile(fthumb.getPath());

		if (ftpfthumb.exists())
			deleteFile(ftpfthumb.getPath());
	}

	@Override
	public boolean deleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);

		// 路径为文件且不为空则进行删除
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	/**
	 * 删除目录（文件夹）以及目录下的文件
	 * 
	 * @param sPath
	 *            被删除目录的文件路径
	 * @return 目录删除成功返回true，否则返回false
	 */
	public boolean deleteDirectory(String sPath) {
		boolean flag = false;
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		// Starts as true, so an empty directory goes straight to deleting itself.
		flag = true;
		// 删除文件夹下的所有文件(包括子目录)
		File[] files = dirFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} // 删除子目录
			else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}

		// Stops at the first child that fails. The directory itself is then kept, because delete()
		// cannot remove a non-empty directory.
		if (!flag) {
			return false;
		}

		// 删除当前目录
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rows are maps. A row whose "Tag" is in listTag is a header row: it is drawn from linetag,
	 * disabled, and never selectable.
	 */
	class CheckModeAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
		/**
		 * One selection flag per row, sized from list when the adapter is built.
		 */
		boolean[] itemStatus = new boolean[list.size()];

		public boolean[] getItemStatus() {
			return itemStatus;
		}

		public void setItemStatus(boolean[] itemStatus) {
			this.itemStatus = itemStatus;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		public void toggle(int position) {
			if (itemStatus[position])
				itemStatus[position] = false;
			else
				itemStatus[position] = true;
			notifyDataSetChanged();

		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Counts first, then fills, so the array is exactly the number of checked rows, in
		 * ascending order. A null or empty status array gives an empty result.
		 */
		public int[] getSelectedItemIndexes() {
			if (itemStatus == null || itemStatus.length == 0) {
				return new int[0];
			}

			int size = itemStatus.length;
			int n = 0;
			for (int i = 0; i < size; i++) {
				if (itemStatus[i])
					n = n + 1;
			}
			int nIndex = 0;
			int[] indexes = new int[n];
			for (int i = 0; i < size; i++) {
				if (itemStatus[i]) {
					indexes[nIndex] = i;
					nIndex = nIndex + 1;
				}
			}
			return indexes;
		}

		@Override
		public boolean isEnabled(int position) {
			String tag = (String) ((HashMap) getItem(position)).get("Tag");
			if (listTag.contains(tag))
				return false;
			return super.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			String tag = (String) ((HashMap) getItem(position)).get("Tag");
			// 1. Create inflater
			if (inflater == null) {
				inflater = (LayoutInflater) mActivity
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			}
			// convertView is ignored, so every call inflates a new row.
			if (listTag.contains(tag)) {
				view = inflater.inflate(R.layout.linetag, null);

				TextView itemtag = (TextView) view
						.findViewById(R.id.itemtag);
				itemtag.setText(tag);
				itemtag.setTextColor(Color.BLACK);
				view.setTag(tag);
				itemtag.setText((String) view.getTag());

			} else {
				view = inflater.inflate(R.layout.line_check, null);
				ViewCheckList viewHolder = new ViewCheckList();
				viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
				viewHolder.img_icon = (ImageView) view
						.findViewById(R.id.img_icon);
				viewHolder.fileName = (TextView) view
						.findViewById(R.id.file_name);
				viewHolder.fileTime = (TextView) view
						.findViewById(R.id.file_time);
				viewHolder.fileSize = (TextView) view
						.findViewById(R.id.file_size);
				viewHolder.checkBox = (CheckBox) view
						.findViewById(R.id.checkBox);
				viewHolder.imgtag = (ImageView) view
						.findViewById(R.id.img_tag);
				// 给view设置标签
				view.setTag(viewHolder);
				ViewCheckList viewHolder1 = (ViewCheckList) view.getTag();

				// While mBusy is true, no thumbnails are decoded and every row gets the generic
				// file icon.
				if (!mBusy) {
					File filef = (File) list.get(position).get("file");
					// For "/dir/scan.pdf" this is "/dir/.thumbscan.jpg", the same spelling
					// clearHideFile removes.
					String pf = filef.getParent() + "/.thumb"
							+ filef.getName().substring(0, filef.getName().lastIndexOf("."))
							+ ".jpg";

					System.out.println( position + "\t@%-" + filef.getName());
					String type = getMIMEType(filef);
					if (type.equals("image/*")) {
						// Thumbnails are bounded to 30 by 45 dp, converted to pixels for this
						// screen.
						Bitmap bmap = Util.getImageThumbnails(filef.getPath(),Util.dip2px(context, 30.0F), Util.dip2px(context, 45.0F));
						viewHolder1.icon.setImageBitmap(bmap);
						viewHolder1.icon.setTag(null);
						SRefs.add(new SoftReference<Bitmap>(bmap));
					} else if (type.equals("application/pdf")) {
						// A cached PDF thumbnail is reused. Otherwise the PDF is rendered with
						// PDF2JPG, and a null path falls back to the generic icon.
						if (!new File(pf).exists()) {
							String path = Util.PDF2JPG(filef.getPath());
							if (path != null) {
								Bitmap bmap = Util.getImageThumbnails(path, Util.dip2px(context, 30.0F),Util.dip2px(context, 45.0F));
								viewHolder1.icon.setImageBitmap(bmap);
								SRefs.add(new SoftReference<Bitmap>(bmap));
							} else {
								viewHolder1.icon
										.setImageDrawable(getResources()
												.getDrawable(R.drawable.file));
							}
						} else {
							Bitmap bmap = Util.getImageThumbnails(pf,Util.dip2px(context, 30.0F), Util.dip2px(context, 45.0F));
							System.out.println("pf-->" + pf);
							viewHolder1.icon.setImageBitmap(bmap);
							SRefs.add(new SoftReference<Bitmap>(bmap));
						}
						viewHolder1.icon.setTag(this);
					} else {
						viewHolder1.icon.setImageDrawable(getResources()
								.getDrawable(R.drawable.file));
						viewHolder1.icon.setTag(this);
					}

				} else {
					viewHolder1.icon.setImageDrawable(getResources()
							.getDrawable(R.drawable.file));
					viewHolder1.icon.setTag(this);
				}

				// The stored value is parsed from its string form as a drawable resource id.
				if (list.get(position).get("img_icon") != null) {
					viewHolder1.img_icon.setImageDrawable(getResources()
							.getDrawable(
									Integer.parseInt(list.get(position).get(
											"img_icon")
											+ "")));
				}
				viewHolder1
						.fileName
						.setText((String) list.get(position).get("fileName"));
				viewHolder1
						.fileTime
						.setText(list.get(position).get("fileTime") != null ? (String) list
								.get(position).get("fileTime") : "");

				boolean istagged = Util.isTagged(Scan.this,
						(String) list.get(position).get("fileName"));
				// Tagged files show the tag image, and their size text ends with a " | "
				// separator.
				if (istagged) {
					viewHolder1.imgtag.setVisibility(View.VISIBLE);
					viewHolder1
							.fileSize
							.setText(list.get(position).get("fileSize") != null ? (String) list
									.get(position).get("fileSize")
									+ " | "
									: "");
				} else {
					viewHolder1
							.fileSize
							.setText(list.get(position).get("fileSize") != null ? (String) list
									.get(position).get("fileSize")
									: "");
				}
				// The listener is attached before setChecked, so restoring the state runs
				// onCheckedChanged. That rewrites itemStatus through isEnabled and refreshes the
				// selected count.
				viewHolder1.checkBox
						.setOnCheckedChangeListener(new CheckBoxChangedListener(
								position));

				if (itemStatus[position]) {
					viewHolder1.checkBox.setChecked(true);
				} else {
					viewHolder1.checkBox.setChecked(false);
				}
			}
			return view;

		}

		/**
		 * listener
		 * 
		 */
		class CheckBoxChangedListener implements CompoundButton.OnCheckedChangeListener {
			int position;

			CheckBoxChangedListener(int position) {
				this.position = position;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A disabled (header) position is always stored as unchecked, whatever the
				// checkbox shows.
				if (isChecked && isEnabled(position))
					itemStatus[position] = true;
				else
					itemStatus[position] = false;
				tv_select.setText("Selected file : "
						+ checkmode.getSelectedItemIndexes().length);
			}
		}
	}

	private class ChapTask extends AsyncTask<Void, Integer, Long> {
		@Override
		protected Long doInBackground(Void... params) {

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Long result) {

		}
	}

	/**
	 * params[0] is the file name. params[1] chooses the source and is also parsed as the request
	 * code, so it must be numeric.
	 */
	public class GetPDFDataTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			System.out.println("pre-->>");
			try {
				// A failure to show the dialog is logged, and the task still runs.
				showDialog(0);// 显示对话框
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			System.out.println("params1:params2->" + params[0] + " : "
					+ params[1]);
			Intent intent1 = new Intent(Scan.this, GalleryShow.class);
			Bundle bundle = new Bundle();
			ArrayList<String> flist = new ArrayList<String>();
			List<String> tlist = new ArrayList<String>();
			File fs = new File(context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/."
					+ params[0].substring(0, params[0].length() - 4));
			// If the PDF was already split into pages in its hidden directory, those page files
			// are listed. Otherwise it is rendered again.
			if (fs.exists()) {
				// 读取目录
				System.out.println("读取目录:" + fs.getName());
				File[] files = fs.listFiles();
				for (int j = 0; j < files.length; j++) {
					flist.add(files[j].getName());
				}
			} else {
				String tpath = null;
				// For "0" the visible file is read. Any other value prefers the hidden "." copy
				// and falls back to the visible file.
				if (params[1].equals("0"))
					tpath = context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/"
							+ params[0];
				else {
					tpath = context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/." + params[0];
					File f = new File(tpath);
					if (!f.exists()) {
						tpath = context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/"
								+ params[0];
					}
				}

				tlist = Util.JMJPDF2JPG(tpath, handler);

				for (int j = 0; j < tlist.size(); j++) {
					String path = tlist.get(j);
					// Only the part after the last "/" is kept, since GalleryShow receives names,
					// not paths.
					String name = path.substring(path.lastIndexOf("/") + 1,
							path.length());
					flist.add(name);
				}
			}
			bundle.putStringArrayList("locpdflist", flist);
			bundle.putString("pdftype", params[1]);
			System.out.println("Spath->" + fs.getName());
			// This is the hidden directory name, for example ".scan" for "scan.pdf".
			bundle.putString("path", fs.getName());
			bundle.putInt("scrollpos", scrollpos);
			intent1.putExtras(bundle);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent1, Integer.parseInt(params[1]));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			removeDialog(0);// 移除对话框
		}
	}

	private class MenuStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.jalvirio.visiblestate")) {
				Boolean isLeftLayoutVisible = intent.getExtras().getBoolean(
						"isLeftLayoutVisible");// 获取落地覆盖层是隐藏还是显示状态
				System.out.println("isLeftLayoutVisible->"
						+ isLeftLayoutVisible);
				// The connection layout is hidden whether the menu opens or closes.
				ll_conn.setVisibility(View.GONE);
				// When the side menu opens, every toolbar popup is dismissed. When it closes, they
				// are shown again below.
				if (isLeftLayoutVisible) {
					if (pwtool != null && pwtool.isShowing()) {
						pwtool.dismiss();
					}
					if (fpwtool != null && fpwtool.isShowing()) {
						fpwtool.dismiss();
					}
					if (pwtools != null && pwtools.isShowing()) {
						pwtools.dismiss();
					}
					// 隐藏落地工具栏。
				} else {
					// 显示落地工具栏。
					if (SortBn != null && pwtools != null && MobileMe != null) {
						// The sort popup is reopened under MobileMe only while SortBn itself is
						// not on screen.
						if (!SortBn.isShown())
							pwtools.showAsDropDown(MobileMe);
					}

					LayoutInflater inflater = LayoutInflater.from(context);
					// sflag 1 means a bottom toolbar was showing. flag picks which one: 0 gives
					// pwtool and 1 gives fpwtool.
					if (flag == 0 && sflag == 1) {
						if (pwtool != null) {
							pwtool.showAtLocation(inflater.inflate(
									net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample, null),
									Gravity.BOTTOM, 0, 0);
						}
					} else if (flag == 1 && sflag == 1) {
						if (fpwtool != null) {
							fpwtool.showAtLocation(inflater.inflate(
									net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample, null),
									Gravity.BOTTOM, 0, 0);
						}
					}
				}
			}
		}
	}

}
