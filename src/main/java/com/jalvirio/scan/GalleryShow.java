/*
 * Shows one list of pictures full screen in a MyGallery, starting at the picture the caller named
 * and keeping a position label in step. Intent extras choose the list: type "0" for local
 * pictures, any other type for FTP pictures with their time and size lists, and pdftype for PDF
 * page images under path, which replaces any adapter set for type. Lists, the adapter, views and
 * the screen size live in public static fields, and GalleryAdapter reads the screen size from
 * them. The caller gets its scrollpos back in the result intent, with a result code that names the
 * mode.
 */
package com.jalvirio.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.simonvt.menudrawer.samples.R;

public class GalleryShow extends Activity {
	public static ArrayList<String> locpiclist = new ArrayList<String>();
	public static ArrayList<String> ftppiclist = new ArrayList<String>();
	public static ArrayList<String> ftppictime = new ArrayList<String>();
	public static ArrayList<String> ftppicsize = new ArrayList<String>();
	public static ArrayList<String> locpdflist = new ArrayList<String>();
	
	private String type;
	public static String pdftype, flag="";
	private String path;
	private Bundle bundle;
	private MyGallery gallery;
	public static GalleryAdapter adapter = null;
	private int currentposition = 0, total=0;
	public static int screenWidth;
	public static int screenHeight;
	public static TextView tv_position = null;
	public static GridView grid1 = null;
	public static TextView texv = null;
	public static ImageView home = null;
	public static Button btn_open = null;
	public static LinearLayout toplayout = null;
	public static LinearLayout menulayout = null;
	private Intent intent;
	public static int scrollpos;
	private int scrolledX;
	private int scrolledY;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.list_row_sample);

		// The activity needs extras; without them getExtras returns null and the next line throws.
		bundle = this.getIntent().getExtras();
		String img = bundle.getString("img");
		type = bundle.getString("type");
		flag = type;
		pdftype = bundle.getString("pdftype");
		path = bundle.getString("path");
		System.out.println("Gpath->"+path);
		// scrollpos is not used for display here, only handed back in the result intent so the
		// caller can restore its scroll.
		scrollpos = bundle.getInt("scrollpos");
		System.out.println("GalleryShow-scrollpos->"+scrollpos);
		
		toplayout = (LinearLayout) findViewById(com.jalvirio.iriscananywhere3wifi.R.id.toptitle);
		toplayout.setVisibility(View.GONE);
		menulayout = (LinearLayout) findViewById(com.jalvirio.iriscananywhere3wifi.R.id.menu2);
		menulayout.setVisibility(View.GONE);
		gallery = (MyGallery) findViewById(com.jalvirio.iriscananywhere3wifi.R.id.gallery);
		tv_position = (TextView) findViewById(com.jalvirio.iriscananywhere3wifi.R.id.tv_position);
		grid1 = (GridView) findViewById(com.jalvirio.iriscananywhere3wifi.R.id.menuGridChange);
		texv = (TextView) findViewById(com.jalvirio.iriscananywhere3wifi.R.id.tptv);
		home = (ImageView) findViewById(com.jalvirio.iriscananywhere3wifi.R.id.bn_home);
		btn_open = (Button) findViewById(com.jalvirio.iriscananywhere3wifi.R.id.btn_open);
		
		gallery.setVerticalFadingEdgeEnabled(false);
        gallery.setHorizontalFadingEdgeEnabled(false);		
		// Recevie from activity
		
		if (type != null) {
			if (type.equals("0")) {
				locpiclist = bundle.getStringArrayList("locpiclist");
				total = locpiclist.size();
				// The start index is the last entry equal to img; with no match it stays 0.
				for (int i = 0; i < locpiclist.size(); i++) {
					if(locpiclist.get(i).equals(img)){
						currentposition = i;
						System.out.println("i="+currentposition);
					}
				}
				adapter = new GalleryAdapter(this, locpiclist);
				gallery.setAdapter(adapter);
				gallery.setSelection(currentposition);
				intent = getIntent();
				intent.putExtra("scrollpos", scrollpos);
				setResult(0, intent);
			} else {
				ftppiclist = bundle.getStringArrayList("ftppiclist");
				ftppictime = bundle.getStringArrayList("ftppictime");
				ftppicsize = bundle.getStringArrayList("ftppicsize");
				total = ftppiclist.size();
				for (int i = 0; i < ftppiclist.size(); i++) {
					if(ftppiclist.get(i).equals(img)){
						currentposition = i;
						System.out.println("i="+currentposition);
					}
					// The dot is added after the comparison, so img is matched against the plain
					// name; the adapter uses the dotted name as the local file name and passes the
					// name without it to the download as well.
					ftppiclist.set(i, "."+ftppiclist.get(i));
				}
				adapter = new GalleryAdapter(this, ftppiclist, ftppictime, ftppicsize);
				gallery.setAdapter(adapter);
				gallery.setSelection(currentposition);
				intent = getIntent();
				intent.putExtra("scrollpos", scrollpos);
				// Result codes: 0 for local pictures, 1 for FTP ones, and for PDFs the number in
				// pdftype, which must parse as an integer.
				setResult(1, intent);
			}
		}
		// Checked after type, so a PDF request overrides any picture adapter and always opens on
		// the first page.
		if(pdftype!=null){
			System.out.println("pdftype->"+pdftype);
			locpdflist = bundle.getStringArrayList("locpdflist");
			total = locpdflist.size();
			System.out.println("locpdflist.size->"+locpdflist.size());
			System.out.println("apath->"+path);
			adapter = new GalleryAdapter(this, locpdflist, pdftype, path);
			gallery.setAdapter(adapter);
			gallery.setSelection(0);
			intent = getIntent();
			intent.putExtra("scrollpos", scrollpos);
			setResult(Integer.parseInt(pdftype), intent);
		}
		
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		@Override
			public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
				// The endless position is folded onto the list. For example, position 7 with total
				// 3 shows "2/3". With one item the text is left as is. The count is read now:
				// Delete in the gallery shortens the list it shows.
				int total = (pdftype != null ? locpdflist : type.equals("0") ? locpiclist : ftppiclist).size();
				if(total>1)
				tv_position.setText(String.valueOf((position%total)+1)+"/"+String.valueOf(total));
			}
	
		@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Display.getWidth and getHeight give the window size in pixels; GalleryAdapter scales
		// every decoded page against their product and zooms about their centre.
		screenWidth = this.getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		screenHeight = this.getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();

	}

	@Override
	public void onBackPressed() {
		System.out.println("@GalleryShow->onBackPressed");
		// Only finishes; the result code and scrollpos set in onCreate are what the caller
		// receives.
		finish();
	}

}
