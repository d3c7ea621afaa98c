package com.jalvirio.scan;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;
import com.jalvirio.scan.util.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scan extends ListActivity implements AbsListView.OnScrollListener,
		View.OnClickListener {

	List<Map<String, Object>> list;
	private int size;
	private Context context;
	private ArrayList<SoftReference<Bitmap>> SRefs = new ArrayList<SoftReference<Bitmap>>();
	private int flag = 0;
	private Button MobileMe;
	private File file;
	private int scrollpos;
	private View v_tmp;
	private View view;
	private int[] resArray = { R.drawable.icon_share, R.drawable.icon_delete,
			R.drawable.icon_tag,
			R.drawable.icon_info};
	private String[] title = { "Share", "Delete", "Add Tag",
			"Detail"};
	private List<String> listTag = new ArrayList<String>();
	private boolean mBusy = false;
	private int v_position = -1;

	private FTP ftp;
	private SharedPreferences preferences;
	private boolean IsShare = false;

	static class ViewNormalList {
		ImageView icon;
		ImageView img_icon;
		TextView fileName;
		TextView fileTime;
		TextView fileSize;
		ImageView imgtag;
		ImageView imbnMenu;

	}

	static class ViewNormaltag {
		TextView itemtag;
	}

	class NormalModeAdapter extends BaseAdapter {
		private List<Map<String, Object>> list;
		private LayoutInflater inflater = null;

		public NormalModeAdapter(List<Map<String, Object>> list) {
			this.list = list;
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A row whose "Tag" value appears in listTag is a section header, so it cannot be clicked
		 * or selected.
		 */
		public boolean isEnabled(int position) {
			// Tag header rows are not selectable
			String tag = (String) ((HashMap) getItem(position)).get("Tag");
			if (listTag.contains(tag)) {

				return false;
			} else {
				return super.isEnabled(position);
			}
		}

		/**
		 * A new view is inflated on every call and convertView is never reused, so each row's open
		 * or closed menu state lives only in that new view.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;

			String tag = (String) ((HashMap) getItem(position)).get("Tag");

			if (!listTag.contains(tag)) {
				final View vi;

				v = inflater.inflate(R.layout.line, null);
				final LinearLayout ll_grid = (LinearLayout) v
						.findViewById(R.id.menu1);
				ll_grid
						.setBackgroundResource(R.drawable.listing_bg_open);
				// The action grid starts collapsed. Only the arrow button opens it, and that same
				// click sets the row's file.
				ll_grid.setVisibility(View.GONE);
				ViewNormalList viewHolder = new ViewNormalList();
				viewHolder.icon = (ImageView) v.findViewById(R.id.icon);
				viewHolder.img_icon = (ImageView) v
						.findViewById(R.id.img_icon);
				viewHolder.fileName = (TextView) v.findViewById(R.id.file_name);
				viewHolder.fileTime = (TextView) v.findViewById(R.id.file_time);
				viewHolder.fileSize = (TextView) v.findViewById(R.id.file_size);
				viewHolder.imbnMenu = (ImageView) v
						.findViewById(R.id.imbn_menu);
				viewHolder.imgtag = (ImageView) v.findViewById(R.id.img_tag);
				v.setTag(viewHolder);
				ViewNormalList viewHolder1 = (ViewNormalList) v.getTag();
				// While mBusy is set, thumbnails are not decoded and every row shows the generic
				// file icon instead.
				if (!mBusy) {

					File filef = (File) list.get(position).get("file");
					// Cached PDF thumbnail: <parent>/.thumb<basename>.jpg
					String pf = filef.getParent();
					pf += "/.thumb"
							+ filef.getName().substring(0,
									filef.getName().lastIndexOf("."));
					pf = pf + ".jpg";
					String type = getMIMEType(filef);
					Bitmap bmap;
					if (type.equals("image/*")) {
						bmap = Util.getImageThumbnails(filef.getPath(), Util
								.dip2px(context, 30), Util.dip2px(context, 45));

						System.out.println(position + "\t@@-" + filef.getName());
						viewHolder1.icon.setImageBitmap(bmap);
						// Soft references let the decoded bitmaps be reclaimed when memory runs
						// low.
						SRefs.add(new SoftReference<Bitmap>(bmap));
						viewHolder1.icon.setTag(null);

					} else if (type.equals("application/pdf")) {
						// If no cached thumbnail exists, the PDF is converted first. A null path
						// from the conversion falls back to the generic icon.
						if (!new File(pf).exists()) {
							String path = Util.PDF2JPG(filef.getPath());
							if (path != null) {
								bmap = Util.getImageThumbnails(path, Util
										.dip2px(context, 30), Util.dip2px(
										context, 45));

								viewHolder1.icon.setImageBitmap(bmap);
								SRefs.add(new SoftReference<Bitmap>(bmap));
							} else {
								viewHolder1.icon.setImageDrawable(getResources()
										.getDrawable(R.drawable.file));
							}

						} else {
							bmap = Util.getImageThumbnails(pf, Util.dip2px(
									context, 30), Util.dip2px(context, 45));
							System.out.println("pf->" + pf);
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
				// "img_icon" holds a drawable resource id. It is turned into a String and then
				// parsed back to an int.
				if (list.get(position).get("img_icon") != null) {
					viewHolder1.img_icon.setImageDrawable(getResources()
							.getDrawable(
									Integer.parseInt(""
											+ list.get(position).get("img_icon"))));
				}
				viewHolder1.fileName.setText((String) list.get(position).get(
						"fileName"));
				viewHolder1.fileTime.setText(list.get(position).get("fileTime") != null ? (String) list
						.get(position).get("fileTime")
						: "");
				boolean istagged = Util.isTagged(Scan.this, (String) list.get(
						position).get("fileName"));
				// Tagged rows append " | " after the size, so the size is visually separated from
				// the visible tag icon.
				if (istagged) {
					viewHolder1.imgtag.setVisibility(View.VISIBLE);

					viewHolder1.fileSize
							.setText(list.get(position).get("fileSize") != null ? (String) list
									.get(position).get("fileSize")
									+ " | "
									: "");

				} else {

					viewHolder1.fileSize
							.setText(list.get(position).get("fileSize") != null ? (String) list
									.get(position).get("fileSize")
									: "");
				}

				vi = v;
				GridView grid1 = (GridView) v.findViewById(R.id.menuGridChange);
				// title and resArray are parallel arrays and must have the same length. Their
				// order fixes the meaning of the switch cases below: 0 Share, 1 Delete, 2 Add Tag,
				// 3 Detail.
				grid1.setNumColumns(title.length);
				final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
				for (int i = 0; i < title.length; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("itemImage", resArray[i]);
					map.put("itemText", title[i]);
					data.add(map);
				}
				SimpleAdapter simperAdapter = new SimpleAdapter(Scan.this, data,
						R.layout.item_menu, new String[] { "itemImage",
								"itemText" }, new int[] { R.id.item_image,
								R.id.item_text });
				grid1.setAdapter(simperAdapter);
				grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int location, long id) {

						// Every action works on the file field. That field was set when this row's
						// arrow was tapped, which is the only way this grid becomes visible.
						switch (location) {
						case 0:
							String loc_ssid = preferences.getString("loc_ssid",
									"");
							String loc_pwd = preferences.getString("loc_pwd",
									"");

							// Sharing is refused until a network password has been saved in
							// preferences.
							if (loc_pwd.equals("")) {
								Toast
										.makeText(
												context,
												"Please tap Home/Setting menu, and then choose the network to connect internet\uff01",
												3).show();
								break;
							}

							WifiUtil wu = new WifiUtil(Scan.this);
							IsShare = false;
							// With Wi-Fi off and mobile data connected, the user is asked to
							// confirm possible charges. "YES" sits on the negative button.
							if (!wu.getmWifiManager().isWifiEnabled()
									&& wu.Is3GConnected()) {
								new AlertDialog.Builder(context)
										.setTitle("Prompt")
										.setMessage(
												"Data transfer via current mobile network may involve additional charges. Are you sure to continue ?")
										.setPositiveButton("NO", null)
										.setNegativeButton("YES",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														IsShare = true;
													}
												}).show();
							} else if (wu.getmWifiManager().isWifiEnabled()) {
								// If the device is on a different SSID than the saved one, the
								// open FTP connection is closed before switching networks.
								if (ftp != null)
									if (wu.getSSID() != null
											&& !wu.getSSID().equals(loc_ssid))
										try {
											ftp.closeConnect();
										} catch (IOException e) {
											e.printStackTrace();
										}
								wu.StartScan();

								Map<String, Object> map = wu
										.wifimap();

								// type is null when the scan results hold no entry for the saved
								// SSID.
								WifiUtil.WifiCipherType type = (WifiUtil.WifiCipherType) map
										.get(loc_ssid);
								System.out.println("flag->" + flag);
								System.out
										.println("--"
												+ (wu.getSSID() != null && !wu
														.getSSID().equals(
																loc_ssid)));
								System.out.println("--"
										+ (wu.getSSID() == null));

								System.out.println("--" + wu.getSSID());

								// The device connects only when it is on no network or on a
								// network other than the saved one.
								if ((wu.getSSID() != null && !wu.getSSID()
										.equals(loc_ssid))
										|| wu.getSSID() == null)
									wu.Connect(loc_ssid, loc_pwd, type);

								IsShare = true;

							} else {
								Toast.makeText(context,
										" Please make sure that your network is connected !",
										Toast.LENGTH_SHORT).show();
							}
							if (IsShare) {
								Intent share = new Intent(Intent.ACTION_SEND);
								share.putExtra(Intent.EXTRA_STREAM, Uri
										.fromFile(file));

								share.setType("image/*");
								startActivity(Intent.createChooser(share,
										"Share picture via"));
							}

							break;
						case 1:
							AlertDialog ad = new AlertDialog.Builder(Scan.this)
									.setTitle(R.string.Delete)
									.setMessage(
											file.isFile() ? "Are you sure you want to delete "
													+ file.getName() + "?"
													: file.getName() + "?")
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
													// Tags and the hidden companion file are removed
													// while the file still exists, and only then is the
													// file itself deleted.
													if (file.isFile()) {
														DelTagByFile(file
																.getPath());
														clearHideFile(file
																.getName());
														file.delete();
														// Clicking MobileMe re-runs that button's handler
														// after the deletion.
														MobileMe.performClick();
														Toast
																.makeText(
																		context,
																		"Deleted successfully\uff01",
																		Toast.LENGTH_SHORT)
																.show();
													}
													else {
														// Anything that is not a regular file is handed to
														// deleteDir.
														deleteDir(file);
														MobileMe
																.performClick();
														Toast
																.makeText(
																		context,
																		"Deleted successfully\uff01",
																		Toast.LENGTH_SHORT)
																.show();
													}

												}
											}).create();
							ad.show();

							break;
						case 2:
							Intent tintent = new Intent(Scan.this, AddTag.class);
							Bundle tbundle = new Bundle();
							// Request code 0 identifies the AddTag result. scrollpos is passed
							// along so the list position can be restored afterwards.
							tbundle.putSerializable("file", file);

							tbundle.putInt("scrollpos", scrollpos);
							tintent.putExtras(tbundle);
							startActivityForResult(tintent, 0);
							break;
						case 3:
							Intent intent = new Intent(Scan.this,
									Attribute.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("file", file);
							bundle.putString("type", "0");

							bundle.putInt("scrollpos", scrollpos);
							intent.putExtras(bundle);
							// Request code 1 identifies the Attribute result. Type "0" is passed
							// through unchanged.
							startActivityForResult(intent, 1);
							break;

						}

					}

				});

				viewHolder1.imbnMenu
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								file = (File) list.get(position).get("file");
								// Collapse the menu of the previously opened row
								if (v_position != -1 && v_position != position) {
									ImageView iv_tmp = (ImageView) v_tmp
											.findViewById(R.id.imbn_menu);
									LinearLayout ll_tmp = (LinearLayout) v_tmp
											.findViewById(R.id.menu1);
									ll_tmp.setVisibility(View.GONE);
									iv_tmp
											.setImageResource(R.drawable.list_arrow_open_a);
								}
								// Tapping the arrow toggles this row's menu and flips the arrow
								// image to match.
								if (!ll_grid.isShown()) {
									ll_grid.setVisibility(View.VISIBLE);
									((ImageView) v)
											.setImageResource(R.drawable.list_arrow_open_b);
								} else {
									ll_grid.setVisibility(View.GONE);
									((ImageView) v)
											.setImageResource(R.drawable.list_arrow_open_a);
								}
								// Remembers this row so that opening another row can close it.
								v_position = position;
								v_tmp = vi;

							}
						});

			} else {
				v = inflater.inflate(R.layout.linetag, null);

				ViewNormaltag viewTagHolder = new ViewNormaltag();
				viewTagHolder.itemtag = (TextView) v.findViewById(R.id.itemtag);
				viewTagHolder.itemtag.setText(tag);
				viewTagHolder.itemtag.setTextColor(Color.BLACK);
				v.setTag(viewTagHolder);
				ViewNormaltag viewHolder1 = (ViewNormaltag) v.getTag();
				viewHolder1.itemtag.setText(tag);

			}

			return v;

		}
	};

}
