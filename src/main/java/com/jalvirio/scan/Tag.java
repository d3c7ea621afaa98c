/*
 * Tag manager screen inside a sliding menu: it lists the distinct tag names in the tag_info table,
 * adds a tag when the name is non-empty and not yet present, and toggles the list into a delete
 * mode where each row has a delete icon. Every database action opens the database file, runs its
 * statement and closes it again, so the db field holds only the latest handle. The menu items
 * finish this activity and start the chosen screen with FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.jalvirio.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.CommonActivity;
import com.jalvirio.scan.util.Util;

public class Tag extends CommonActivity  implements View.OnClickListener{
    
    private SlidingLayout slidingLayout;
    private SQLiteDatabase db=null;
    private ListView lv_tag;
    private EditText et_addtag;
    private Button bn_add;
    private Button bn_del;
    private int count=0;

    private View flagview;
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_1);
        super.onCreate(savedInstanceState);
        // The menu layout is added first and the tag layout second; AddMenuOrContentView keeps the
        // tag layout in flagview, which has to be set before setScrollEvent below.
        slidingLayout=new SlidingLayout(this,null);
        setContentView(slidingLayout);
        AddMenuOrContentView(this, R.layout.menu_scrollview);
        AddMenuOrContentView(this, R.layout.tag);
        
        ImageView home=(ImageView) findViewById(R.id.bn_home);
        home.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v)
            {           
                // A visible left layout scrolls to the right one; otherwise the view scrolls to
                // the left one.
                if(slidingLayout.isLeftLayoutVisible())
                {
                    slidingLayout.scrollToRightLayout();
                }
                else
                {
                    slidingLayout.scrollToLeftLayout();
                }
                
            }
        }); 

        slidingLayout.setScrollEvent(flagview);
        findViewById(R.id.item_dashboard).setOnClickListener(this);
        findViewById(R.id.item_scandirect).setOnClickListener(this);
        findViewById(R.id.item_file).setOnClickListener(this);
        findViewById(R.id.item_tag).setOnClickListener(this);
        findViewById(R.id.item_setting).setOnClickListener(this);
        findViewById(R.id.item_info).setOnClickListener(this);
        
        lv_tag=(ListView)findViewById(R.id.lv_addtag);
        lv_tag.setTag("tlist");        
        // Starts in normal mode with count at 0, so the first delete press switches to the delete
        // list.
        inflateList();       
        et_addtag=(EditText)findViewById(R.id.et_addtag);
        bn_add=(Button)findViewById(R.id.bn_addtag);
        bn_del=(Button)findViewById(R.id.bn_deltag);


        bn_add.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                String tname= et_addtag.getText().toString();
                // Only the exact empty string is rejected; the text is not trimmed, so a name made
                // of spaces is stored.
                if(!tname.equals("")){
                    // The check is exact and case-sensitive under SQLite's default comparison:
                    // with Recipes stored, Recipes shows the dialog but recipes is added.
                    if(!isexist(tname)){
                        insertData(tname);
                        // After an insert the normal list shows whatever mode was on; count keeps
                        // its value, so if the delete list was showing (count 1) the next delete
                        // press shows the normal list again.
                        inflateList();
                        et_addtag.setText("");
                        Util.HideKeyBoard(getBaseContext(), et_addtag.getWindowToken());
                    }else{
                        new AlertDialog.Builder(Tag.this)
                        .setMessage("The tag exists already.")
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
                            
                            public void onClick(DialogInterface dialog, int which) { 
                               
                                dialog.cancel(); 
                            } 
                        }).show(); 
                    }
                }                
            }
        });
        
        // Post-increment parity picks the mode: press one sees count 0 and shows the delete list,
        // press two sees 1 and shows the normal list, and so on.
        bn_del.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v){
                // 交替显示删除列表和普通列表
                if(count++%2==0)
                    inflatedelList();
                else
                    inflateList();
            }
        });
        
        
        
    }
    
    /**
     * Inflates a layout and adds it to slidingLayout filling both dimensions; only R.layout.tag is
     * also kept in flagview.
     */
    public void AddMenuOrContentView(Context context,int layoutID) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(layoutID, null);
        if(layoutID==R.layout.tag){
            flagview = view;
            
        }
        slidingLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
    }

    
    
    @Override
    public void onClick(View v) {
        
        // Each menu item finishes this activity before starting its target with
        // FLAG_ACTIVITY_CLEAR_TOP; item_tag restarts Tag itself, which rebuilds the list from the
        // database.
        if(v.equals(findViewById(R.id.item_dashboard))){
            Intent intent=new Intent(this,Dashboard.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(intent);
        }else if(v.equals(findViewById(R.id.item_scandirect))){
            Intent intent=new Intent(this,Scandirect.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(intent);
        }else if(v.equals(findViewById(R.id.item_file))){
            Intent intent=new Intent(this,Scan.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(intent);
        }else if(v.equals(findViewById(R.id.item_tag))){
            Intent intent=new Intent(this,Tag.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(intent);
        }else if(v.equals(findViewById(R.id.item_setting))){
            Intent intent=new Intent(this,Setting.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(intent);
        }else if(v.equals(findViewById(R.id.item_info))){
            Intent intent=new Intent(this,Info.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.finish();
            startActivity(intent);
        }
    }
    /**
     * CursorAdapter needs a column named _id, so tag is aliased to _id; distinct makes several
     * rows with the same tag show as one list entry.
     */
    private void inflateList() {
        try{
            db=SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/"+getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget),null);       
            Cursor cursor=db.rawQuery("select distinct tag as _id from tag_info", null);

            NormalCursorAdapter adapter=new NormalCursorAdapter(this,cursor);
            lv_tag.setAdapter(adapter);
        }catch (SQLiteException e) {
            // If the query fails the table is created here so later queries find it; the list is
            // not filled on that pass.
            db.execSQL("create table tag_info(_id integer primary key autoincrement, filename varchar(50), tag varchar(255), filepath  varchar(255))");   
        }
        db.close();
    }
    
    /**
     * Same query as inflateList, bound to the adapter whose rows carry a delete icon.
     */
    private void inflatedelList() {
        try{
            db=SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/"+getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget),null);       
            Cursor cursor=db.rawQuery("select distinct tag as _id from tag_info", null);

            DelListCursorAdapter adapter=new DelListCursorAdapter(this,cursor);
            lv_tag.setAdapter(adapter);
        }catch (SQLiteException e) {
            db.execSQL("create table tag_info(_id integer primary key autoincrement, filename varchar(50), tag varchar(255), filepath  varchar(255))");   
        }
        db.close();
    }
    
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the last handle if an action left it open.
        if(db!=null && db.isOpen())
            db.close();
    }
    
    /**
     * Delete-mode rows: the icon's view tag holds the row's tag name, so its click handler knows
     * which tag to remove after the cursor has moved on.
     */
    class DelListCursorAdapter extends CursorAdapter{
        private Context mContext;
        private LayoutInflater mInflater;
        
        public DelListCursorAdapter(Context context, Cursor c) {
            super(context, c);
            mContext=context;
            mInflater=LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv_tagname=(TextView)view.findViewById(R.id.tagname);
            tv_tagname.setText(cursor.getString(cursor.getColumnIndex("_id")));
            System.out.println("D->"+cursor.getString(cursor.getColumnIndex("_id")));
            ImageView imv_deltag=(ImageView)view.findViewById(R.id.imv_deltag);
            imv_deltag.setTag(cursor.getString(cursor.getColumnIndex("_id")));
            imv_deltag.setOnClickListener(new View.OnClickListener() {                
                @Override
                public void onClick(View v) {
                        String tagname = v.getTag().toString();
                        // deleteData removes every row with that tag, then the delete list is
                        // rebuilt so the mode stays the same; count is not touched.
                        deleteData(tagname);
                        inflatedelList();
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.tagdellist, parent, false);
        }
        
    }
    
    
    /**
     * Normal-mode rows show only the tag name, with no click handling.
     */
    class NormalCursorAdapter extends CursorAdapter{
        private Context mContext;
        private LayoutInflater mInflater;
        
        public NormalCursorAdapter(Context context, Cursor c) {
            super(context, c);
            mContext=context;
            mInflater=LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView tv_tagname=(TextView)view.findViewById(R.id.tagname);
            tv_tagname.setText(cursor.getString(cursor.getColumnIndex("_id")));
            System.out.println("A->"+cursor.getString(cursor.getColumnIndex("_id")));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return mInflater.inflate(R.layout.taglist, parent, false);
        }
        
    }
    
    /**
     * _id is given as null so SQLite assigns the next autoincrement key; the name is bound as a
     * parameter, so quotes in it are stored as typed.
     */
    private void insertData(String tagname){        
        db=SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/"+getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget),null); 
        db.execSQL("insert into tag_info(_id,tag) values(null , ?)", new String[]{tagname});
        db.close();
    }
    
    private void deleteData(String tagname){        
        db=SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/"+getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget),null); 
        // All rows whose tag matches exactly are deleted, not only one.
        db.delete("tag_info"," tag = ?", new String[]{tagname});
        db.close();
    }

    
    /**
     * True when count(*) for the exact name is above zero; the cursor and database are closed
     * before returning.
     */
    private boolean isexist(String tagname){
        boolean b=false;
        db=SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString()+"/"+getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget),null); 
        String sql="select count(*) from tag_info where tag = ?";
        Cursor cur=db.rawQuery(sql, new String[]{tagname}); 
        if(cur.moveToNext()){
            int i=cur.getInt(0);
            if(i>0) b=true;
        }
        cur.close();
        db.close();
        return b;
    }
}
