/*
 * Lets the user attach tags to one file or to a batch of files, storing them as (filename, tag,
 * filepath) rows in a SQLite table named tag_info. The launching intent supplies either a "file"
 * (single mode) or a "uris" list (batch mode), plus a scroll position that each exit passes back
 * unchanged. The list view shows every distinct stored tag. "list" holds the tags ticked in this
 * session: the adapter reads it to draw ticks, and taps update it. Add writes a typed tag, and
 * Done writes the ticked set.
 */
package com.jalvirio.scan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AddTag extends Activity {
	/**
	 * Opened in onCreate, shared by every click handler, and closed in onDestroy.
	 */
	private SQLiteDatabase db;
	/**
	 * Holds the file's tag query first, then each count query made by IsExist, which closes it.
	 */
	private Cursor cursor = null;
	private Cursor cursor1 = null;
	/**
	 * Returned in the result intent on every exit, so the caller can restore its scroll position.
	 */
	private int scrollpos;
	
	/**
	 * Tags ticked for this session. In single mode it starts with the file's stored tags; in batch
	 * mode it starts empty.
	 */
	private List<String> list = new ArrayList<String>();
	private ArrayList<Uri> uris = new ArrayList<Uri>();
	/**
	 * Non-null selects single-file mode; null means batch mode over "uris".
	 */
	private File file = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_1); 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tagdialog);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Bundle.getInt gives 0 when the extra is absent.
		scrollpos = bundle.getInt("scrollpos");
		
		ImageView home = (ImageView) findViewById(R.id.bn_home);
		home.setOnClickListener(new View.OnClickListener (){
			public void onClick(View v){
				Intent intent = new Intent(AddTag.this, Scan.class);
				intent.putExtra("scrollpos", scrollpos);
				// Result code 0 and the scroll position are the same on all three exit paths.
				setResult(0, intent);
				finish();
			}
		});
		
		file = (File)bundle.getSerializable("file");
		uris = intent.getParcelableArrayListExtra("uris");
		TextView tv_addtag = (TextView) findViewById(R.id.tv_addtag);
		
		// The count appears only for batches of two or more; for example, three uris give "Add Tag
		// (3)".
		if(uris != null && uris.size() > 1){
			tv_addtag.setText("Add Tag ("+uris.size()+")");
		}
		
		final Button bn_add = (Button) findViewById(R.id.bn_add);
		final Button bn_done = (Button) findViewById(R.id.bn_done);
		final EditText et_tag = (EditText) findViewById(R.id.et_tag);
		final ListView lv_tag = (ListView) findViewById(R.id.lv_tag);
		
		try{
			this.db = SQLiteDatabase.openOrCreateDatabase(
					getFilesDir().toString() + "/" +getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);
			
			if(file != null){
				// The file's rows carry its path as given here or, from a batch, without the
				// leading "/"; a file of the same name in another folder keeps its own tags.
				cursor = db.rawQuery("select * from tag_info where filename = ? and filepath in (?, ?)",
						new String[]{file.getName(), file.getPath(), file.getPath().substring(1)});
				while(cursor.moveToNext()){
					list.add(cursor.getString(cursor.getColumnIndex("tag")));
				}
			}
			// CursorAdapter needs a column named _id, so the tag is aliased to it. distinct gives
			// one row per tag across all files.
			cursor1 = db.rawQuery("select distinct tag as _id from tag_info", null);
			inflateList(lv_tag,cursor1);
			
		}catch(SQLiteException e){
			// the tag table does not exist yet; the database stays open for Add and Done
			db.execSQL("create table tag_info(_id integer primary key autoincrement, filename varchar(50), tag varchar(255), filepath  varchar(255))");
		}
		
		bn_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String tag = et_tag.getText().toString();
				// A tag made only of spaces is not empty and is stored.
				if(!tag.equals("")){
					File ufile;
					String uname, upath;
					if(file == null){
						db.beginTransaction();
						// In batch mode, each path loses its first character, so "/sdcard/a.jpg"
						// is stored as "sdcard/a.jpg". Pairs that already exist are skipped, and
						// all inserts commit together.
						for(int i = 0; i < uris.size(); i++){
							ufile = new File(uris.get(i).getPath());
							uname = ufile.getName();
							upath = ufile.getPath().substring(1);
							if(!IsExist(db, uname, tag, upath)){
						    	db.execSQL("insert into tag_info values(null , ? , ?, ?)", new String[] { uname, tag, upath});
							}
						}
						db.setTransactionSuccessful();
						db.endTransaction();
						// Batch Add ends the screen at once after tagging every file with the one
						// typed tag.
						Toast.makeText(AddTag.this, "Add bookmark Success!", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent(AddTag.this, Scan.class);
						intent.putExtra("scrollpos", scrollpos);
				    	setResult(0, intent);
				    	finish();
					}else{
						// In single mode, the row is written immediately with the path as given.
						// The tag joins "list" so its row shows ticked after the re-query.
						if(!IsExist(db, file.getName(), tag, file.getPath())){
							insertData(db, file.getName(), tag, file.getPath());
							list.add(tag);
						}
						et_tag.setText("");
				    	// The tag list is re-queried so a newly typed tag appears in it.
				    	Cursor tcursor = db.rawQuery("select distinct tag as _id from tag_info", null);
				    	inflateList(lv_tag, tcursor);
					}

				}
				else{
					Toast.makeText(AddTag.this, "Please enter the bookmark!", Toast.LENGTH_LONG).show();
				}

			}
		});
		
		lv_tag.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ImageView imv_tick = (ImageView)view.findViewById(R.id.imv_tick);
				TextView tagname = (TextView)view.findViewById(R.id.tagname);
				// A tap toggles the tick and the tag's membership in "list". The contains checks
				// keep "list" free of duplicates.
				if(imv_tick.getVisibility() == View.VISIBLE){
					imv_tick.setVisibility(View.INVISIBLE);
					String tag = tagname.getText().toString();
					if(list.contains(tag))
						list.remove(tag);
				}
				else{
					imv_tick.setVisibility(View.VISIBLE);
					String tag = tagname.getText().toString();
					if(!list.contains(tag))
						list.add(tag);
				}
			}
		
			
		});
		
		bn_done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				db.beginTransaction();				
				if(file != null){
					String path = file.getPath();
					String name = file.getName();
					// Matches this file's rows by name and path (in either form), then inserts only
					// the ticked tags. Unticked tags are removed.
					db.execSQL("delete from tag_info where filename = ? and filepath in (?, ?)",
							new String[] { name, path, path.substring(1) });
					// Rows are rewritten with the path as given. A file tagged earlier in batch
					// form, stored as "sdcard/a.jpg", now gets "/sdcard/a.jpg".
					for(int i = 0; i < list.size(); i++){
						String tag = list.get(i);
				    	db.execSQL("insert into tag_info values(null , ? , ?, ?)", new String[] { name, tag, path});
					}
				}else{
					File ufile;
					String uname, upath;
					for(int i = 0; i < uris.size(); i++){
						ufile = new File(uris.get(i).getPath());
						uname = ufile.getName();
						upath = ufile.getPath().substring(1);
						// Batch Done only adds ticked tags; tags already stored for these files
						// stay even if unticked.
						for(int j = 0; j < list.size(); j++){
							String tag = list.get(j);
							if(!IsExist(db, uname, tag, upath)){
						    	db.execSQL("insert into tag_info values(null , ? , ?, ?)", new String[] { uname, tag, upath});
							}
						}
					}
						
				}

				// Marked successful before endTransaction, so every delete and insert above
				// commits together.
				db.setTransactionSuccessful();
				db.endTransaction();
		    	Intent intent = new Intent(AddTag.this, Scan.class);
		    	intent.putExtra("scrollpos", scrollpos);
		    	setResult(0, intent);
		    	finish();
		    	// finish() does not return early, so the keyboard is still hidden after it.
		    	Util.HideKeyBoard(AddTag.this, et_tag.getWindowToken());
			}
		});
		


	}
	
	/**
	 * Any SQL failure is ignored, leaving the table unchanged.
	 */
	private void insertData(SQLiteDatabase db, String name, String tag, String path){
		try{
			db.execSQL("insert into tag_info values(null , ? , ?, ?)", new String[] { name, tag, path});
		}catch(Exception e){}
	}
	
	private void insert(SQLiteDatabase db, String tag){
		try{
			db.execSQL("insert into tag_info(_id,tag) values(null , ?)", new String[] { tag});
		}catch(Exception e){}
	}
	
	/**
	 * Counts rows matching name, exact path and tag. Any exception, such as a missing table, makes
	 * it return false, so the callers go on to insert.
	 */
	private boolean IsExist(SQLiteDatabase db, String name, String tag, String path){
		boolean flag = false;
		try{
			cursor = db.rawQuery("select count(*) total from tag_info where filename = ? and filepath = ? and tag = ?", 
					new String[]{name, path, tag});
			cursor.moveToNext();
			int total = cursor.getInt(cursor.getColumnIndex("total"));
			cursor.close();
			if(total > 0)
				flag = true;
		}catch(Exception e){}
		return flag;
	}
	
    /**
     * Each call builds a new adapter over the given cursor and replaces the previous one.
     */
    private void inflateList(ListView listview1, Cursor cursor){
    	AddTagCursorAdapter adapter = new AddTagCursorAdapter(this, cursor);
    	listview1.setAdapter(adapter);
    }

	/**
	 * Inflates the taglist layout for each row and fills the tag name from the _id column.
	 */
	private class AddTagCursorAdapter extends CursorAdapter {

		private LayoutInflater mInflater;
		private Context mContext;

		public AddTagCursorAdapter(Context context, Cursor c) {
			super(context, c);
			mContext = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tagName = (TextView) view.findViewById(R.id.tagname);
			tagName.setText(cursor.getString(cursor.getColumnIndex("_id")));
			ImageView imv = (ImageView) view.findViewById(R.id.imv_tick);
			// Ticks are set from "list" in both modes, so a recycled row shows its own tag's tick.
			imv.setVisibility(list.contains(cursor.getString(cursor.getColumnIndex("_id")))? View.VISIBLE:View.INVISIBLE);
		}
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = mInflater.inflate(R.layout.taglist, parent, false);
			return view;
		}

	}

	@Override
	protected void onDestroy() {
		// Closes the database opened in onCreate.
		db.close();
		super.onDestroy();
	}

}
