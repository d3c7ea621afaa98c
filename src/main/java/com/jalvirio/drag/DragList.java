/*
 * Lets the user review a set of picked images as a numbered list, drop pages, and merge the
 * remaining ones into one PDF named through a dialog. On creation it builds a sliding layout with
 * a menu pane and a right pane, reads the "uris" extra, and runs GetJPGDataTask to turn those
 * paths into the shared map and dlist and a MyAdapter bound to the list view. dlist is the same
 * list the adapter deletes from, so CombinePDF merges only the pages still listed. Both tasks
 * share one progress dialog, and finishing a merge or choosing a menu item closes the activity.
 */
package com.jalvirio.drag;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.Dashboard;
import com.jalvirio.scan.Info;
import com.jalvirio.scan.Scan;
import com.jalvirio.scan.Scandirect;
import com.jalvirio.scan.Setting;
import com.jalvirio.scan.SlidingLayout;
import com.jalvirio.scan.Tag;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DragList extends Activity implements OnClickListener {

	private ListView list;
	private EditText et_name;
	private ImageView bn_combine;

	private MyAdapter adapter;

	/**
	 * Rows with "name" and "path" keys built by getData; null until GetJPGDataTask has run, and
	 * handed to the adapter, whose deletions change this same list.
	 */
	private List<Map<String, String>> dlist;
	/**
	 * Result of Util.getJpgListMap for the incoming paths; getData reads its "flist" entry and
	 * CombinePDF passes it on together with dlist.
	 */
	private Map<String, List<String>> map;

	/**
	 * Replaced in onCreate by the launching intent's "uris" extra.
	 */
	private ArrayList<Uri> uris = new ArrayList<Uri>();

	private SlidingLayout slidingLayout;
	/**
	 * Right menu view stored by AddMenuOrContentView; it must be set before setScrollEvent is
	 * called in onCreate.
	 */
	private View flagview;
	/**
	 * Name prompt, built once in onCreate and reused on every combine click; dismissed in onPause.
	 */
	private AlertDialog ad = null;
	private View bview = null;
	/**
	 * Name typed in the prompt, without the ".pdf" suffix; read by CombinePDF to form the output
	 * path.
	 */
	private String pdf;

	private ProgressDialog mProgressDialog;
	private static final int DIALOG_PROGRESS = 0;

	/**
	 * Both tasks show this progress dialog; removeDialog in each onPostExecute discards it, so the
	 * next showDialog builds a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage("Processing, please wait...");
			mProgressDialog.setCanceledOnTouchOutside(false);
			return mProgressDialog;

		default:
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_1);
		super.onCreate(savedInstanceState);

		slidingLayout = new SlidingLayout(this, null);
		setContentView(slidingLayout);

		// The menu pane is added first and the right menu second; the second call also stores
		// flagview, which setScrollEvent below relies on.
		AddMenuOrContentView(this, R.layout.menu_scrollview);
		AddMenuOrContentView(this,
				net.simonvt.menudrawer.samples.R.layout.activity_rightmenu);

		ImageView home = (ImageView) findViewById(R.id.imageView1);
		home.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The home icon toggles between the two panes, whichever is showing.
				if (slidingLayout.isLeftLayoutVisible()) {
					slidingLayout.scrollToRightLayout();
				} else {
					slidingLayout.scrollToLeftLayout();
				}
			}
		});

		slidingLayout.setScrollEvent(flagview);

		bn_combine = (ImageView) findViewById(R.id.bn_combine);

		findViewById(R.id.item_dashboard).setOnClickListener(this);
		findViewById(R.id.item_scandirect).setOnClickListener(this);
		findViewById(R.id.item_file).setOnClickListener(this);
		findViewById(R.id.item_tag).setOnClickListener(this);
		findViewById(R.id.item_setting).setOnClickListener(this);
		findViewById(R.id.item_info).setOnClickListener(this);

		list = (ListView) findViewById(R.id.MyListView);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.pdfname, null);
		et_name = (EditText) view.findViewById(R.id.pdf_name);
		// Default name is the current time to the second as fourteen digits, so an untouched
		// prompt proposes a new name each time the screen is created.
		et_name.setText(new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date()));

		// The launching intent must carry a "uris" list; getJpgMap reads it from the background
		// task started next.
		uris = getIntent().getParcelableArrayListExtra("uris");
		new GetJPGDataTask().execute();

		ad = new AlertDialog.Builder(this)
				.setMessage("Please input pdf name!")
				.setCancelable(true)
				.setView(view)
				.setPositiveButton("Cancel",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {

								try {
									// AlertDialog's superclass holds the mShowing flag; setting it
									// back to true lets this button's automatic dismissal close
									// the dialog even after an OK press left it false.
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为true，让对话框可以正常关闭
									field.set(dialog, true);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						})
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						pdf = et_name.getText().toString();
						// An empty name keeps the prompt open for another try: with mShowing
						// false, the dismissal that follows this click treats the dialog as
						// already closed and leaves it on screen.
						if (pdf.length() < 1) {
							try {
								Field field = dialog.getClass()
										.getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								// 将mShowing变量设为false，表示对话框已关闭
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							// Target is the directory string read from this resource id plus "/"
							// and the name, e.g. name "report" gives that directory +
							// "/report.pdf"; an existing file blocks the merge.
							File file = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer)
									+ "/" + pdf + ".pdf");
							if (!file.exists()) {
								new CombinePDF().execute();
								Util.HideKeyBoard(DragList.this.getBaseContext(),
										et_name.getWindowToken());

							} else {

								Toast.makeText(DragList.this, "File name "+pdf+" already exists!",
										Toast.LENGTH_SHORT).show();
								
								// Same mechanism as the empty-name case: the prompt stays up so a
								// different name can be typed.
								try {
									Field field = dialog.getClass()
											.getSuperclass()
											.getDeclaredField("mShowing");
									field.setAccessible(true);
									// 将mShowing变量设为false，表示对话框已关闭
									field.set(dialog, false);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

					}
				}).create();

		bn_combine.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The name dialog opens only while at least one page remains in the list (none
				// while the pages are still loading).
				if (dlist != null && dlist.size() > 0)
					ad.show();
				else
					Toast.makeText(DragList.this, "No documents!",
							Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * Inflates a layout and adds it to the sliding layout at full width and height; children go in
	 * call order, and the right menu layout is also kept in flagview.
	 */
	public void AddMenuOrContentView(Context context, int id) {
		View view = LayoutInflater.from(context).inflate(id, null);

		// 保存右侧菜单界面，供滑动事件使用
		if (id == net.simonvt.menudrawer.samples.R.layout.activity_rightmenu) {
			flagview = view;
		}

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		slidingLayout.addView(view, params);
	}

	/**
	 * Matches the clicked view against each menu item by looking it up again; the chosen screen is
	 * started with CLEAR_TOP after this activity is finished, and unmatched views do nothing.
	 */
	public void onClick(View v) {
		if (v.equals(findViewById(R.id.item_dashboard))) {
			Intent intent = new Intent(this, Dashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			DragList.this.finish();
			startActivity(intent);

		} else if (v.equals(findViewById(R.id.item_scandirect))) {
			Intent intent = new Intent(this, Scandirect.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			DragList.this.finish();
			startActivity(intent);

		} else if (v.equals(findViewById(R.id.item_file))) {
			Intent intent = new Intent(this, Scan.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			DragList.this.finish();
			startActivity(intent);

		} else if (v.equals(findViewById(R.id.item_tag))) {
			Intent intent = new Intent(this, Tag.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			DragList.this.finish();
			startActivity(intent);

		} else if (v.equals(findViewById(R.id.item_setting))) {
			Intent intent = new Intent(this, Setting.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			DragList.this.finish();
			startActivity(intent);

		} else if (v.equals(findViewById(R.id.item_info))) {
			Intent intent = new Intent(this, Info.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			DragList.this.finish();
			startActivity(intent);
		}
	}

	/**
	 * Turns the "flist" paths into list rows; the map must hold that key. Each name drops one
	 * leading dot and each path drops its first character, so "/sdcard/.p1.jpg" gives name
	 * "p1.jpg" and path "sdcard/.p1.jpg".
	 */
	private List<Map<String, String>> getData(Map<String, List<String>> map) {
		List<Map<String, String>> mylist = new ArrayList<Map<String, String>>();
		List<String> flist = map.get("flist");

		for (int i = 0; i < flist.size(); i++) {

			File ufile = new File(flist.get(i));
			String s = ufile.getName();
			String upath = ufile.getPath().substring(1);
			if (s.startsWith("."))
				s = s.substring(1);

			Map<String, String> maps = new HashMap<String, String>();
			maps.put("name", s);
			maps.put("path", upath);
			mylist.add(maps);
		}

		return mylist;
	}

	/**
	 * Loads the image list in the background and builds the adapter.
	 */
	public class GetJPGDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_PROGRESS);
		}

		@Override
		protected Void doInBackground(Void... params) {

			map = getJpgMap();
			dlist = getData(map);
			adapter = new MyAdapter(DragList.this, dlist);

			return null;

		}

		@Override
		protected void onPostExecute(Void result) {

			list.setAdapter(adapter);
			removeDialog(DIALOG_PROGRESS);
		}
	}

	public class CombinePDF extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			System.out.println("start->" + "CombinePDF");
			showDialog(DIALOG_PROGRESS);
		}

		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("middle->" + "CombinePDF");

			// Merges dlist as the adapter left it, so deleted rows are not included; the path is
			// the same one the OK handler checked for an existing file.
			Util.MCombineJPG2PDF(map, dlist, getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer)
					+ "/" + pdf + ".pdf");
			return null;

		}

		@Override
		protected void onPostExecute(Void result) {
			System.out.println("end->" + "CombinePDF");
			// Closes the screen with result code 0 once the merge has returned.
			DragList.this.finish();

			setResult(0);
			Util.HideKeyBoard(DragList.this, et_name.getWindowToken());
			removeDialog(DIALOG_PROGRESS);
		}
	}

	/**
	 * Collects the path part of each incoming Uri, in intent order, and lets Util.getJpgListMap
	 * build the map from them.
	 */
	private Map<String, List<String>> getJpgMap() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < uris.size(); i++) {
			list.add(uris.get(i).getPath());

		}

		Map<String, List<String>> map = Util.getJpgListMap(list);
		return map;
	}

	@Override
	protected void onPause() {
		// Whenever the screen pauses, the name prompt is dismissed and the result is set to 0
		// again.
		ad.dismiss();
		setResult(0);

		super.onPause();
	}

}
