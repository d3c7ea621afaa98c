/*
 * Shows page rows made of name/path maps, one freshly inflated row per position with its name, its
 * 1-based number, a thumbnail or generic file icon, and a delete button. Confirming a deletion
 * removes the row from the very list passed in and refreshes the view, so whoever holds that list
 * sees the change.
 */
package com.jalvirio.drag;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirio.scan.util.Util;

import java.io.File;
import java.util.List;
import java.util.Map;

import net.simonvt.menudrawer.samples.R;

public class MyAdapter extends ArrayAdapter {

	private LayoutInflater mInflater;
	/**
	 * The caller's list itself, not a copy; deletions in getView change it directly.
	 */
	private List<Map<String, String>> listData;
	private Context context;

	public MyAdapter(Context context, List<Map<String, String>> listData) {
		super(context, 0, listData);
		mInflater = LayoutInflater.from(context);
		this.listData = listData;
		this.context = context;
	}

	/**
	 * Count comes straight from listData, so it drops as rows are deleted.
	 */
	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is inflated on every call; convertView is not reused.
		View view = mInflater.inflate(R.layout.activity_staticsample, null);

		TextView itemTitle = (TextView) view.findViewById(com.jalvirio.iriscananywhere3wifi.R.id.itemTitle);
		final String name = listData.get(position).get("name");
		itemTitle.setText(name);

		TextView itemCount = (TextView) view.findViewById(com.jalvirio.iriscananywhere3wifi.R.id.tv_itemcount);

		// Shown numbers are 1-based: position 0 shows "1". After a deletion the refresh renumbers
		// the remaining rows.
		itemCount.setText(position + 1 + "");
		ImageView del_img = (ImageView) view.findViewById(com.jalvirio.iriscananywhere3wifi.R.id.del_image);

		del_img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
						.setMessage("Are you sure you want to delete " + name
								+ " ?").setCancelable(true)
						.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).setNegativeButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								// position was captured when this row was bound;
								// notifyDataSetChanged rebinds every row, so later deletions use
								// the updated positions.
								listData.remove(position);
								MyAdapter.this.notifyDataSetChanged();
								Toast.makeText(context, "Deleted successfully！",
										Toast.LENGTH_SHORT).show();
							}
						}).show();
			}
		});

		ImageView item_img = (ImageView) view.findViewById(com.jalvirio.iriscananywhere3wifi.R.id.item_image);

		String path = listData.get(position).get("path");
		File file = new File(path);
		if (Util.getMIMEType(file).equals("image/*")) {

			Bitmap bmap = Util.getImageThumbnails(file.getPath(),
					Util.dip2px(context, 30.0F), Util.dip2px(context, 45.0F));
			item_img.setImageBitmap(bmap);
		} else {
			item_img.setImageDrawable(context.getResources().getDrawable(
					com.jalvirio.iriscananywhere3wifi.R.drawable.file));
		}

		return view;
	}

	/**
	 * Returns the live list, including any deletions made so far.
	 */
	public List<Map<String, String>> getList() {
		return listData;
	}

}
