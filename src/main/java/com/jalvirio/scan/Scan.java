/*
 * Shows a list of document files in one of two modes held in the flag field. Mode 0 lists a local
 * folder through inflateListView and NormalModeAdapter. Mode 1 lists the scanner's FTP folder
 * through loadRemoteView and RemoteAdapter. The MobileMe and skyWiFi buttons switch modes, SortBn
 * re-lists with the sort and filter fields, and SwitchBn swaps in CheckModeAdapter or
 * MultipleRemoteAdapter together with a bottom toolbar for batch actions. Rows are maps that share
 * the keys file, fileName, fileTime, fileSize, img_icon and Tag; a Tag row is a date header.
 * Worker threads fetch remote copies and thumbnails and report through handler messages that close
 * the progress dialogs.
 */
package com.jalvirio.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvirio.drag.DragList;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;
import com.jalvirio.scan.util.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Activity that lists files in two modes chosen by flag. In local mode (0) it lists entries of the
 * root folder. In remote mode (1) it lists files fetched through ftp over the remembered Wi-Fi
 * network. It also offers sort and type filters, multi-select actions and tag search.
 * This list shows local files or remote FTP files. Thumbnails and times for the visible rows are
 * loaded only once scrolling comes to rest.
 */
public class Scan extends ListActivity 
implements AbsListView.OnScrollListener, View.OnClickListener{
	private static final int CHECK_MODE = 1026;
	private static final int NORMAL_MODE = 1025;
	private static final int SELECT_MENU = 1027;
	private int scrolledX;
	private int scrolledY;
	/**
	 * Remote folder path built when a folder row is opened in remote mode. It is passed to
	 * changeWorkingDirectory after the new listing is on screen, so later relative listings start
	 * inside that folder.
	 */
	private String currentPath;
	
	/**
	 * Local file or folder that the row menus act on. The arrow button of a NormalModeAdapter row
	 * stores its file here before the menu grid opens, and the share, delete, tag and detail
	 * entries read it back later, so opening another row's menu retargets them.
	 */
	private File file;
	
	
	/**
	 * 搜索栏
	 */
	SQLiteDatabase db;
	/**
	 * Local library folder. Its path comes from a string resource, it is created in onCreate when
	 * absent, and the local tab always restarts listing from it.
	 */
	File root;
	/**
	 * Entries of currentParent under the active filter. inflateListView sorts this array in place,
	 * so its order always follows the last sort that was used.
	 */
	File [] currentFiles;
	/**
	 * Folder whose entries the local list shows. Opening a folder row moves it down one level, and
	 * the sort and filter buttons re-list it.
	 */
	File currentParent; 
	/**
	 * Row maps of the local list, date header rows included. CheckModeAdapter, the toolbar actions
	 * and onScrollStateChanged index it with list positions, so it must remain the list that the
	 * adapter on screen was built from.
	 */
	List<Map<String, Object>> list;
	NormalModeAdapter normalmode;

    /**
     * Selected row indexes copied by a toolbar button and read again by its confirm dialog
     * callback. The size field below holds their count for the same pair of calls.
     */
    private int[] selectedItemIndexes;
	private int size;
	CheckModeAdapter checkmode;
	MultipleRemoteAdapter multipleremote;
	/**
	 * Static map of remote files, refreshed from ftp.getFtpfilelist after every listing made by
	 * loadRemoteView.
	 */
	public static  Map<String, FTPFile> ftpfilelist;
	private TextView tv_select;
	private Button SwitchBn;

	// 界面按键
	private Button MobileMe;
	private Button skyWiFi;
	private ImageView bn_home;
	private Context context;
	/**
	 * First visible row when scrolling last came to rest. It is sent as the scrollpos extra to the
	 * screens started from here, and a scrollpos extra in their result is restored by
	 * onActivityResult.
	 */
	private int scrollpos;
	ListView listView;
	private SharedPreferences preferences;
	private AdapterView.OnItemClickListener searchtaglistener;
	/**
	 * Soft references to the thumbnails decoded by the adapters and the scroll handler. Entries
	 * are only ever added, never removed.
	 */
	private ArrayList<SoftReference<Bitmap>> SRefs = new ArrayList<SoftReference<Bitmap>>();
	/**
	 * Created while the activity is constructed on the main thread, so worker threads can send
	 * messages here to close dialogs and show toasts on that thread. It is also passed to
	 * Util.JMJPDF2JPG in GetPDFDataTask.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			// 0: a download failed; closes the batch dialog and warns. 1: a batch download
			// finished. 2, 3 and 4 close the dialog with that id. 5 warns that a file is over 8 MB
			// and closes nothing.
			switch (msg.what) 
			{
			case 0:
				removeDialog(1);
				Toast.makeText(context, "Download failed！", Toast.LENGTH_SHORT).show();
				break;
			case 1:
				removeDialog(1);
				Toast.makeText(context, "Your files have been saved to library！", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				removeDialog(2);
				break;
			case 3:
				removeDialog(3);
				break;
			case 4:
				removeDialog(4);
				break;
			case 5:
				Toast.makeText(context, "File size larger than 8MB cannot be opened!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	private int displayMode = NORMAL_MODE;
	/**
	 * Rows of the remote listing shown in remote mode, headers included. The item click listener
	 * and the remote toolbars index it by list position. A folder tap replaces it only when the
	 * new listing is non-empty.
	 */
	private List<Map<String, Object>> remoteFile;
	private Resources res;
	private View footertoolview;
	private View fview;
	/**
	 * Scanner FTP credentials. loginConfig sets them from string resources and passes them to the
	 * FTP constructor.
	 */
	private String password;
	private String userName;
	private String hostName;
	/**
	 * Popup menu grid for the local file in the file field, built once in onCreate.
	 */
	private View view;
	/**
	 * Row view whose menu grid was toggled last. Together with v_position it lets the next arrow
	 * tap, and the next scroll rest, collapse that menu again.
	 */
	private View v_tmp;
    /**
     * 0 while the local list is shown, 1 while the remote list is shown. The item listener, sort
     * bar, selection mode and scroll handler all branch on this value.
     */
    private int flag = 0;
    /**
     * 1 while the multi-select toolbar is active, 0 after it is cancelled or the local tab is
     * reloaded. MenuStateReceiver reads it to decide whether to show a toolbar again.
     */
    private int sflag = 0;
	/**
	 * pw and fpw show the per-file menus; pwtool and fpwtool are the local and remote selection
	 * toolbars; pwtools is the sort and filter bar.
	 */
	private PopupWindow pw = null;
    private PopupWindow pwtool = null;
    private PopupWindow fpwtool = null;
	private PopupWindow fpw = null;
    private PopupWindow pwtools = null;
	// ======FTP===========
	private ListView listMain;
	private View tools;
	private View ffootertoolview;
	private LinearLayout ll_conn;
	private LinearLayout ll_wifi;
	private LinearLayout ll_select;
	private ProgressDialog dialog0;
	private ProgressDialog dialog1;
	private ProgressDialog dialog2;
	private ProgressDialog dialog3;
	private ProgressDialog dialog4;

    /**
     * Parallel to title: index i gives the icon and label of menu entry i. The clicked grid
     * position (0 share, 1 delete, 2 tag, 3 detail) picks the switch case, so reordering one array
     * means reordering the other and the cases too.
     */
    private int[] resArray = {R.drawable.icon_share, R.drawable.icon_delete, R.drawable.icon_tag, R.drawable.icon_info};
	private String[] title = new String[]{
			"Share","Delete","Add Tag","Detail"
		};
    /**
     * Parallel to ftitle for the remote menu: position 0 saves to the library folder, 1 deletes on
     * the scanner, 2 shows details.
     */
    private int[] fresArray = {R.drawable.icon_savetolibrary, R.drawable.icon_delete, R.drawable.icon_info};
	private String[] ftitle = new String[]{
		"Save to Mydocs","Delete","Detail"
	};
	
	/**
	 * Names of the .jpg and .jpeg files in the current local list, in list order. inflateListView
	 * rebuilds it, and it is handed to GalleryShow.
	 */
	private ArrayList<String> locpiclist;
	/**
	 * Remote picture names, sizes and times, copied from the FTP object just before a remote
	 * picture is opened in GalleryShow.
	 */
	private ArrayList<String> ftppiclist;
	private ArrayList<String> ftppicsize;
	private ArrayList<String> ftppictime;
	private AutoCompleteTextView actv;
	private FTP ftp;
	private SlidingLayout slidingLayout;
	/**
	 * Date header strings of the current local list, rebuilt by inflateListView. An adapter row is
	 * a header when its Tag value is in this list. File rows have no Tag, so they give null, and
	 * null is never found because it is never added.
	 */
	private List<String> listTag = new ArrayList<String>();

	/**
	 * Header strings of the remote list. Remote adapters reload them from ftp.getFlistTag each
	 * time they draw a row, and isEnabled uses the copy from the last draw.
	 */
	private List<String> flistTag = new ArrayList<String>();
	/**
	 * Remote file last touched. A remote row tap sets it, so do the row menu arrow and every
	 * remote getView call as rows are drawn, so its value can change between a tap and a later
	 * callback.
	 */
	private FTPFile ffile;// 文件
	private int fsize;
	private com.jalvirio.scan.util.Result result = null;
	/**
	 * True while the list is dragged or flung. getView then skips thumbnail decoding and leaves a
	 * placeholder with a non-null icon tag, which onScrollStateChanged fills in once scrolling
	 * stops.
	 */
	private boolean mBusy = false;// 设置滚动状态

    /**
     * 1 sorts with CompratorByLastModified; any other value sorts with CompratorBySize. Both tabs
     * reset it to 1.
     */
    private int sort = 1;
    /**
     * 0 every type, 1 PDF only, 2 JPEG only. In remote mode it is passed to ftp.listFiles; in
     * local mode it picks filefilter, pdffilter or jpgfilter.
     */
    private int filter = 0;
	private FTPClient ftpClient;
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private long mExitTime;
	/**
	 * True for 2 s after the first back press; a second press within that window leaves the app.
	 */
	private boolean isExit;
	/**
	 * Position of the row whose menu was toggled last; -1 until the first arrow tap.
	 */
	private int v_position = -1;
	Activity mActivity;
	  
    /**
     * Receives the message that exit() sends 2000 ms after the first back press and clears isExit,
     * which closes the double-press window.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };
    private int[] fselectedItemIndexes;
	private MenuStateReceiver menustatereceiver;
	private ImageButton SortBn;
	private AdapterView.OnItemClickListener listener;
	/**
	 * A full wake lock is acquired in every onResume and released in onDestroy.
	 */
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	/**
	 * Whether the current share tap may go ahead. Each share handler clears it first and sets it
	 * again only on a usable network path.
	 */
	private boolean IsShare = false;
	// Set by the YES answer to the mobile-data prompt: the Share tap it repeats shares at once.
	private boolean ChargesAgreed = false;
	
	/**
	 * Builds managed dialogs by id: 0 PDF loading, 1 horizontal batch download progress, 2
	 * thumbnail loading, 3 connecting, 4 single download. Each id is built once until removeDialog
	 * runs, and the handler calls removeDialog. The next showDialog therefore builds a fresh
	 * dialog and refreshes the matching dialogN field.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
		case 0:
			try 
			{	
					dialog0 = new ProgressDialog(this);
					dialog0.setMessage("Please wait while loading...");
					dialog0.setIndeterminate(false);
					return dialog0;
			} 
			catch (RuntimeException e) 
			{
				e.printStackTrace();
			}
			// on failure, fall back to the download progress dialog
		case 1:
				dialog1 = new ProgressDialog(this);
				dialog1.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog1.setTitle("Notification");
				dialog1.setMessage("Please wait while downloading...");
				dialog1.setIndeterminate(false);
				dialog1.setCancelable(false);
			return dialog1;
		// Removed by handler message 2 when a thumbnail run ends; until then the user can cancel
		// it.
		case 2:		
			dialog2 = new ProgressDialog(this);
			dialog2.setMessage("Please wait while loading...");
			dialog2.setIndeterminate(false);
			dialog2.setCancelable(true);
			return dialog2;
			
		case 3:
			dialog3 = new ProgressDialog(this);
			dialog3.setMessage("Please wait while connecting...");
			dialog3.setIndeterminate(false);
			dialog3.setCancelable(true);
			return dialog3;
			
		// Shown while one remote file downloads; message 4 removes it after a successful download.
		case 4:
			dialog4 = new ProgressDialog(this);
			dialog4.setMessage("Please wait while downloading...");
			dialog4.setIndeterminate(false);
			dialog4.setCancelable(true);
			return dialog4;
		default:
			return null;
		}
	
	}

    /**
     * Builds the whole screen: the menus, the list listeners, the tab buttons, the selection
     * toolbars and tag search. It then shows the local root. The listeners are created before the
     * first listing so the first adapter can be given them at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Main.activityList.add(this);
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;     //屏幕宽度(像素)
        int height = metric.heightPixels;   //屏幕高度(像素)
        float density = metric.density;     //屏幕密度(0.75/1/1.5)
        int densityDpi = metric.densityDpi; //屏幕密度DPI(120/160/240)
        System.out.println(width + " - " + height + " - " + density + " - " + densityDpi);
        // The theme is set before super.onCreate and setContentView so the window is built with
        // it.
        setTheme(R.style.Theme_1);

        super.onCreate(savedInstanceState);
        context = this;
        preferences = context.getSharedPreferences("config", MODE_PRIVATE);
        //获取当前的Activity
        mActivity = this;
        // Library folder path read from a string resource. It is created when missing so the first
        // listing has a folder to read.
        root = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
        if (!root.exists()) {
            root.mkdirs();
        }
        setContentView(net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample);
        slidingLayout = (SlidingLayout) findViewById(R.id.slidingLayout);
        bn_home = (ImageView) findViewById(R.id.bn_home);
        // The home button toggles the sliding layout between its left and right panes.
        bn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (slidingLayout.isLeftLayoutVisible()) {
                    slidingLayout.scrollToRightLayout();
                } else {
                    slidingLayout.scrollToLeftLayout();
                }
            }
        });

        ListView tview = getListView();
        slidingLayout.setScrollEvent(tview);


        findViewById(R.id.item_dashboard).setOnClickListener(this);
        findViewById(R.id.item_scandirect).setOnClickListener(this);
        findViewById(R.id.item_file).setOnClickListener(this);
        findViewById(R.id.item_tag).setOnClickListener(this);
        findViewById(R.id.item_setting).setOnClickListener(this);
        findViewById(R.id.item_info).setOnClickListener(this);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // FULL_WAKE_LOCK keeps the screen and the keyboard light on while it is held; onResume
        // acquires it.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "spower Lock");
        // Tag search hit. The row's view tag holds the tag text stored by
        // NormalCursorAdapter.bindView. The list is replaced by the files carrying that tag; those
        // rows have no Tag key, so no date headers appear. The normal file listener is then
        // restored.
        searchtaglistener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                list = getListByTag(view.getTag().toString());
                normalmode = new NormalModeAdapter(list);
                listView.setAdapter(normalmode);
                System.out.println("--listener8");
                listView.setOnItemClickListener(listener);
            }
        };
        // Row tap handler shared by both modes. In local mode it opens a file or enters a folder.
        // In remote mode it opens a cached copy, offers a download, or moves into a remote folder.
        // Header rows are disabled by the adapters, so taps on them never arrive here.
        listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (flag == 0) {
                    // Row maps from inflateListView and getListByTag are HashMaps, so this cast
                    // holds for both list sources.
                    HashMap<String, Object> chm = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    File cfile = (File) chm.get("file");
                    if (cfile != null && cfile.isFile()) {
                        // The extension test is lower-cased, so photo.JPG also opens the gallery.
                        // GalleryShow gets locpiclist, which inflateListView fills with .jpg and
                        // .jpeg names only, plus the tapped name as img.
                        if (cfile.getName().toLowerCase().endsWith(".jpg") || cfile.getName().toLowerCase().endsWith(".jpeg") || cfile.getName().toLowerCase().endsWith(".png") || cfile.getName().toLowerCase().endsWith(".bmp") || cfile.getName().toLowerCase().endsWith(".gif")) {
                            Intent intent = new Intent(Scan.this, GalleryShow.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("locpiclist", locpiclist);
                            bundle.putString("img", cfile.getName());
                            bundle.putString("type", "0");
                            bundle.putInt("scrollpos", scrollpos);
                            intent.putExtras(bundle);
                            // Request code 0: onActivityResult reloads the local tab for result 0
                            // and the remote tab for result 1.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, 0);
                        } else if (cfile.getName().toLowerCase().endsWith(".pdf")) {
                            // Mode "0" makes GetPDFDataTask read the PDF from its plain path in
                            // the library folder.
                            new GetPDFDataTask().execute(new String[]{cfile.getName(), "0"});
                        } else {
                            openFile(cfile);
                        }
                    } else {
                        // The tapped row's own folder: date header rows shift the rows against
                        // currentFiles, so the position cannot index it.
                        File[] tmp = cfile.listFiles(new filefilter());
                        // A null listing (not a folder, or unreadable) or an empty one leaves the
                        // current folder on screen. Otherwise the folder becomes currentParent and
                        // is listed with the current sort but with every type, because filefilter
                        // is used here.
                        if (tmp != null && tmp.length != 0) {
                            currentParent = cfile;
                            currentFiles = tmp;
                            list = inflateListView(currentFiles, sort);

                            normalmode = new NormalModeAdapter(list);
                            listView.setAdapter(normalmode);
                            System.out.println("--listener9");
                            listView.setOnItemClickListener(listener);
                        } else {
                            Toast.makeText(Scan.this, "当前路径不可访问或该路径下没有文件", 20000).show();
                        }
                    }
                } else {
                    // Remote rows index remoteFile directly. The only extra view is the footer,
                    // which sits after all data rows, so list positions and list indexes agree.
                    ffile = (FTPFile) remoteFile.get(position).get("file");
                    if (ffile.isFile()) {
                        // Library folder that holds both the plain copy and the dot-prefixed
                        // hidden copy of a remote file.
                        final File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
                        // Remote pictures go to GalleryShow with the FTP object's name, time and
                        // size lists and the FTPFile itself, under type "1".
                        if (ffile.getName().toLowerCase().endsWith(".jpg") || ffile.getName().toLowerCase().endsWith(".jpeg") || ffile.getName().toLowerCase().endsWith(".png") || ffile.getName().toLowerCase().endsWith(".bmp") || ffile.getName().toLowerCase().endsWith(".gif")) {
                            String type = "1";
                            Intent intent = new Intent(Scan.this, GalleryShow.class);
                            Bundle bundle = new Bundle();
                            ftppiclist = ftp.getFtppiclist();
                            ftppictime = ftp.getFtppictime();
                            ftppicsize = ftp.getFtppicsize();
                            bundle.putStringArrayList("ftppiclist", ftppiclist);
                            bundle.putStringArrayList("ftppictime", ftppictime);
                            bundle.putStringArrayList("ftppicsize", ftppicsize);
                            bundle.putString("img", ffile.getName());
                            bundle.putSerializable("file", ffile);
                            bundle.putString("type", type);
                            bundle.putInt("scrollpos", scrollpos);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                            // flag drops to 0 while the gallery is open. onActivityResult then
                            // clicks the tab named by the result code, and the remote tab sets
                            // flag back to 1 once Wi-Fi is up.
                            flag = 0;
                        } else {
                            ffile = (FTPFile) remoteFile.get(position).get("file");
                            // Plain copy is <lib>/name and hidden copy is <lib>/.name. If
                            // ftp.IsExist accepts either one with the remote size, the file opens
                            // without a download.
                            final File trf = new File(f.getPath() + "/" + ffile.getName());
                            final File tef = new File(f.getPath() + "/." + ffile.getName());
                            if (ftp.IsExist(trf, ffile.getSize()) || ftp.IsExist(tef, ffile.getSize())) {
                                if (ffile.getName().toLowerCase().endsWith(".pdf")) {
                                    new GetPDFDataTask().execute(new String[]{ffile.getName(), "1"});
                                } else {
                                    // The plain copy is opened when it exists; otherwise the
                                    // hidden copy is opened.
                                    openFile(new File(f.getPath() + "/" + ffile.getName()).exists() ? new File(f.getPath() + "/" + ffile.getName()) : new File(f.getPath() + "/." + ffile.getName()));
                                }
                            } else {
                                // The positive button is labelled Cancel and only closes the
                                // prompt. The negative button, labelled Ok, downloads the file on
                                // a worker and then opens it.
                                new AlertDialog.Builder(Scan.this.context).setTitle("Prompt").setMessage("If you want to open the file, please download file!").setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        return;
                                    }
                                }).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        try {
                                            if (!f.exists()) {
                                                f.mkdirs();
                                            }
                                            // Dialog 4 stays up until the worker posts message 4
                                            // after a successful download; a failure posts message
                                            // 0 instead.
                                            showDialog(4);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This local flag hides the activity's flag field
                                                    // and holds only the download result.
                                                    boolean flag = true;
                                                    ffile = (FTPFile) remoteFile.get(position).get("file");
                                                    final File rf = new File(f.getPath() + "/" + ffile.getName());
                                                    try {
                                                        // A name whose canonical path leaves the library
                                                        // folder, such as ../x.pdf, is refused and reported
                                                        // as a failed download.
                                                        if (!isInsideFolder(f, rf)) {
                                                            flag = false;
                                                        } else if (rf.exists()) {
                                                            // When a plain copy exists, the download runs only
                                                            // if ftp.autoRenameIfExist returns true. If it
                                                            // returns false, flag stays true and the existing
                                                            // copy is opened.
                                                            if (ftp.autoRenameIfExist(rf, ffile.getSize())) {
                                                                try {
                                                                    flag = ftp.javadownload(rf, ffile);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                    flag = false;
                                                                }
                                                            }
                                                        } else {
                                                            flag = ftp.javadownload(rf, ffile);
                                                        }
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                        flag = false;
                                                    }
                                                    // On success the plain copy is opened: a PDF through
                                                    // GetPDFDataTask in mode "1", anything else through
                                                    // openFile. On failure message 0 is posted.
                                                    if (flag == true) {
                                                        handler.sendEmptyMessage(4);
                                                        if (ffile.getName().toLowerCase().endsWith(".pdf")) {
                                                            new GetPDFDataTask().execute(new String[]{ffile.getName(), "1"});
                                                        } else {
                                                            openFile(new File(f.getPath() + "/" + ffile.getName()));
                                                        }
                                                    } else {
                                                        handler.sendEmptyMessage(0);
                                                    }
                                                }
                                            }).start();
                                        } catch (Exception e) {

                                        }
                                    }
                                }).show();
                            }
                        }
                    } else {
                        // Remote folder row. The folder is listed relative to the working
                        // directory with the current filter and sort. An IOException leaves tmp
                        // null, which is handled like an empty folder.
                        List<Map<String, Object>> tmp = null;
                        try {
                            // At DirectIntoPath the new path is just name/. Deeper down it is the
                            // working directory plus /name/; for example, working directory /a and
                            // folder b give /a/b/.
                            if (ftp.getWorkingDirectory().equals(FTP.DirectIntoPath)) {
                                tmp = ftp.listFiles(ffile.getName() + "/", filter, sort);
                                currentPath = ffile.getName() + "/";
                            } else {
                                tmp = ftp.listFiles(ffile.getName() + "/", filter, sort);
                                currentPath = ftp.getWorkingDirectory() + "/" + ffile.getName() + "/";
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (tmp != null && tmp.size() != 0) {
                            // remoteFile follows the rows shown: an empty folder leaves both as
                            // they were.
                            remoteFile = tmp;
                            // The new listing is shown before the working directory moves.
                            // changeWorkingDirectory then makes later relative listings start
                            // inside the opened folder.
                            RemoteAdapter adapter = new RemoteAdapter(context, tmp);
                            listMain.setAdapter(adapter);
                            try {
                                ftp.getftpClient().changeWorkingDirectory(currentPath);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            listMain.setOnItemClickListener(listener);
                        } else {
                            Toast.makeText(Scan.this, "The current path is not accessible or the path no file!", 20000).show();
                        }
                    }
                }
            }
        };


        // Menu grid for a single local file. Its entries act on the file field, and each one
        // closes pw afterwards.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.menu, null);
        GridView grid1 = (GridView) view.findViewById(R.id.menuGridChange);

        //生成数据
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        // One map per entry with the keys itemImage and itemText, matching the from array of the
        // SimpleAdapter below.
        for (int i = 0; i < title.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("itemImage", resArray[i]);
            map.put("itemText", title[i]);
            data.add(map);
        }

        //生成适配器，数组===》ImageView
        SimpleAdapter simperAdapter = new SimpleAdapter(
                this,//context
                data,//数据源
                R.layout.item_menu,//相当于每一项
                new String[]{"itemImage", "itemText"},//数据源中取数据的key
                new int[]{R.id.item_image, R.id.item_text});//布局文件中每一项取东西的ID

        //设置成员
        grid1.setAdapter(simperAdapter);
        //点击事件
        grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                switch (position) {
                    case 0:
                        // Saved internet Wi-Fi network. An empty password only shows a warning; in
                        // this menu the share still goes on.
                        String loc_ssid = preferences.getString("loc_ssid", "");
                        String loc_pwd = preferences.getString("loc_pwd", "");
                        if (loc_pwd.equals("")) {
                            Toast.makeText(Scan.this.context, "Please tap Home/Setting menu, and then choose the network to connect internet！", 3).show();
                        }
                        WifiUtil wu = new WifiUtil(Scan.this);
                        // Same guard as the remote tab: Wi-Fi is enabled only when it is off and
                        // not already starting.
                        if (!wu.getmWifiManager().isWifiEnabled() && wu.getmWifiManager().getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                            wu.getmWifiManager().setWifiEnabled(true);
                        }
                        // When Wi-Fi is on a network other than the saved internet one, the FTP
                        // connection is closed before switching.
                        if (ftp != null && wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)) {
                            try {
                                ftp.closeConnect();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // After a scan, wifimap maps each SSID to its cipher type; the entry is
                        // null when the saved network was not seen.
                        wu.StartScan();
                        Map<String, Object> map = wu.wifimap();
                        WifiUtil.WifiCipherType type = (WifiUtil.WifiCipherType) map.get(loc_ssid);

                        System.out.println("flag->" + flag);
                        System.out.println("--" + String.valueOf(wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)));
                        System.out.println("--" + String.valueOf(wu.getSSID() == null));
                        System.out.println("--" + wu.getSSID());
                        // Connects only when the current SSID differs from the saved one or is
                        // unknown.
                        if ((wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)) || wu.getSSID() == null) {
                            wu.Connect(loc_ssid, loc_pwd, type);
                        }
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        share.setType("image/*");
                        startActivity(Intent.createChooser(share, "Share picture via"));
                        pw.dismiss();
                        break;
                    case 1:
                        // The message depends on whether file is a regular file. The positive
                        // button, labelled Cancel, does nothing; the negative one, labelled OK,
                        // deletes.
                        AlertDialog ad = new AlertDialog.Builder(Scan.this).setMessage(file.isFile()?"Are you sure you want to delete " + file.getName() + "?":file.getName()+"?").setCancelable(true).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                                if (file.isFile()) {
                                    // The tag rows for the file's path are removed first, then the
                                    // file; the MobileMe click re-lists the local root.
                                    DelTagByFile(file.getPath());
                                    file.delete();
                                    MobileMe.performClick();
                                    Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                } else {
                                    // Folders are emptied recursively by deleteDir before they are
                                    // removed.
                                    deleteDir(file);
                                    MobileMe.performClick();
                                    Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                }
                            }

                        }).create();
                        ad.show();
                        pw.dismiss();
                        break;
                    case 2:
                        // AddTag receives the File object as a serializable extra.
                        Intent tintent = new Intent(Scan.this, AddTag.class);
                        Bundle tbundle = new Bundle();
                        tbundle.putSerializable("file", file);
                        tintent.putExtras(tbundle);
                        startActivity(tintent);
                        pw.dismiss();
                        break;
                    case 3:
                        // Attribute gets type "0" for a local file. Request code 1 sends its
                        // result through onActivityResult.
                        Intent intent = new Intent(Scan.this, Attribute.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("file", file);
                        bundle.putString("type", "0");
                        bundle.putInt("scrollpos", scrollpos);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                        pw.dismiss();
                        break;
                }
            }

        });

        // Second menu grid, for the remote file in ffile; fpw shows it.
        fview = inflater.inflate(R.layout.menu, null);
        GridView fgrid = (GridView) fview.findViewById(R.id.menuGridChange);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The column width scales the 80 dp entry width by the screen density; for example,
        // density 1.5 gives 120 px.
        fgrid.setColumnWidth((int) (dm.density * 80));  //这个数字是当mdpi时（density＝1）时的宽度，hdpi是1.5.

        //生成数据
        ArrayList<HashMap<String, Object>> fdata = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < ftitle.length; i++) {
            HashMap<String, Object> map1 = new HashMap<String, Object>();
            map1.put("itemImage", fresArray[i]);
            map1.put("itemText", ftitle[i]);
            fdata.add(map1);
        }

        //生成适配器，数组===》ImageView
        SimpleAdapter fsimperAdapter = new SimpleAdapter(
                this,//context
                fdata,//数据源
                R.layout.item_menu,//相当于每一项
                new String[]{"itemImage", "itemText"},//数据源中取数据的key
                new int[]{R.id.item_image, R.id.item_text});//布局文件中每一项取东西的ID

        //设置成员
        fgrid.setAdapter(fsimperAdapter);
        //点击事件
        fgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
                switch (position) {
                    case 0:
                        // Save to library, in four cases. An unsafe name fails at once. If only
                        // the plain copy exists, autoRenameIfExist decides whether to download
                        // into it again. If only the hidden copy exists, it is renamed to the
                        // plain name with no network access. Otherwise, with neither copy or both,
                        // a worker downloads into the plain path.
                        final File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
                        try {
                            String name = ffile.getName();
                            File lf = new File(f.getPath() + "/" + name);
                            File rf = new File(f.getPath() + "/." + name);
                            if (!isInsideFolder(f, lf) || !isInsideFolder(f, rf)) {
                                Toast.makeText(Scan.this.context, "Download failed！", Toast.LENGTH_SHORT).show();
                            } else if (lf.exists() && !rf.exists()) {
                                if (ftp.autoRenameIfExist(lf, ffile.getSize())) {
                                    try {
                                        ftp.javadownload(lf, ffile);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(Scan.this.context, "File already exists！", Toast.LENGTH_SHORT).show();
                                }
                            } else if (!lf.exists() && rf.exists()) {
                                // For a.jpg, <lib>/.a.jpg becomes <lib>/a.jpg; the hidden copy was
                                // already fetched for thumbnails.
                                rf.renameTo(lf);
                                Toast.makeText(Scan.this.context, "Your file has been saved to library！", Toast.LENGTH_SHORT).show();
                            } else {
                                if (!f.exists()) {
                                    f.mkdirs();
                                }
                                // Dialog 4 is closed by message 4 on success; message 0 reports a
                                // failure.
                                showDialog(4);
                                final File tmp = lf;
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            // If ftp.autoRenameIfExist returns false, nothing is
                                            // downloaded and the user is told the file already
                                            // exists.
                                            if (ftp.autoRenameIfExist(tmp, ffile.getSize())) {
                                                long start = System.currentTimeMillis();
                                                boolean rflag = ftp.javadownload(tmp, ffile);
                                                long end = System.currentTimeMillis();
                                                System.out.println("测试javadownload->" + (end - start));
                                                if (rflag == true) {
                                                    handler.sendEmptyMessage(4);
                                                } else {
                                                    handler.sendEmptyMessage(0);
                                                }
                                            } else {
                                                dismissDialog(4);
                                                Toast.makeText(Scan.this.context, "File already exists！", Toast.LENGTH_LONG).show();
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
                        fpw.dismiss();
                        break;
                    case 1:
                        // The remote file is deleted by name through ftp.delHttpFile. The skyWiFi
                        // click then lists the remote folder again, whatever the result.
                        AlertDialog ad2 = new AlertDialog.Builder(Scan.this).setTitle("Delete").setMessage("Are you sure you want to delete " + ffile.getName() + "?").setCancelable(true).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    boolean flag = false;
                                    flag = ftp.delHttpFile(ffile.getName());
                                    if (flag == true) {
                                        Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "Delete failed！", Toast.LENGTH_SHORT).show();
                                    }
                                    skyWiFi.performClick();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).create();
                        ad2.show();
                        fpw.dismiss();
                        break;
                    case 2:
                        // Attribute gets the FTPFile and type "1"; request code 1 routes its
                        // result.
                        Intent intent = new Intent(Scan.this, Attribute.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("file", ffile);
                        bundle.putString("type", "1");
                        bundle.putInt("scrollpos", scrollpos);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);
                        fpw.dismiss();
                        break;
                }
            }

        });

        skyWiFi = (Button) findViewById(R.id.bn_SkyWiFi);
        MobileMe = (Button) findViewById(R.id.bn_MobileMe);

        // A type extra of "1" opens the remote tab. This click has a 100 ms delay, while the local
        // tab click below is posted with none; both run only after onCreate returns.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String type = bundle.getString("type");
            System.out.println("gallery-->>" + type);
            if (type.equals("1")) {
                skyWiFi.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        skyWiFi.performClick();
                    }
                }, 100);
            }
        }


        // An empty layout 600 px tall is added as a non-selectable footer, which leaves blank
        // space below the last row. A footer sits after every data row, so list positions still
        // match list indexes.
        listView = getListView();
        LinearLayout layout1 = new LinearLayout(this);
        layout1.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.addView(layout1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 600));
        loadingLayout.setGravity(Gravity.CENTER);
        listView.addFooterView(loadingLayout, null, false);
        // First local listing. The posted MobileMe click repeats it with the full local tab setup
        // once onCreate has returned.
        if (root.exists()) {
            currentParent = root;
            currentFiles = root.listFiles(new filefilter());
            list = inflateListView(currentFiles, sort);
            normalmode = new NormalModeAdapter(list);
            listView.setAdapter(normalmode);
            listView.setOnItemClickListener(listener);
            listView.setOnScrollListener(this);
            System.out.println("防空白");
            MobileMe.post(new Runnable() {
                @Override
                public void run() {
                    MobileMe.performClick();
                }
            });
        }

        actv = (AutoCompleteTextView) findViewById(R.id.ac_search);
        actv.setVisibility(View.VISIBLE);
        ll_conn = (LinearLayout) findViewById(R.id.ll_conn);
        final TextView tv_conn = (TextView) findViewById(R.id.tv_conn);
        final TextView tv_conn1 = (TextView) findViewById(R.id.tv_conn1);
        ll_wifi = (LinearLayout) findViewById(R.id.ll_wifi);
        final TextView tv_wifi = (TextView) findViewById(R.id.tv_ssid);
        ll_select = (LinearLayout) findViewById(R.id.ll_select);
        tv_select = (TextView) findViewById(R.id.tv_select);
        SortBn = (ImageButton) findViewById(R.id.imbn_sort);
        SwitchBn = (Button) findViewById(R.id.bn_select);

        // Remote tab. It needs a mounted SD card and either a saved scanner SSID or a positive
        // Util.getVersion(). It then turns on Wi-Fi, joins the saved scanner network when the FTP
        // connection fails, waits for that network, and lists the remote folder.
        skyWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int ver = Util.getVersion();
                String tssid = preferences.getString("rem_ssid", "");
                boolean existSDcard = Util.ExistSDCard();
                if (existSDcard) {
                    // When this test fails, the saved SSID is empty, so the setup toast below is
                    // the one the user sees.
                    if (!tssid.equals("") || ver > 0) {
                        MobileMe.setBackgroundResource(R.drawable.mobileme_a);
                        skyWiFi.setBackgroundResource(R.drawable.skywifi_b);
                        ll_wifi.setVisibility(View.VISIBLE);
                        ll_select.setVisibility(View.GONE);
                        actv.setVisibility(View.GONE);

                        // Any open toolbar and the sort bar are closed so the remote tab starts
                        // without them. A transparent ColorDrawable is set on each toolbar before
                        // it is dismissed.
                        if (pwtool != null && pwtool.isShowing()) {
                            ColorDrawable cd = new ColorDrawable(0);
                            pwtool.setBackgroundDrawable(cd);
                            pwtool.dismiss();
                        }
                        if (fpwtool != null && fpwtool.isShowing()) {
                            ColorDrawable cd = new ColorDrawable(0);
                            fpwtool.setBackgroundDrawable(cd);
                            fpwtool.dismiss();
                        }
                        if (pwtools != null && pwtools.isShowing()) {
                            pwtools.dismiss();
                        }
                        sort = 1;
                        filter = 0;
                        // A new FTP object is built from the scanner address and credentials on
                        // every remote tab click.
                        loginConfig();
                        listMain = getListView();

                        String rem_ssid = preferences.getString("rem_ssid", "");
                        String rem_pwd = preferences.getString("rem_pwd", "");
                        WifiUtil wu = new WifiUtil(Scan.this);
                        // Wi-Fi is not switched on a second time while it is already starting.
                        if (!wu.getmWifiManager().isWifiEnabled() && wu.getmWifiManager().getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                            wu.getmWifiManager().setWifiEnabled(true);
                        }
                        wu.StartScan();
                        // Wi-Fi is moved to the saved scanner network only when ftp.connect()
                        // fails, and only when it is on another network or on none.
                        if (!ftp.connect()) {
                            Map<String, Object> map = wu.wifimap();
                            WifiUtil.WifiCipherType type = (WifiUtil.WifiCipherType) map.get(rem_ssid);
                            System.out.println();
                            System.out.println("->" + String.valueOf(wu.getSSID() != null && !wu.getSSID().equals(rem_ssid)));
                            System.out.println("->" + String.valueOf(wu.getSSID() == null));
                            System.out.println("->" + wu.getSSID());
                            if ((wu.getSSID() != null && !wu.getSSID().equals(rem_ssid)) || wu.getSSID() == null) {
                                wu.Connect(rem_ssid, rem_pwd, type);
                            }
                        }
                        if (wu.getSSID() != null) {
                            tv_wifi.setText("Wi-Fi : " + wu.getSSID());
                        }
                        System.out.println("#ftp.isWifiEnabled->" + FTP.isWifiEnabled(Scan.this));
                        if (FTP.isWifiEnabled(Scan.this)) {
                            // Poll up to 300 times until the scanner's network is the current one
                            String ssid = new WifiUtil(Scan.this).getSSID();
                            int i = 0;
                            // Each pass builds a new WifiUtil to read the SSID again, with no
                            // pause between passes. After 300 misses the code carries on
                            // regardless.
                            while (ssid == null || !ssid.equals(rem_ssid)) {
                                if (i >= 300) {
                                    break;
                                }
                                i++;
                                ssid = new WifiUtil(Scan.this).getSSID();
                                System.out.println("tssid->" + (ssid == null ? i : ssid));
                            }
                            try {
                                // If the FTP client is not connected yet, the click waits another
                                // 3 s before listing.
                                if (!ftp.getftpClient().isConnected()) {
                                    try {
                                        System.out.println("->Thread.sleep(3000)");
                                        Thread.sleep(3000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            System.out.println("#ftp.connect()");
                            // flag switches to remote before loadRemoteView, so the row listener,
                            // the sort bar and the scroll handler take their remote branches.
                            flag = 1;
                            ll_wifi.setVisibility(View.VISIBLE);
                            WifiUtil twu = new WifiUtil(Scan.this);
                            if (twu.getSSID() != null) {
                                tv_wifi.setText("Wi-Fi : " + twu.getSSID());
                            }
                            ll_conn.setVisibility(View.GONE);
                            listMain.setVisibility(View.VISIBLE);
                            System.out.println("--loadRemoteView1");
                            loadRemoteView(filter);
                            actv.setVisibility(View.GONE);
                            SortBn.setVisibility(View.VISIBLE);
                            SwitchBn.setVisibility(View.VISIBLE);
                            SwitchBn.setEnabled(true);
                        } else {
                            System.out.println("ftp.isWifiEnabled->false");
                            ll_wifi.setVisibility(View.GONE);
                            ll_conn.setVisibility(View.VISIBLE);
                            tv_conn.setVisibility(View.INVISIBLE);
                            tv_conn1.setVisibility(View.VISIBLE);
                            listMain.setVisibility(View.INVISIBLE);
                            SortBn.setVisibility(View.GONE);
                            SwitchBn.setVisibility(View.GONE);
                        }
                    } else if (tssid.equals("")) {
                        Toast.makeText(context, "Please tap Home/Setting menu, and then choose the network to connect IRIScan scanner！", 3).show();
                    } else if (ver < 0) {
                        Toast.makeText(Scan.this, "Not support this model !", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Scan.this, "SDcard does not exist!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Local tab. It resets sort, filter, flag and sflag, closes any toolbar, hides the
        // keyboard and re-lists the root. The row and scroll listeners are set again because
        // selection mode and tag search replace the row listener.
        MobileMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sort = 1;
                filter = 0;
                listView.setVisibility(View.VISIBLE);
                ll_conn.setVisibility(View.GONE);
                ll_wifi.setVisibility(View.GONE);
                ll_select.setVisibility(View.GONE);
                if (pwtool != null && pwtool.isShowing()) {
                    ColorDrawable cd = new ColorDrawable(0);
                    pwtool.setBackgroundDrawable(cd);
                    pwtool.dismiss();
                }
                if (fpwtool != null && fpwtool.isShowing()) {
                    ColorDrawable cd = new ColorDrawable(0);
                    fpwtool.setBackgroundDrawable(cd);
                    fpwtool.dismiss();
                }
                if (pwtools != null && pwtools.isShowing()) {
                    pwtools.dismiss();
                }
                actv.clearFocus();
                Util.HideKeyBoard(Scan.this, actv.getWindowToken());
                flag = 0;
                sflag = 0;
                actv.setVisibility(View.VISIBLE);
                SortBn.setVisibility(View.VISIBLE);
                SwitchBn.setVisibility(View.VISIBLE);
                SwitchBn.setEnabled(true);
                SortBn.setEnabled(true);
                MobileMe.setBackgroundResource(R.drawable.mobileme_b);
                skyWiFi.setBackgroundResource(R.drawable.skywifi_a);
                if (root.exists()) {
                    currentParent = root;
                    currentFiles = root.listFiles(new filefilter());
                    list = inflateListView(currentFiles, sort);
                    normalmode = new NormalModeAdapter(list);
                    listView.setAdapter(normalmode);
                    System.out.println("--listener2");
                    listView.setOnItemClickListener(listener);
                    listView.setOnScrollListener(Scan.this);
                }
            }
        });

        // Opens the sort and filter bar below MobileMe and hides the search, sort and select
        // buttons while it is open. Those buttons become INVISIBLE in local mode and GONE in
        // remote mode.
        SortBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (flag == 0) {
                    SwitchBn.setVisibility(View.INVISIBLE);
                    actv.setVisibility(View.INVISIBLE);
                    SortBn.setVisibility(View.INVISIBLE);
                } else {
                    SwitchBn.setVisibility(View.GONE);
                    actv.setVisibility(View.GONE);
                    SortBn.setVisibility(View.GONE);
                }
                LayoutInflater inflater = LayoutInflater.from(context);
                tools = inflater.inflate(R.layout.tools, null);
                pwtools = new PopupWindow(tools, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                pwtools.showAsDropDown(MobileMe);
                final Button imbn_date = (Button) tools.findViewById(R.id.imbn_date);
                final Button imbn_size = (Button) tools.findViewById(R.id.imbn_size);
                final Button imbn_all = (Button) tools.findViewById(R.id.imbn_all);
                final Button imbn_pdf = (Button) tools.findViewById(R.id.imbn_pdf);
                final Button imbn_jpg = (Button) tools.findViewById(R.id.imbn_jpg);
                ImageButton imbn_close = (ImageButton) tools.findViewById(R.id.imbn_close);
                // Local mode re-lists currentParent at once with every type and the current sort.
                // Remote mode hides the date and size buttons, so only the type filter applies
                // there.
                if (flag == 0) {
                    imbn_date.setVisibility(View.VISIBLE);
                    imbn_size.setVisibility(View.VISIBLE);
                    currentFiles = currentParent.listFiles(new filefilter());
                    list = inflateListView(currentFiles, sort);
                    normalmode = new NormalModeAdapter(list);
                    listView.setAdapter(normalmode);
                    listView.setOnItemClickListener(listener);
                    listView.setOnScrollListener(Scan.this);
                } else {
                    imbn_date.setVisibility(View.INVISIBLE);
                    imbn_size.setVisibility(View.INVISIBLE);
                    loadRemoteView(filter);
                }
                imbn_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imbn_size.setBackgroundResource(R.drawable.button_toggle_right_a);
                        imbn_date.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.menu_arrow_right);

                        // Date order; only local mode re-lists. In each of these handlers the same
                        // three-way switch maps filter 0, 1 and 2 to filefilter, pdffilter and
                        // jpgfilter.
                        sort = 1;
                        if (flag == 0) {
                            switch (filter) {
                                case 0:
                                    currentFiles = currentParent.listFiles(new filefilter());
                                    break;
                                case 1:
                                    currentFiles = currentParent.listFiles(new pdffilter());
                                    break;
                                case 2:
                                    currentFiles = currentParent.listFiles(new jpgfilter());
                                    break;
                            }
                            list = inflateListView(currentFiles, sort);
                            normalmode = new NormalModeAdapter(list);
                            listView.setAdapter(normalmode);
                            System.out.println("--listener3");
                            listView.setOnItemClickListener(listener);
                            listView.setOnScrollListener(Scan.this);
                        }
                    }
                });

                imbn_size.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imbn_date.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.menu_arrow_bottom);
                        imbn_size.setBackgroundResource(R.drawable.button_toggle_right_b);

                        // Size order. The remote list ignores it because the size button is hidden
                        // there.
                        sort = 2;
                        if (flag == 0) {
                            switch (filter) {
                                case 0:
                                    currentFiles = currentParent.listFiles(new filefilter());
                                    break;
                                case 1:
                                    currentFiles = currentParent.listFiles(new pdffilter());
                                    break;
                                case 2:
                                    currentFiles = currentParent.listFiles(new jpgfilter());
                                    break;
                            }
                            list = inflateListView(currentFiles, sort);
                            normalmode = new NormalModeAdapter(list);
                            listView.setAdapter(normalmode);
                            System.out.println("--listener7");
                            listView.setOnItemClickListener(listener);
                            listView.setOnScrollListener(Scan.this);
                        }
                    }
                });

                imbn_all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imbn_all.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.menu_arrow_right);
                        imbn_pdf.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.menu_arrow_top);
                        imbn_jpg.setBackgroundResource(R.drawable.button_toggle_right_a);

                        // Every type. Local mode re-lists currentParent; remote mode reloads the
                        // remote root with filter 0.
                        filter = 0;
                        if (flag == 0) {
                            switch (filter) {
                                case 0:
                                    currentFiles = currentParent.listFiles(new filefilter());
                                    break;
                                case 1:
                                    currentFiles = currentParent.listFiles(new pdffilter());
                                    break;
                                case 2:
                                    currentFiles = currentParent.listFiles(new jpgfilter());
                                    break;
                            }
                            list = inflateListView(currentFiles, sort);
                            normalmode = new NormalModeAdapter(list);
                            listView.setAdapter(normalmode);
                            System.out.println("--listener6");
                            listView.setOnItemClickListener(listener);
                            listView.setOnScrollListener(Scan.this);
                        } else {
                            System.out.println("--loadRemoteView4");
                            loadRemoteView(filter);
                        }
                    }
                });

                imbn_pdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imbn_all.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.menu_arrow_bottom);
                        imbn_pdf.setBackgroundResource(R.drawable.button_toggle_middle_b);
                        imbn_jpg.setBackgroundResource(R.drawable.button_toggle_right_a);

                        // PDF only. Local mode uses pdffilter; remote mode passes filter 1 to
                        // loadRemoteView.
                        filter = 1;
                        if (flag == 0) {
                            switch (filter) {
                                case 0:
                                    currentFiles = currentParent.listFiles(new filefilter());
                                    break;
                                case 1:
                                    currentFiles = currentParent.listFiles(new pdffilter());
                                    break;
                                case 2:
                                    currentFiles = currentParent.listFiles(new jpgfilter());
                                    break;
                            }
                            list = inflateListView(currentFiles, sort);
                            normalmode = new NormalModeAdapter(list);
                            listView.setAdapter(normalmode);
                            System.out.println("--listener4");
                            listView.setOnItemClickListener(listener);
                            listView.setOnScrollListener(Scan.this);
                        } else {
                            System.out.println("--loadRemoteView2");
                            loadRemoteView(filter);
                        }
                    }
                });

                imbn_jpg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imbn_all.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.menu_arrow_bottom);
                        imbn_pdf.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.menu_arrow_top);
                        imbn_jpg.setBackgroundResource(R.drawable.button_toggle_right_b);

                        // JPEG only. Local mode uses jpgfilter; remote mode passes filter 2.
                        filter = 2;
                        if (flag == 0) {
                            switch (filter) {
                                case 0:
                                    currentFiles = currentParent.listFiles(new filefilter());
                                    break;
                                case 1:
                                    currentFiles = currentParent.listFiles(new pdffilter());
                                    break;
                                case 2:
                                    currentFiles = currentParent.listFiles(new jpgfilter());
                                    break;
                            }
                            list = inflateListView(currentFiles, sort);
                            normalmode = new NormalModeAdapter(list);
                            listView.setAdapter(normalmode);
                            System.out.println("--listener5");
                            listView.setOnItemClickListener(listener);
                            listView.setOnScrollListener(Scan.this);
                        } else {
                            System.out.println("--loadRemoteView3");
                            loadRemoteView(filter);
                        }
                    }
                });

                imbn_close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closing resets sort and filter to their defaults without re-listing, so
                        // they take effect at the next listing, not on the list now shown.
                        sort = 1;
                        filter = 0;
                        pwtools.dismiss();
                        if (flag == 0) {
                            actv.setVisibility(View.VISIBLE);
                        } else {
                            actv.setVisibility(View.GONE);
                        }
                        SortBn.setVisibility(View.VISIBLE);
                        SwitchBn.setVisibility(View.VISIBLE);
                    }
                });
            }
        });


        // Enters selection mode. The tabs, sort and select buttons stay disabled until a toolbar
        // button enables them again, and sflag becomes 1. Local mode uses CheckModeAdapter over
        // list; remote mode uses MultipleRemoteAdapter over remoteFile.
        SwitchBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actv.setVisibility(View.GONE);
                mBusy = false;
                SwitchBn.setEnabled(false);
                SortBn.setEnabled(false);
                MobileMe.setEnabled(false);
                skyWiFi.setEnabled(false);
                SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_selector_disabled_holo_dark);
                sflag = 1;
                tv_select.setText("Selected file : 0");
                if (flag == 0) {
                    ll_select.setVisibility(View.VISIBLE);
                    listView = getListView();
                    // The adapter sizes its selection array from list now, so list must not change
                    // while selection mode is on.
                    checkmode = new CheckModeAdapter();
                    listView.setAdapter(checkmode);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
                            // A row tap flips that row's selection. Header rows are disabled and
                            // never tapped.
                            checkmode.toggle(position);
                        }
                    });
                    // The selection itself lives in the adapter's itemStatus array, not in the
                    // list view's checked set.
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    LayoutInflater inflater = LayoutInflater.from(context);
                    footertoolview = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_windowsample, null);
                    pwtool = new PopupWindow(footertoolview, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    pwtool.setFocusable(false);
                    pwtool.setOutsideTouchable(true);
                    View parent = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample, null);
                    pwtool.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

                    final Button bn_Share = (Button) footertoolview.findViewById(R.id.bn_share);
                    // Shares the selected local files. Without a saved internet password it only
                    // warns. On mobile data with Wi-Fi off it asks first; on Wi-Fi it moves to the
                    // saved internet network and shares at once; with neither network it warns.
                    bn_Share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String loc_ssid = preferences.getString("loc_ssid", "");
                            String loc_pwd = preferences.getString("loc_pwd", "");
                            if (loc_pwd.equals("")) {
                                Toast.makeText(Scan.this.context, "Please tap Home/Setting menu, and then choose the network to connect internet!", 3).show();
                            } else {
                                WifiUtil wu = new WifiUtil(Scan.this);

                                // Cleared first, so a share is sent only on a path that sets it
                                // again.
                                IsShare = false;
                                // Mobile data counts only while Wi-Fi is off; with Wi-Fi on, the
                                // Wi-Fi branch is taken even if mobile data is also up.
                                if (!wu.getmWifiManager().isWifiEnabled() && wu.Is3GConnected() == true) {
                                    System.out.println("share-->>3g");
                                    if (ChargesAgreed) {
                                        ChargesAgreed = false;
                                        IsShare = true;
                                    } else
                                    new AlertDialog.Builder(Scan.this.context).setTitle("Prompt").setMessage("Data transfer via current mobile network may involve additional charges. Are you sure to continue ?").setPositiveButton("NO", null).setNegativeButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            IsShare = true;
                                            ChargesAgreed = true;
                                            // view is this handler's parameter, the Share button,
                                            // so the repeated tap runs this handler again with
                                            // ChargesAgreed set.
                                            view.performClick();
                                        }
                                    }).show();
                                } else if (wu.getmWifiManager().isWifiEnabled()) {
                                    System.out.println("share-->>wifi");
                                    if (ftp != null && wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)) {
                                        try {
                                            ftp.closeConnect();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    wu.StartScan();
                                    Map<String, Object> map = wu.wifimap();
                                    WifiUtil.WifiCipherType type = (WifiUtil.WifiCipherType) map.get(loc_ssid);

                                    System.out.println("flag->" + flag);
                                    System.out.println("--" + String.valueOf(wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)));
                                    System.out.println("--" + String.valueOf(wu.getSSID() == null));
                                    System.out.println("--" + wu.getSSID());
                                    if ((wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)) || wu.getSSID() == null) {
                                        wu.Connect(loc_ssid, loc_pwd, type);
                                    }
                                    IsShare = true;
                                } else {
                                    Toast.makeText(Scan.this.context, " Please make sure that your network is connected !", Toast.LENGTH_SHORT).show();
                                }
                                // Sharing goes ahead only when IsShare is already true at this
                                // point: the Wi-Fi branch sets it, and the mobile-data branch on
                                // the tap that the YES answer repeats.
                                if (IsShare == true) {
                                    ArrayList<Uri> uris = new ArrayList<Uri>();
                                    selectedItemIndexes = checkmode.getSelectedItemIndexes();
                                    size = selectedItemIndexes.length;
                                    String mimeType = "*/*";
                                    if (size != 0) {
                                        for (int i = 0; i < size; i++) {
                                            // Rows without a file, such as headers, add nothing.
                                            if (list.get(selectedItemIndexes[i]).get("file") != null) {
                                                File file = (File) list.get(selectedItemIndexes[i]).get("file");
                                                mimeType = getMIMEType(file);
                                                Uri u = Uri.fromFile(file);
                                                uris.add(u);
                                            }
                                        }
                                        boolean multiple = uris.size() > 1;
                                        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                                        if (multiple) {
                                            intent.setType("*/*");
                                            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                        } else {
                                            intent.setType(mimeType);
                                            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                                        }
                                        startActivity(Intent.createChooser(intent, "Share"));
                                        // After the chooser starts, the toolbar closes and the
                                        // MobileMe click returns to the normal local list, which
                                        // also enables the select and sort buttons again.
                                        ColorDrawable cd = new ColorDrawable(0);
                                        pwtool.setBackgroundDrawable(cd);
                                        pwtool.dismiss();
                                        MobileMe.performClick();
                                        SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                                        MobileMe.setEnabled(true);
                                        skyWiFi.setEnabled(true);
                                    } else {
                                        Toast.makeText(context, "Please select a file！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    });

                    // Deletes the selected local rows after confirmation. The count in the prompt
                    // includes only rows with a fileName, which header rows lack.
                    final Button bn_Del = (Button) footertoolview.findViewById(R.id.bn_del);
                    bn_Del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedItemIndexes = checkmode.getSelectedItemIndexes();
                            size = selectedItemIndexes.length;
                            int count = 0;
                            if (size != 0) {
                                AlertDialog.Builder confirmDeletionDialog = new AlertDialog.Builder(mActivity);
                                for (int i = 0; i < size; i++) {
                                    if (list.get(selectedItemIndexes[i]).get("fileName") != null) {
                                        count++;
                                    }
                                }
                                confirmDeletionDialog.setTitle("Delete");
                                confirmDeletionDialog.setMessage("Are you sure you want to delete " + count + " documents ?");
                                confirmDeletionDialog.setPositiveButton("Cancel", null);
                                confirmDeletionDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Regular files also lose their tag rows and their cached
                                        // hidden copies, through clearHideFile, before deletion;
                                        // folders go through deleteDir. The MobileMe click then
                                        // re-lists the root and closes the toolbar.
                                        for (int i = 0; i < size; i++) {
                                            if (selectedItemIndexes.length != 0 && list.get(selectedItemIndexes[i]).get("file") != null) {
                                                File file = (File) list.get(selectedItemIndexes[i]).get("file");
                                                if (file.isFile()) {
                                                    DelTagByFile(file.getPath());
                                                    clearHideFile(file.getName());
                                                    file.delete();
                                                } else {
                                                    deleteDir(file);
                                                }
                                            }
                                        }
                                        MobileMe.performClick();
                                        SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                                        Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                    }
                                });
                                confirmDeletionDialog.create().show();
                            } else {
                                Toast.makeText(mActivity, "Nothing to delete!", Toast.LENGTH_SHORT).show();
                            }
                            // The tabs are enabled again as soon as the prompt is shown, whichever
                            // button is pressed later.
                            MobileMe.setEnabled(true);
                            skyWiFi.setEnabled(true);
                        }
                    });

                    // Tags the selected files: AddTag gets a Uri list extra. Request code 0
                    // reloads the local tab when AddTag returns result 0.
                    final Button bn_Tag = (Button) footertoolview.findViewById(R.id.bn_tag);
                    bn_Tag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedItemIndexes = checkmode.getSelectedItemIndexes();
                            size = selectedItemIndexes.length;
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            if (size != 0) {
                                Intent tintent = new Intent(Scan.this, AddTag.class);
                                tintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                for (int i = 0; i < size; i++) {
                                    if (list.get(selectedItemIndexes[i]).get("file") != null) {
                                        File file = (File) list.get(selectedItemIndexes[i]).get("file");
                                        Uri u = Uri.fromFile(file);
                                        uris.add(u);
                                    }
                                }

                                tintent.putParcelableArrayListExtra("uris", uris);
                                MobileMe.setEnabled(true);
                                skyWiFi.setEnabled(true);
                                startActivityForResult(tintent, 0);
                            } else {
                                Toast.makeText(mActivity, "Please select a file!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Combines the selected files: DragList gets their Uri list, and the toolbar
                    // closes before DragList starts.
                    final Button bn_combine = (Button) footertoolview.findViewById(R.id.bn_combine);
                    bn_combine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ArrayList<Uri> uris = new ArrayList<Uri>();
                            selectedItemIndexes = checkmode.getSelectedItemIndexes();
                            size = selectedItemIndexes.length;
                            if (size != 0) {
                                Intent tintent = new Intent(Scan.this, DragList.class);
                                for (int i = 0; i < size; i++) {
                                    if (list.get(selectedItemIndexes[i]).get("file") != null) {
                                        File file = (File) list.get(selectedItemIndexes[i]).get("file");
                                        Uri u = Uri.fromFile(file);
                                        uris.add(u);
                                    }
                                }

                                tintent.putParcelableArrayListExtra("uris", uris);
                                ColorDrawable cd = new ColorDrawable(0);
                                pwtool.setBackgroundDrawable(cd);
                                pwtool.dismiss();
                                startActivityForResult(tintent, 0);
                                SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                            } else {
                                Toast.makeText(context, "Please select a file！", Toast.LENGTH_SHORT).show();
                            }
                            MobileMe.setEnabled(true);
                            skyWiFi.setEnabled(true);
                        }
                    });

                    // Select all marks only enabled rows, so date headers stay unselected, then
                    // redraws the rows and the counter.
                    final Button bn_sall = (Button) footertoolview.findViewById(R.id.bn_sall);
                    bn_sall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean[] itemstatus = checkmode.getItemStatus();
                            for (int i = 0; i < list.size(); i++) {
                                if (checkmode.isEnabled(i)) {
                                    itemstatus[i] = true;
                                }
                            }
                            checkmode.setItemStatus(itemstatus);
                            checkmode.notifyDataSetChanged();
                            tv_select.setText("Selected file : " + String.valueOf(checkmode.getSelectedItemIndexes().length));
                        }
                    });

                    // Clear all unchecks every row and resets the counter.
                    final Button bn_call = (Button) footertoolview.findViewById(R.id.bn_call);
                    bn_call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean[] itemstatus = checkmode.getItemStatus();
                            for (int i = 0; i < list.size(); i++) {
                                itemstatus[i] = false;
                            }
                            checkmode.setItemStatus(itemstatus);
                            checkmode.notifyDataSetChanged();
                            tv_select.setText("Selected file : 0");
                        }
                    });

                    // Cancel leaves selection mode: sflag returns to 0, the toolbar closes, the
                    // buttons are enabled, and the MobileMe click redraws the local list.
                    final Button bn_cel = (Button) footertoolview.findViewById(R.id.bn_cel);
                    bn_cel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sflag = 0;
                            ColorDrawable cd = new ColorDrawable(0);
                            pwtool.setBackgroundDrawable(cd);
                            pwtool.dismiss();
                            MobileMe.setEnabled(true);
                            skyWiFi.setEnabled(true);
                            MobileMe.performClick();
                            SwitchBn.setEnabled(true);
                            SortBn.setEnabled(true);
                            SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                            ll_select.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Remote selection mode over remoteFile. Its toolbar offers save, delete,
                    // select all, clear and cancel.
                    ll_wifi.setVisibility(View.GONE);
                    ll_select.setVisibility(View.VISIBLE);
                    listView = getListView();
                    multipleremote = new MultipleRemoteAdapter(Scan.this, remoteFile);
                    listView.setAdapter(multipleremote);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
                            multipleremote.toggle(position);
                        }
                    });
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    ffootertoolview = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_topmenu, null);
                    fpwtool = new PopupWindow(ffootertoolview, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    fpwtool.setFocusable(false);
                    fpwtool.setOutsideTouchable(true);
                    View parent = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample, null);
                    fpwtool.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

                    // Keeps the list that the selection indexes refer to. The skyWiFi click inside
                    // Save builds a new remoteFile before the download thread reads these rows.
                    final List<Map<String, Object>> tmpremoteFile = remoteFile;
                    final Button bn_SaveMM = (Button) ffootertoolview.findViewById(R.id.bn_savemm);
                    bn_SaveMM.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Batch download of the selected remote rows into the library folder,
                            // with a progress dialog whose maximum is the number selected.
                            fselectedItemIndexes = multipleremote.getSelectedItemIndexes();
                            fsize = fselectedItemIndexes.length;
                            final File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
                            if (fsize == 0) {
                                Toast.makeText(mActivity, "Nothing to download!", Toast.LENGTH_SHORT).show();
                            } else {
                                // An empty captured list only asks the user to try again and
                                // reloads the remote tab.
                                if (tmpremoteFile.size() == 0) {
                                    Toast.makeText(mActivity, "Please try again!", Toast.LENGTH_SHORT).show();
                                    ColorDrawable cd1 = new ColorDrawable(0);
                                    fpwtool.setBackgroundDrawable(cd1);
                                    fpwtool.dismiss();
                                    MobileMe.setEnabled(true);
                                    skyWiFi.setEnabled(true);
                                    SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                                    skyWiFi.performClick();
                                } else {
                                    showDialog(1);
                                    // If no dialog 1 existed, showDialog(1) has just called
                                    // onCreateDialog, so dialog1 refers to the dialog now on
                                    // screen.
                                    dialog1.setMax(fsize);
                                    ColorDrawable cd1 = new ColorDrawable(0);
                                    fpwtool.setBackgroundDrawable(cd1);
                                    fpwtool.dismiss();
                                    MobileMe.setEnabled(true);
                                    skyWiFi.setEnabled(true);
                                    SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                                    skyWiFi.performClick();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Each file follows the single-save rule. Unsafe
                                                // names are skipped. A plain-only copy is downloaded
                                                // again only when autoRenameIfExist returns true. A
                                                // hidden-only copy is renamed. Otherwise the plain
                                                // path is downloaded. Progress is set after each
                                                // file, so three files show 0, 1 and 2, then message
                                                // 1 closes the dialog.
                                                for (int i = 0; i < fsize; i++) {
                                                    if (tmpremoteFile.get(fselectedItemIndexes[i]).get("file") != null) {
                                                        try {
                                                            String name = (String) (tmpremoteFile.get(fselectedItemIndexes[i]).get("fileName"));
                                                            File lf = new File(f.getPath() + "/" + name);
                                                            File rf = new File(f.getPath() + "/." + name);
                                                            if (!isInsideFolder(f, lf) || !isInsideFolder(f, rf)) {
                                                                System.out.println("multidownload skipped ->" + name);
                                                            } else if (lf.exists() && !rf.exists()) {
                                                                FTPFile ftest = (FTPFile) (tmpremoteFile.get(fselectedItemIndexes[i]).get("file"));
                                                                if (ftp.autoRenameIfExist(lf, ftest.getSize())) {
                                                                    try {
                                                                        ftp.javadownload(lf, (FTPFile) (tmpremoteFile.get(fselectedItemIndexes[i]).get("file")));
                                                                    } catch (IOException e) {
                                                                        e.printStackTrace();
                                                                    } catch (ExecutionException e) {
                                                                        e.printStackTrace();
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            } else if (!lf.exists() && rf.exists()) {
                                                                rf.renameTo(lf);
                                                            } else {
                                                                try {
                                                                    if (!f.exists()) {
                                                                        f.mkdirs();
                                                                    }
                                                                    try {
                                                                        ftp.javadownload(lf, (FTPFile) (tmpremoteFile.get(fselectedItemIndexes[i]).get("file")));
                                                                    } catch (IOException e) {
                                                                        e.printStackTrace();
                                                                    } catch (ExecutionException e) {
                                                                        e.printStackTrace();
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    System.out.println("multidownload ->" + name);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    dialog1.setProgress(i);
                                                }
                                                handler.sendEmptyMessage(1);
                                            } catch (IndexOutOfBoundsException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    });

                    // Deletes the selected remote rows. When Util.getVersion() is 9 or less, each
                    // file is deleted over FTP by working-directory path; otherwise over HTTP by
                    // name. Cached local copies go through clearHideFile. Failures are only
                    // logged, and the success toast is shown regardless.
                    final Button bn_Del = (Button) ffootertoolview.findViewById(R.id.bn_del);
                    bn_Del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fselectedItemIndexes = multipleremote.getSelectedItemIndexes();
                            fsize = fselectedItemIndexes.length;
                            int count = 0;
                            if (fsize != 0) {
                                AlertDialog.Builder confirmDeletionDialog = new AlertDialog.Builder(mActivity);
                                for (int i = 0; i < fsize; i++) {
                                    if (remoteFile.get(fselectedItemIndexes[i]).get("fileName") != null) {
                                        count++;
                                    }
                                }
                                confirmDeletionDialog.setTitle("Delete");
                                confirmDeletionDialog.setMessage("Are you sure you want to delete " + count + " documents ?");
                                confirmDeletionDialog.setPositiveButton("Cancel", null);
                                confirmDeletionDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        for (int i = 0; i < fsize; i++) {
                                            Object o = remoteFile.get(fselectedItemIndexes[i]).get("file");
                                            try {
                                                if (o != null) {
                                                    String name = (String) (remoteFile.get(fselectedItemIndexes[i]).get("fileName"));
                                                    String path = "";
                                                    int version = Util.getVersion();
                                                    if (version <= 9) {
                                                        path = ftp.getWorkingDirectory() + "/";
                                                        ftp.delFtpFile(path + name);
                                                    } else {
                                                        ftp.delHttpFile(name);
                                                    }
                                                    clearHideFile(name);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                        MobileMe.setEnabled(true);
                                        skyWiFi.setEnabled(true);
                                        // When the tab's checks pass, re-listing through the
                                        // skyWiFi click also closes the remote toolbar.
                                        skyWiFi.performClick();
                                        SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                                    }
                                });
                                confirmDeletionDialog.create().show();
                            } else {
                                Toast.makeText(mActivity, "Nothing to delete!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    // Select all over the remote rows marks only enabled ones, so headers stay
                    // unselected.
                    final Button bn_sall = (Button) ffootertoolview.findViewById(R.id.bn_sall);
                    bn_sall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean[] itemstatus = multipleremote.getItemStatus();
                            for (int i = 0; i < remoteFile.size(); i++) {
                                if (multipleremote.isEnabled(i)) {
                                    itemstatus[i] = true;
                                }
                            }
                            multipleremote.setItemStatus(itemstatus);
                            multipleremote.notifyDataSetChanged();
                            tv_select.setText("Selected file : " + String.valueOf(multipleremote.getSelectedItemIndexes().length));
                        }
                    });

                    final Button bn_call = (Button) ffootertoolview.findViewById(R.id.bn_call);
                    bn_call.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean[] itemstatus = multipleremote.getItemStatus();
                            for (int i = 0; i < remoteFile.size(); i++) {
                                itemstatus[i] = false;
                            }
                            multipleremote.setItemStatus(itemstatus);
                            multipleremote.notifyDataSetChanged();
                            tv_select.setText("Selected file : 0");
                        }
                    });

                    // Cancel re-lists the remote folder, enables the buttons, closes the toolbar
                    // and shows the Wi-Fi name bar again.
                    final Button bn_cel = (Button) ffootertoolview.findViewById(R.id.bn_cel);
                    bn_cel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sflag = 0;
                            MobileMe.setEnabled(true);
                            skyWiFi.setEnabled(true);
                            skyWiFi.performClick();
                            SwitchBn.setEnabled(true);
                            SortBn.setEnabled(true);
                            SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                            ColorDrawable cd = new ColorDrawable(0);
                            fpwtool.setBackgroundDrawable(cd);
                            fpwtool.dismiss();
                            ll_select.setVisibility(View.GONE);
                            ll_wifi.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        // Created but never attached to a list
        new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Acts only in selection mode. When flag is not 1 it rebuilds the local toolbar,
                // otherwise the remote one; each is focusable and has a transparent background.
                if (sflag == 1) {
                    if (flag != 1) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        footertoolview = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_windowsample, null);
                        pwtool = new PopupWindow(footertoolview, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        ColorDrawable cd = new ColorDrawable(0);
                        pwtool.setBackgroundDrawable(cd);
                        pwtool.setFocusable(true);
                        pwtool.setOutsideTouchable(true);
                        View parent = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample, null);
                        pwtool.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                        final Button bn_Share = (Button) footertoolview.findViewById(R.id.bn_share);
                        bn_Share.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // With several files this intent keeps the MIME type of the last
                                // file added.
                                boolean multiple = true;
                                ArrayList<Uri> uris = new ArrayList<Uri>();
                                selectedItemIndexes = checkmode.getSelectedItemIndexes();
                                size = selectedItemIndexes.length;
                                String mimeType = "image/*";
                                if (size != 0) {
                                    for (int i = 0; i < size; i++) {
                                        if (list.get(selectedItemIndexes[i]).get("file") != null) {
                                            File file = (File) list.get(selectedItemIndexes[i]).get("file");
                                            mimeType = getMIMEType(file);
                                            Uri u = Uri.fromFile(file);
                                            uris.add(u);
                                        }
                                    }
                                    multiple = uris.size() > 1;
                                    Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
                                    if (multiple) {
                                        intent.setType(mimeType);
                                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                                    } else {
                                        intent.setType(mimeType);
                                        intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                                    }
                                    startActivity(Intent.createChooser(intent, "Share"));
                                } else {
                                    Toast.makeText(context, "Please select a file！", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        final Button bn_Del = (Button) footertoolview.findViewById(R.id.bn_del);
                        bn_Del.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedItemIndexes = checkmode.getSelectedItemIndexes();
                                size = selectedItemIndexes.length;
                                int count = 0;
                                if (size != 0) {
                                    AlertDialog.Builder confirmDeletionDialog = new AlertDialog.Builder(mActivity);
                                    for (int i = 0; i < size; i++) {
                                        if (list.get(selectedItemIndexes[i]).get("fileName") != null) {
                                            count++;
                                        }
                                    }
                                    confirmDeletionDialog.setTitle("Delete");
                                    confirmDeletionDialog.setMessage("Are you sure you want to delete " + count + " documents ?");
                                    // In this prompt OK is the positive button and deletes.
                                    confirmDeletionDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            for (int i = 0; i < size; i++) {
                                                if (list.get(selectedItemIndexes[i]).get("file") != null) {
                                                    File file = (File) list.get(selectedItemIndexes[i]).get("file");
                                                    if (file.isFile()) {
                                                        DelTagByFile(file.getPath());
                                                        file.delete();
                                                    } else {
                                                        deleteDir(file);
                                                    }
                                                }
                                            }
                                            // After deleting, currentParent is re-listed, and the
                                            // SwitchBn click puts the fresh list back into
                                            // selection mode.
                                            currentFiles = currentParent.listFiles(new filefilter());
                                            list = inflateListView(currentFiles, sort);
                                            normalmode = new NormalModeAdapter(list);
                                            listView.setAdapter(normalmode);
                                            SwitchBn.performClick();
                                            Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    confirmDeletionDialog.setNegativeButton("Cancel", null);
                                    confirmDeletionDialog.create().show();
                                } else {
                                    Toast.makeText(mActivity, "Nothing to delete!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        final Button bn_Tag = (Button) footertoolview.findViewById(R.id.bn_tag);
                        bn_Tag.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectedItemIndexes = checkmode.getSelectedItemIndexes();
                                size = selectedItemIndexes.length;
                                ArrayList<Uri> uris = new ArrayList<Uri>();
                                if (size != 0) {
                                    Intent tintent = new Intent(Scan.this, AddTag.class);
                                    for (int i = 0; i < size; i++) {
                                        if (list.get(selectedItemIndexes[i]).get("file") != null) {
                                            File file = (File) list.get(selectedItemIndexes[i]).get("file");
                                            Uri u = Uri.fromFile(file);
                                            uris.add(u);
                                        }
                                    }
                                    tintent.putParcelableArrayListExtra("uris", uris);
                                    startActivity(tintent);
                                } else {
                                    Toast.makeText(mActivity, "Please select a file!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                        final Button bn_sall = (Button) footertoolview.findViewById(R.id.bn_sall);
                        bn_sall.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // This select all marks every row, headers included.
                                boolean[] itemstatus = checkmode.getItemStatus();
                                for (int i = 0; i < list.size(); i++) {
                                    itemstatus[i] = true;
                                }
                                checkmode.setItemStatus(itemstatus);
                                checkmode.notifyDataSetChanged();
                            }
                        });

                        final Button bn_call = (Button) footertoolview.findViewById(R.id.bn_call);
                        bn_call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean[] itemstatus = checkmode.getItemStatus();
                                for (int i = 0; i < list.size(); i++) {
                                    itemstatus[i] = false;
                                }
                                checkmode.setItemStatus(itemstatus);
                                checkmode.notifyDataSetChanged();
                            }
                        });

                        final Button bn_cel = (Button) footertoolview.findViewById(R.id.bn_cel);
                        bn_cel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MobileMe.performClick();
                                ColorDrawable cd = new ColorDrawable(0);
                                pwtool.setBackgroundDrawable(cd);
                                pwtool.dismiss();
                            }
                        });
                    } else {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        ffootertoolview = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_topmenu, null);
                        fpwtool = new PopupWindow(ffootertoolview, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        ColorDrawable cd2 = new ColorDrawable(0);
                        fpwtool.setBackgroundDrawable(cd2);
                        fpwtool.setFocusable(true);
                        fpwtool.setOutsideTouchable(true);
                        View parent = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample, null);
                        fpwtool.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                        final Button bn_SaveMM = (Button) ffootertoolview.findViewById(R.id.bn_savemm);
                        bn_SaveMM.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                fselectedItemIndexes = multipleremote.getSelectedItemIndexes();
                                fsize = fselectedItemIndexes.length;
                                File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
                                if (!f.exists()) {
                                    f.mkdirs();
                                }
                                if (fsize == 0) {
                                    Toast.makeText(mActivity, "Nothing to download!", Toast.LENGTH_SHORT).show();
                                } else {
                                    for (int i = 0; i < fsize; i++) {
                                        if (remoteFile.get(fselectedItemIndexes[i]).get("file") != null) {
                                            try {
                                                String path = ftp.getWorkingDirectory();
                                                String name = (String) (remoteFile.get(fselectedItemIndexes[i]).get("fileName"));
                                                if (isInsideFolder(f, new File(f.getPath() + "/" + name))) {
                                                    // Downloads each selected name from the working
                                                    // directory into the library folder, as long as the
                                                    // name stays inside that folder.
                                                    ftp.download(path, name, f.getPath());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                Toast.makeText(context, "Your files have been saved to library！", Toast.LENGTH_SHORT).show();
                            }
                        });

                        final Button bn_Del = (Button) ffootertoolview.findViewById(R.id.bn_del);
                        bn_Del.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fselectedItemIndexes = multipleremote.getSelectedItemIndexes();
                                fsize = fselectedItemIndexes.length;
                                int count = 0;
                                if (fsize != 0) {
                                    AlertDialog.Builder confirmDeletionDialog = new AlertDialog.Builder(mActivity);
                                    for (int i = 0; i < fsize; i++) {
                                        if (remoteFile.get(fselectedItemIndexes[i]).get("fileName") != null) {
                                            count++;
                                        }
                                    }
                                    confirmDeletionDialog.setTitle("Delete");
                                    confirmDeletionDialog.setMessage("Are you sure you want to delete " + count + " documents ?");
                                    confirmDeletionDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            for (int i = 0; i < fsize; i++) {
                                                if (remoteFile.get(fselectedItemIndexes[i]).get("file") != null) {
                                                    try {
                                                        String path = ftp.getWorkingDirectory() + "\\";
                                                        String name = (String) (remoteFile.get(fselectedItemIndexes[i]).get("fileName"));
                                                        ftp.delFtpFile(path + name);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                            // Re-lists the remote folder, then enters selection
                                            // mode again.
                                            skyWiFi.performClick();
                                            SwitchBn.performClick();
                                        }
                                    });
                                    confirmDeletionDialog.setNegativeButton("Cancel", null);
                                    confirmDeletionDialog.create().show();
                                } else {
                                    Toast.makeText(mActivity, "Nothing to delete!", Toast.LENGTH_SHORT).show();
                                }
                            }

                        });

                        final Button bn_sall = (Button) ffootertoolview.findViewById(R.id.bn_sall);
                        bn_sall.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean[] itemstatus = multipleremote.getItemStatus();
                                for (int i = 0; i < remoteFile.size(); i++) {
                                    itemstatus[i] = true;
                                }
                                multipleremote.setItemStatus(itemstatus);
                                multipleremote.notifyDataSetChanged();
                            }
                        });

                        final Button bn_call = (Button) ffootertoolview.findViewById(R.id.bn_call);
                        bn_call.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean[] itemstatus = multipleremote.getItemStatus();
                                for (int i = 0; i < remoteFile.size(); i++) {
                                    itemstatus[i] = false;
                                }
                                multipleremote.setItemStatus(itemstatus);
                                multipleremote.notifyDataSetChanged();
                            }
                        });

                        final Button bn_cel = (Button) ffootertoolview.findViewById(R.id.bn_cel);
                        bn_cel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                skyWiFi.performClick();
                                fpwtool.dismiss();
                            }
                        });
                    }
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }

        };


        // Each touch on the search box lists tags from the tag database in the app's files
        // directory. The tag is aliased as _id because CursorAdapter needs a column of that name.
        // Empty text lists every tag. Otherwise it lists tags with that prefix that belong to a
        // file, bound as a parameter; for example, inv becomes inv%.
        actv.setOnTouchListener(new View.OnTouchListener() {
            //监听触屏，显示候选词
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("***onTouch***");
                db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/" + getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);
                String sql = "";
                String[] args = null;
                if (actv.getText().toString().equals("")) {
                    sql = "select distinct tag as _id from tag_info";
                } else {
                    sql = "select distinct tag as _id from tag_info where filename is not null and tag like ?";
                    args = new String[]{actv.getText().toString() + "%"};
                }
                final Cursor cursor = db.rawQuery(sql, args);
                NormalCursorAdapter adapter = new NormalCursorAdapter(Scan.this, cursor);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(searchtaglistener);
                db.close();
                // Returning false lets the touch go on to focus the box and raise the keyboard.
                return false;
            }
        });

        // Every edit runs the prefix query again. Empty text becomes the pattern %, which matches
        // every tag that has a file name.
        actv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("***onTextChanged***");
                db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/" + getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);
                String sql = "select distinct tag as _id from tag_info where filename is not null and tag like ?";
                final Cursor cursor = db.rawQuery(sql, new String[]{actv.getText().toString() + "%"});
                NormalCursorAdapter adapter = new NormalCursorAdapter(Scan.this, cursor);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(searchtaglistener);
                db.close();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Leaving the box hides the soft keyboard.
        actv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    Util.HideKeyBoard(Scan.this, actv.getWindowToken());
                }
            }
        });
    }

    /**
     * True when target's canonical path lies strictly inside folder. The separator is appended so
     * that a sibling with the same prefix fails: folder /sd/lib and target /sd/lib2/a give base
     * /sd/lib/, which /sd/lib2/a does not start with. The folder itself fails too, as do names
     * whose .. parts climb out. An empty folder path stands for the root, and an IOException gives
     * false.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            File base = folder.getPath().length() == 0 ? new File(File.separator) : folder;
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
	
	
	
	/**
	 * Registers the receiver for the sliding layout's visibility broadcast.
	 */
	@Override
	protected void onStart() {
		IntentFilter filter = new IntentFilter("com.jalvirio.visiblestate");
		
		// Registered on the first start only and unregistered in onDestroy.
		if (menustatereceiver == null) {
		menustatereceiver = new MenuStateReceiver();
		
		registerReceiver(menustatereceiver,filter);
		}
		
		super.onStart();
	}
	/**
	 * Children started with request code 0 (gallery, PDF viewer, tag, combine) or 1 (attributes)
	 * choose the tab to reload: result 0 reloads the local tab and result 1 the remote tab.
	 * RESULT_CANCELED is 0, so a child that returns without setting a result reloads the local
	 * tab; any other result code reloads nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		System.out.println("requestCode:resultCode->" + requestCode + " : "
				+ resultCode);

		int pos = 0;
		// Rows return to the scrollpos extra, or to the top when the child sent none.
		if (data != null && data.hasExtra("scrollpos")) {
			pos = data.getIntExtra("scrollpos", pos);
			System.out.println("pos->" + pos);
		}
		listMain = getListView();
		if (requestCode == 0 && resultCode == 0) {
			MobileMe.performClick();

			
		}
		if (requestCode == 0 && resultCode == 1) {
			skyWiFi.performClick();

			
			
		}
		if (requestCode == 1 && resultCode == 0) {
			MobileMe.performClick();

			
		}
		if (requestCode == 1 && resultCode == 1) {
			skyWiFi.performClick();

			
			
		}
		// The tab clicks set their adapters synchronously, so this selection applies to the
		// reloaded list.
		listMain.setSelection(pos);

		SwitchBn
				.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);

	}
	
	
	/**
	 * Installs a LayoutInflater factory that builds the icon menu item view by class name and
	 * returns null for every other name, letting the inflater build those views itself. A
	 * LayoutInflater accepts only one factory, so a second call throws IllegalStateException.
	 */
	protected void setMenuBackground() {
		// 对menu设置背景
		getLayoutInflater().setFactory(new LayoutInflater.Factory() {

			@Override
			public View onCreateView(String name, Context context,
					AttributeSet attrs) {

				// 把布局装换成view， 并查找我们所关心的view
				if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView")) {

					try {
						LayoutInflater li = getLayoutInflater();
						final View view = li.createView(name, null, attrs);

						new Handler().post(new Runnable() {
							public void run() {

							}
						});
						return view;
					} catch (InflateException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}

				}
				return null;
			}
		});

	}
	/**
	 * Turns files into row maps. The array is sorted in place, with CompratorByLastModified for
	 * sort 1 and CompratorBySize otherwise. Folders always appear. Regular files appear only when
	 * Util.IsGoodJpgPdf accepts them, and each is preceded by a header row for its yyyy-MM-dd date
	 * if that date has not appeared yet. files must not be null; File.listFiles returns null for
	 * an unreadable folder.
	 */
	public List<Map<String, Object>> inflateListView(File[] files, int sort) {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		locpiclist=new ArrayList<String>();
		if (sort == 1) {
			Arrays.sort(files, new CompratorByLastModified());
		} else {
			Arrays.sort(files, new CompratorBySize());
		}
		listTag = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			Map<String, Object> listItem = new HashMap<String, Object>();
			Map<String, Object> ItemTag = new HashMap<String, Object>();
			if (files[i].isDirectory()) {
				listItem.put("icon", R.drawable.folder);
				listItem.put("fileName", files[i].getName());
                listItem.put("file", files[i]);
				listItems.add(listItem);
			} else {
				if (Util.IsGoodJpgPdf(files[i])) {			
					// A header is added only at the first file of each date, so when the order
					// does not group dates, later files can sit under another date's header. Files
					// dated A, B, A give header A, file, header B, file, file.
					if (!listTag.contains(new SimpleDateFormat("yyyy-MM-dd")
							.format(new Date(files[i].lastModified())))) {
						ItemTag.put("Tag", new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date(files[i].lastModified())));
						listItems.add(ItemTag);

						listTag.add(new SimpleDateFormat("yyyy-MM-dd")
								.format(new Date(files[i].lastModified())));

					}
					String type=getMIMEType(files[i]);
					// Only .jpg and .jpeg files get the JPEG badge and join locpiclist; .png, .gif
					// and .bmp files stay unbadged; PDFs get the PDF badge.
					if (type.equals("image/*")&&!IsNotJpg(files[i])) {
						listItem.put("icon", "");
						listItem.put("img_icon", R.drawable.icon_jpg);
						locpiclist.add(files[i].getName());
					} else {
						if(type.equals("application/pdf")){
							listItem.put("icon", "");
							listItem.put("img_icon", R.drawable.icon_pdf);
							
						}
						else {
							listItem.put("icon", "");
						}
					}
					listItem.put("fileName", files[i].getName());
					listItem.put("file", files[i]);
					// Times use the device's default time zone; the trailing bar separates the
					// time from the size in the row.
					listItem.put(
							"fileTime",
							new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss")
									.format(new Date(files[i].lastModified()))
									+ "   | ");
					listItem.put("fileSize", Util.getFormatSize(files[i]
							.length()));

					listItems.add(listItem);
				}
			}
		}

		return listItems;
	}

	/**
	 * Builds rows for every distinct file path tagged with tag, using a bound query parameter.
	 * These rows have no Tag key, so no headers appear, and their time shows the date only. A path
	 * whose file is gone still gets a row, with length 0 and time 0.
	 */
	public List<Map<String, Object>> getListByTag(String tag) {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		db = SQLiteDatabase
				.openOrCreateDatabase(getFilesDir().toString() + "/"
						+ getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);

		final String sql = "select distinct filepath  from tag_info where filename is not null and tag = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { tag });
		while (cursor.moveToNext()) {
			String filepath = cursor.getString(cursor
					.getColumnIndex("filepath"));
			File file = new File(filepath);
			Map<String, Object> listItem = new HashMap<String, Object>();
			listItem.put("icon", R.drawable.file);
			listItem.put("fileName", file.getName());
			listItem.put("file", file);

			listItem.put(
					"fileTime",
					new SimpleDateFormat("yyyy-MM-dd").format(new Date(file
							.lastModified())) + " | ");
			listItem.put("fileSize", Util.getFormatSize(file.length()));
			list.add(listItem);
		}
		cursor.close();
		db.close();

		return list;
	}
	/**
	 * Removes every tag row for this exact path.
	 */
	public void DelTagByFile(String filepath) {
		db = SQLiteDatabase
				.openOrCreateDatabase(getFilesDir().toString() + "/"
						+ getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);

		db.delete("tag_info", "filepath = ?", new String[] { filepath });

		db.close();

	}

	/**
	 * Deletes a folder and everything in it, depth first. Each branch deletes the folder's
	 * children, when there are any, and then the folder. The last line deletes it again, which
	 * returns false once it is gone. delFile must be a readable folder with a parent path, since
	 * listFiles returns null otherwise.
	 */
	public void deleteDir(File delFile) {
		// 当列表选项是文件夹的时候
		File upFile = delFile;
		File[] f = delFile.listFiles();

		if (f.length == 0 && upFile.getParent().equals("/sdcard")) {
			// 当文件夹是空的时候
			delFile.delete(); // 执行删除
		} else if (f.length != 0 || upFile.getParent().equals("/sdcard")) {
			// 当文件夹有文件的时候
			for (File nFile : f) {
				// 遍历当前目录下的所有文件
				if (nFile.isDirectory()) {
					// 当其中有文件夹时，递归进去
					deleteDir(nFile);
				} else {
					// 当其中有文件时,直接删除
					nFile.delete();
				}
			}
			delFile.delete();
			// 全部删除完成之后，执行删除当前的目录

		} else {
			// 空文件夹且不在/sdcard下的时候
			delFile.delete(); // 执行删除

		}
		delFile.delete();
	}

	/**
	 * Hands the file to whichever app views its MIME type. If no app can, startActivity throws
	 * ActivityNotFoundException, which is not caught here.
	 */
	protected void openFile(File file) {

		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = getMIMEType(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);
	}

	private String getMIMEType(File file) {

		String type = "";
		String fName = file.getName();

		// 获取后缀名前的分隔符"."在fName中的位置。
		String end = fName.subSequence(fName.lastIndexOf(".") + 1,
				fName.length()).toString();
		end = end.toLowerCase();
		/* 获取文件的后缀名 */
		if (end.equals("apk")) {
			return "application/vnd.android.package-archive";
		} else if (end.equals("mp3") || end.equals("m4a") || end.equals("mid")
				|| end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		}else if (end.equals("pdf")) {
				return "application/pdf";
		} else {

			type = "*";
		}
		type += "/*";

		return type;
	}

	// 是否是gif、png或bmp
	private boolean IsNotJpg(File file) {
		boolean ret = false;
		String fName = file.getName();

		// 获取后缀名前的分隔符"."在fName中的位置。
		String end = fName.subSequence(fName.lastIndexOf(".") + 1,
				fName.length()).toString();
		end = end.toLowerCase();
		/* 获取文件的后缀名 */
		if (end.equals("gif") || end.equals("png") || end.equals("bmp")) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Takes the scanner address from Util.getScannerip and the user and password from string
	 * resources. Every call replaces the FTP object and gives it this activity as its static
	 * context.
	 */
	private void loginConfig() {
		hostName = Util.getScannerip();
		userName = getString(net.simonvt.menudrawer.samples.R.style.Widget);
		password = getString(net.simonvt.menudrawer.samples.R.style.Widget_MenuDrawer);
		ftp = new FTP(hostName, userName, password);
		FTP.setContext(this);
		

	}
	/**
	 * Lists the remote root, DirectIntoPath, with the given filter and the current sort. It stores
	 * the FTP object's file map in ftpfilelist and installs a new RemoteAdapter and the row
	 * listener. It returns false on every path.
	 */
	private boolean loadRemoteView(int filter) {
		System.out.println("进入->loadRemoteView");
		boolean result = false;
		try {

			// Reset before listing; if listing throws, the list view is given this empty list.
			remoteFile = new ArrayList<Map<String, Object>>();

			long start = System.currentTimeMillis();
			remoteFile = ftp.listFiles(FTP.DirectIntoPath, filter, sort);
			ftpfilelist = ftp.getFtpfilelist();
			long end = System.currentTimeMillis();
			System.out.println("start - end = " +(end-start));
			RemoteAdapter adapter = new RemoteAdapter(this, remoteFile);
			
			long nstart = System.currentTimeMillis();
			listMain.setAdapter(adapter);
			long nend = System.currentTimeMillis();
			System.out.println("nstart - nend =" + (nend-nstart));
			
			System.out.println("--listener1");
			listMain.setOnItemClickListener(listener);
	
		} catch (IOException e) {
			e.printStackTrace();
			listMain.setAdapter(new RemoteAdapter(this, remoteFile));
		}
		return result;
	}
	/**
	 * Inserts one tag row: null for the first column, then name, tag and path as bound parameters.
	 */
	private void insertData(SQLiteDatabase db, String name, String tag,
			String path) {
		db.execSQL("insert into tag_info values(null , ? , ?, ?)",
				new String[] { name, tag, path });
	}
	/**
	 * Binds the tag column of the cursor to the tagname view of each row.
	 */
	private void inflateList(ListView listview1, Cursor cursor) {
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.taglist, cursor, new String[] { "tag" },
				new int[] { R.id.tagname });
		listview1.setAdapter(adapter);
	}
	/**
	 * Closes the tag database if a search left it open, releases the wake lock taken in onResume,
	 * and unregisters the receiver registered in onStart.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (db != null && db.isOpen()) {
			db.close();
		}
		wakeLock.release();
		if (menustatereceiver!=null) {
			
			unregisterReceiver(menustatereceiver);
		}

}
	/**
	 * When scrolling stops, records scrollpos and fills in the rows that were drawn as
	 * placeholders while mBusy was true. Touch scrolling and flinging only set mBusy.
	 */
	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		 

        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            mBusy = false;
            // Child i of the list view shows adapter position first + i. first + i is checked
            // against the list size so that the footer is skipped.
            final int first = view.getFirstVisiblePosition();
            final int count = view.getChildCount();
            this.scrollpos = view.getFirstVisiblePosition();
            // The row menu opened last is collapsed. v_tmp may already be off screen, in which
            // case only its detached views change.
            if(v_position!=-1)
            {
            	ImageView iv_tmp = (ImageView) v_tmp.findViewById(R.id.imbn_menu);
            	LinearLayout ll_tmp = (LinearLayout) v_tmp.findViewById(R.id.menu1);
            	ll_tmp.setVisibility(View.GONE);
            	iv_tmp.setImageResource(R.drawable.list_arrow_open_a);          	 
            }
            // Local rows are filled here. A non-null icon tag marks a placeholder. getView clears
            // the tag for decoded pictures but leaves it set for PDFs, so a PDF thumbnail is drawn
            // again at the first rest after its row is drawn, and the tag is then cleared.
            if(flag==0)
            {
		        for (int i = 0; i < count; i++) {
		            {	        	
		            	LinearLayout layout = (LinearLayout) view.getChildAt(i);
		            	final ImageView icon = (ImageView) layout.findViewById(R.id.icon);
		            	if(first + i < list.size())
		            	{
			            	File f = (File)list.get(first + i).get("file");
			            	if(icon!=null&&icon.getTag()!=null&&getMIMEType(f).equals("image/*"))
			            	{
					            	File filef = (File)list.get(first + i).get("file");            	
			        	          	// Thumbnails are decoded at 30 by 45 dp, converted to pixels
			        	          	// by Util.dip2px.
			        	          	Bitmap bmap = Util.getImageThumbnails(filef.getPath(),Util.dip2px(context, 30), Util.dip2px(context, 45));
			        	          	System.out.println("$$-"+filef.getName());
			    					icon.setImageBitmap(bmap);
			    					icon.setTag(null);
			            	}
			            	else if(icon!=null&&icon.getTag()!=null&&getMIMEType(f).equals("application/pdf"))
			            	{
					            	File filef = (File)this.list.get(first + i).get("file");
					            	// Cached PDF thumbnail path, <parent>/.thumb<base>.jpg;
					            	// /lib/report.pdf gives /lib/.thumbreport.jpg.
					            	String pf = filef.getParent()+"/.thumb"+filef.getName().substring(0,filef.getName().lastIndexOf("."))+".jpg";
					            	File pfile = new File(pf);
					            	if(!pfile.exists())
					            	{            		
						            	// With no cached thumbnail, Util.PDF2JPG is asked for one;
						            	// a null path leaves the generic file icon.
						            	String path = Util.PDF2JPG(filef.getPath());
				        	          	if(path!=null)
				        	          	{			        	          		
				        	          		Bitmap bmap = Util.getImageThumbnails(path,Util.dip2px(context, 30), Util.dip2px(context, 45));
				        	          		icon.setImageBitmap(bmap);
				        	          		SRefs.add(new SoftReference<Bitmap>(bmap));
				        	          	}
				        	          	else
				        	          	{
				        	          		icon.setImageDrawable(getResources().getDrawable(R.drawable.file));
				        	          	}
					            	}
					            	else
					            	{
				        	          	Bitmap bmap = Util.getImageThumbnails(pf,Util.dip2px(context, 30), Util.dip2px(context, 45));
			        	          		icon.setImageBitmap(bmap);
				        	          	SRefs.add(new SoftReference<Bitmap>(bmap));
					            	}            		 
                	          		icon.setTag(null);
			            	}
        	          	}
		            }

		 } 
       }
            else
            {
            	// Remote rows are filled on a worker thread because a missing picture may first
            	// have to be downloaded. Dialog 2 stays up until the thread posts message 2.
            	showDialog(2);            	
        		new Thread(new Runnable() {
        			@Override
        			public void run() {
        		        	// This is the cache root for remote files. The plain and hidden copies
        		        	// are built from it, and the isInsideFolder checks are measured
        		        	// against it.
        		        	File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
        		        	if(!f.exists())
        		        		f.mkdirs();
        					long sstart = System.currentTimeMillis();
        					System.out.println("first:count->"+first+" : "+count);
        					System.out.println("first:last->"+view.getFirstVisiblePosition()+" : "+view.getLastVisiblePosition());

        					for(int i=0;i<count;i++)
        					{
        			        	try
        			        	{
        			        		System.out.print("ftmp+i<remoteFile.size()="+(first+i<remoteFile.size())+"    "+"vtmp.getChildAt("+i+")="+(view.getChildAt(i)==null));
        			        		// The row is handled only when its position is in range and
        			        		// its view exists with an icon; otherwise the else branch
        			        		// waits and tries again through the list view.
        			        		if(first+i<remoteFile.size()&&!(view.getChildAt(i)==null)&&!(view.getChildAt(i).findViewById(R.id.icon)==null))
         			        		{
            				        			LinearLayout layout = (LinearLayout) view.getChildAt(i);
            				        			System.out.println("5153->layout-"+(view.getChildAt(i)==null));

            				        			final ImageView icon = (ImageView) layout.findViewById(R.id.icon);
            				        			final TextView filetime = (TextView)layout.findViewById(R.id.file_time);
            				        			// The row's FTPFile comes from remoteFile at the
            				        			// same position that the child shows.
            				        			FTPFile ffile = (FTPFile) remoteFile.get(first + i).get("file");
            				        			if(remoteFile.get(first + i).get("file")==null)
            				        				System.out.println("");
            				        			else
            				        			{
            			        			     	 // Extension after the last dot, lower-cased; only
            			        			     	 // pictures and PDFs get thumbnails.
            			        			     	 String ext = ffile.getName().toLowerCase().substring(ffile.getName().lastIndexOf(".")+1);
            			        			     	 if(ext.equals("jpg")||ext.equals("png")||ext.equals("bmp")||ext.equals("gif")||ext.equals("jpeg")||ext.equals("pdf"))
            			 				        		{
            			 				        		try
            			 				        		{
	                        					        		 String fileName = (String) remoteFile.get(first + i).get("fileName");
	                        					        		 File lf = new File(f.getPath()+"/"+fileName);
	                        							        File rf = new File(f.getPath()+"/."+fileName);
	                        							        if(!isInsideFolder(f, lf)||!isInsideFolder(f, rf))
	                        							        	continue;
	                        							        // Use the local copy if present, otherwise the hidden cache copy, downloading it when missing
	                        							        File file = null;
	                        							        // Neither copy: fetch the hidden copy and use it.
	                        							        // Plain only: also fetch the hidden copy when
	                        							        // autoRenameIfExist returns true, but show the plain
	                        							        // one. Hidden only: use it. Both: use the plain one.
	                        							        if(!lf.exists()&&!rf.exists())
	                        							        {
	                        										try {
	                        											ftp.javadownload(rf, ffile);
	                        										} catch (Exception e) {
	                        											e.printStackTrace();
	                        										} 	
	                        										file = rf;
	                        							        }
	                        							        else if(lf.exists()&&!rf.exists())
	                        							        {
	                           										  	if(ftp.autoRenameIfExist(lf, ffile.getSize()))
	                                									{
	                        										try {
	                        											ftp.javadownload(rf, ffile);
	                        										} catch (Exception e) {
	                        											e.printStackTrace();
	                        										} 	
	                                									}
	                        										file = lf;
	                        							        }
	                        							        else if(!lf.exists()&&rf.exists())
	                        							        {
	                        							        	file = rf;
	                        							        }
	                        							        else
	                        							        {
	                        										file = lf;
	                        							        }

	                								         	 // View changes are posted to the views because this
	                								         	 // code runs off the main thread. The tag is cleared
	                								         	 // together with the bitmap so the row is not filled
	                								         	 // again.
	                								         	 if(icon!=null&&icon.getTag()!=null&&getMIMEType(file).equals("image/*"))
	                                        		          	{   			
	            				        								Bitmap bmap = Util.getImageThumbnails(file.getPath(),Util.dip2px(context, 30), Util.dip2px(context, 45));
	            		            	          					final String exiftime = Util.getExifTime(file.getPath());
	            		            	          		            System.out.println("$$-"+file.getName());
	            		            	          		            final ImageView itmp = icon;
	            		            	          		            final Bitmap btmp = bmap;
            		            	          		            	final TextView hft = filetime;
	            		            	          		            SRefs.add(new SoftReference<Bitmap>(bmap));
	            					    						    	icon.post(new Runnable(){
	            					    						    			public void run(){
	            						    									itmp.setImageBitmap(btmp);
	            						    			                	          		itmp.setTag(null);
	            					    					    					SRefs.add(new SoftReference<Bitmap>(btmp));
	            					    					    			}
	            					    						     });		    					    						    		  
	            					    						    	// An EXIF time in yyyy:MM:dd HH:mm:ss form replaces
	            					    						    	// the listed time, shown as MM-dd HH:mm; without
	            					    						    	// EXIF data the listed time stays.
	            					    						    	filetime.post(new Runnable(){
	            					    						    			public void run(){
	            					    					    					try {
	            						    										if(exiftime!=null)
	            						    					                	{
		            					    					    					long t = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exiftime).getTime();
		            					    					    					SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");       
		            					    					    					hft.setText(formatter.format(new Date(t))+"   | ");
	            						    					                	}
	            					    					    				} catch (ParseException e) {
	            					    					    					e.printStackTrace();
	            					    					    				}
	            					    					    			}
	            					    						     });
	                                		        	          	}
	                                              		          	else if(icon!=null&&icon.getTag()!=null&&getMIMEType(file).equals("application/pdf"))
	                                              		          	{

	                                          				            	// PDF thumbnail from the cached path or made by
	                                          				            	// Util.PDF2JPG; its EXIF time, when present, updates
	                                          				            	// the row's time.
	                                          				            	String pf = file.getParent()+"/.thumb"+file.getName().substring(0,file.getName().lastIndexOf("."))+".jpg";
	                                          				            	Bitmap bmap = null;
	                                          				            	String exiftime = null;
	                                          				            	if(!(new File(pf).exists()))
	                                          				            	{
	                                          			        	          		String path = Util.PDF2JPG(file.getPath());
	                                          			        	          		if(path!=null)
	                                          			        	          		{
	                                          			        	          			bmap = Util.getImageThumbnails(path,Util.dip2px(context, 30), Util.dip2px(context, 45));
	                                          			        	          			exiftime = Util.getExifTime(path);
	                                          			        	          			SRefs.add(new SoftReference<Bitmap>(bmap));
	                                          			        	          		}
	                                          			        	          		else
	                                          			        	          		{
	                                          			        	          			icon.setImageDrawable(getResources().getDrawable(R.drawable.file));
	                                          			        	          		}
	                                          				            	}
	                                          				            	else
	                                          				            	{
	                                          			        	          		bmap = Util.getImageThumbnails(pf,Util.dip2px(context, 30), Util.dip2px(context, 45));
	                                          			        	          		exiftime = Util.getExifTime(pf);	
	                                          			        	          		SRefs.add(new SoftReference<Bitmap>(bmap));
	                                          				            	}
	                                          				            	// With no bitmap the icon keeps what it had, but the
	                                          				            	// time is still posted.
	                                          				            	if(bmap!=null)
	                                          				            	{
		                                          				            	final ImageView titmp = icon;
			            		            	          		            	final Bitmap tbtmp = bmap;
			            					    						    	icon.post(new Runnable(){
			            					    						    			public void run(){
			            						    									titmp.setImageBitmap(tbtmp);
			            						    			                	          		titmp.setTag(null);
			            					    					    					SRefs.add(new SoftReference<Bitmap>(tbtmp));
			            					    					    			}
			            					    						     });
	                                          				            	}
	                                          				            	final String hexiftime = exiftime;
	                                          				            	final TextView hft = filetime;
	                                          				            	filetime.post(new Runnable(){
	                                          				            		public void run(){
	                                          				            			try {
	                                            				            			if(hexiftime!=null)
	                                            				            			{
	                                            				            				long t = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(hexiftime).getTime();
	                                                				            		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");       
	                                                				            		hft.setText(formatter.format(new Date(t))+"   | ");		                                        			
	                                            				            			}
	                                            				            		} catch (ParseException e) {
	                                            							    	e.printStackTrace();
	                                            							  }
	                                          				            		}
	                                          				            	});
	                                              		          	}
	                                              		          	System.out.println("");
	            			 				        		}
			            				        				catch(Exception e)
			            				        				{
			            				        					e.printStackTrace();
			            				        				}
		            					   					}
         			        				}
         			        			}	
        			        			else
        			        			{
        			        				// Row views are not ready yet: wait, then retry through the list view
        			        				try {
        			        					// The retry waits 1 s and then reads child i from
        			        					// the activity's list view. first was taken before
        			        					// the wait, so if the list moved in the meantime the
        			        					// child may show another position.
        			        					Thread.sleep(1000);
        			        				} catch (InterruptedException e) {
        			        					e.printStackTrace();
        			        				}
        			        				System.out.println("vtmp.getChildAt( "+i+" )=null");
        			        				if(first+i<remoteFile.size())
        			        				{
             				        			LinearLayout layout = (LinearLayout) Scan.this.getListView().getChildAt(i);
             				        			System.out.println("5262->getListView-"+(Scan.this.getListView().getChildAt(i)==null));
             				        			if(layout!=null)
             				        			{
             				        			final ImageView icon = (ImageView) layout.findViewById(R.id.icon);
             				        			final TextView filetime = (TextView)layout.findViewById(R.id.file_time);
             				        			FTPFile ffile = (FTPFile) remoteFile.get(first + i).get("file");

             				        			if(remoteFile.get(first + i).get("file")!=null)
             				        			{
         				        					 String ext = ffile.getName().toLowerCase().substring(ffile.getName().lastIndexOf(".")+1);
         				        					 if(ext.equals("jpg")||ext.equals("png")||ext.equals("bmp")||ext.equals("gif")||ext.equals("jpeg")||ext.equals("pdf"))
         				        					 {
         			 						        		try
         			 						        		{
	                 					        		 String fileName = (String) remoteFile.get(first + i).get("fileName");
	                 					        		 File lf = new File(f.getPath()+"/"+fileName);
	                 							        File rf = new File(f.getPath()+"/."+fileName);
	                 							        if(!isInsideFolder(f, lf)||!isInsideFolder(f, rf))
	                 							        	continue;
	                 							        File file = null;
	                 							        if(!lf.exists()&&!rf.exists())
	                 							        {
	                 										try {
	                 											ftp.javadownload(rf, ffile);
	                 										} catch (Exception e) {
	                 											e.printStackTrace();
	                 										} 	
	                 										file = rf;
	                 							        }
	                 							        else if(lf.exists()&&!rf.exists())
	                 							        {

	                    										// In this retry pass a plain-only copy is shown
	                    										// without a size check and without a download.
	                    										file = lf;
	                 							        }
	                 							        else if(!lf.exists()&&rf.exists())
	                 							        {
	                 							        	file = rf;
	                 							        }
	                 							        else
	                 							        {
	                 										file = lf;
	                 							        }
         				        							
         				        								if(icon!=null&&icon.getTag()!=null&&getMIMEType(file).equals("image/*"))
             				        							{
	         				        								Bitmap bmap = Util.getImageThumbnails(file.getPath(),Util.dip2px(context, 30), Util.dip2px(context, 45));
	             		            	          					final String exiftime = Util.getExifTime(file.getPath());
	             		            	          		            System.out.println("$$-"+file.getName());
	             		            	          		            final ImageView itmp = icon;
	             		            	          		            final Bitmap btmp = bmap;
	             		            	          		            final TextView hft = filetime;
	             		            	          		            SRefs.add(new SoftReference<Bitmap>(bmap));
	             		            	          		            icon.post(new Runnable(){
	             						    						    			public void run(){
	                 						    									itmp.setImageBitmap(btmp);	
	                 						    			                	          		itmp.setTag(null);
	                 					    					    					SRefs.add(new SoftReference<Bitmap>(btmp));
             						    										}
	             						    						  });		    					    						    		  
	             		            	          		          filetime.post(new Runnable(){
	                 											    			public void run(){
	                 						    					    					try {
                 						    										if(exiftime!=null)
                 						    					                	{
		                 					    					    					long t = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exiftime).getTime();
		                 					    					    					SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");       
		                 					    					    					hft.setText(formatter.format(new Date(t))+"   | ");		                                        			
                 						    					                	}
	                 					    					    				} catch (ParseException e) {
	                 					    					    					e.printStackTrace();
	                 					    					    				}
	                 					    					    			}
	                 						    					  });
         				        								}
         				        								else if(icon!=null&&icon.getTag()!=null&&getMIMEType(file).equals("application/pdf"))
         				        								{
         				        									String pf = file.getParent()+"/.thumb"+file.getName().substring(0,file.getName().lastIndexOf("."))+".jpg";
         				        									Bitmap bmap;
         				        									String exiftime;
         				        									if(!(new File(pf).exists()))
         				        									{
         				        										String path = Util.PDF2JPG(file.getPath());
         				        										bmap = Util.getImageThumbnails(path,Util.dip2px(context, 30), Util.dip2px(context, 45));
         				        										exiftime = Util.getExifTime(path);
         				        									}
         				        									else
         				        									{
         				        										bmap = Util.getImageThumbnails(pf,Util.dip2px(context, 30), Util.dip2px(context, 45));
         				        										exiftime = Util.getExifTime(pf);
         				        									}
         				        									final ImageView titmp = icon;
         				        									final Bitmap tbtmp = bmap;
         				        									SRefs.add(new SoftReference<Bitmap>(bmap));
         				        									icon.post(new Runnable(){
         				        										public void run(){
         				        											titmp.setImageBitmap(tbtmp);
         				        											titmp.setTag(null);
         				        											SRefs.add(new SoftReference<Bitmap>(tbtmp));
         				        										}
         				        									});
         				        									final String hexiftime = exiftime;
         				        									final TextView hft = filetime;
         				        									filetime.post(new Runnable(){
         				        										public void run(){
         				        											try {
         				        												if(hexiftime!=null)
         				        												{
         				        													long t = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(hexiftime).getTime();
         				        													SimpleDateFormat formatter = new SimpleDateFormat("MM-dd HH:mm");
         				        													hft.setText(formatter.format(new Date(t))+"   | ");
         				        												}
         				        											} catch (ParseException e) {
         				        												e.printStackTrace();
         				        											}
         				        										}
         				        									});
         				        								}
         				        								System.out.println("");
         				        							}
         				        						catch(Exception e)
         				        						{
         				        							e.printStackTrace();
         				        						}
         				        					 }
         				        				}
             				        			}
        			        				}
        			        		}
        			        	}
        			        	catch(Exception e)
        			        	{
        			        		e.printStackTrace();
        			        	}
        					}							                			        	
        		        	// Sent once after all visible rows are done; it closes dialog 2.
        		        	handler.sendEmptyMessage(2);
        		        	long send = System.currentTimeMillis();
        		        	System.out.println("sstart - send = "+(send-sstart));               		        	
        			}
        		}).start();
            }
            
                break;
                   
        // While dragging or flinging, getView draws placeholders instead of thumbnails.
        case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
        	mBusy = true;
                break;
        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
        	mBusy = true;
                break;
        default:
                break;
        }

	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	  // Updated on every scroll callback. The index of the last visible row counts headers and the
	  // footer.
	  this.visibleItemCount = visibleItemCount;
      this.visibleLastIndex = firstVisibleItem + visibleItemCount -1;    

	}
	  /**
	   * Back never closes the activity directly; it runs the double-press check in exit().
	   */
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if (keyCode == KeyEvent.KEYCODE_BACK) {	          
		        	exit();
		        	return false;
	        } else {
	            return super.onKeyDown(keyCode, event);
	        }
	    }
	  /**
	   * The first press warns and opens a 2000 ms window. A second press within it sends the user
	   * to the home screen and ends the process with System.exit(0).
	   */
	  public void exit() {
	        if (!isExit) {
	            isExit = true;
	            Toast.makeText(getApplicationContext(), "Press again to exit the program !", Toast.LENGTH_SHORT).show();
	            mHandler.sendEmptyMessageDelayed(0, 2000);
	        } else {
	        	Intent intent = new Intent(Intent.ACTION_MAIN);
	        	intent.addCategory(Intent.CATEGORY_HOME);
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	startActivity(intent);

		    	System.exit(0);
		    	
	        }
	    }
    /**
     * Returns the platform API level.
     */
    private static int getSystemVersion(){ 
        return Build.VERSION.SDK_INT; 
    } 
    /**
     * The wake lock is acquired each time the activity returns to the front.
     */
    @Override
    protected void onResume() {
    	super.onResume();

    	wakeLock.acquire(); 
    	}

	/**
	 * View holder for a selection-mode row.
	 */
	static class ViewCheckList {
		ImageView icon;
		TextView fileName;
		TextView fileTime;
		TextView fileSize;
		CheckBox checkBox;
		ImageView img_icon;
		ImageView imgtag;
	}

	/**
	 * Side menu. Each item finishes this activity and starts its target with CLEAR_TOP, except the
	 * file item, which starts a new Scan on top without finishing this one.
	 */
	@Override
	public void onClick(View v) {
		Intent intent = null;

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

	/**
	 * Removes the cached copies made for a file name in the library folder: the page folder /.base
	 * read by GetPDFDataTask, where base drops the last 4 characters, and the thumbnails
	 * /.thumb<base>.jpg and /.thumb.<base>.jpg, where base drops everything from the last dot.
	 * scan.pdf gives /.scan, /.thumbscan.jpg and /.thumb.scan.jpg. The name must contain a dot and
	 * be at least 4 characters long, or substring throws.
	 */
	public void clearHideFile(String name) {
		File fdir = new File(context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/."
				+ name.substring(0, name.length() - 4));
		String thumb = context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/.thumb"
				+ name.substring(0, name.lastIndexOf(".")) + ".jpg";
		String ftpthumb = context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/.thumb."
				+ name.substring(0, name.lastIndexOf(".")) + ".jpg";
		File fthumb = new File(thumb);
		File ftpfthumb = new File(ftpthumb);

		if (fdir.exists())
			deleteDirectory(fdir.getPath());

		if (fthumb.exists())
			deleteFile(fthumb.getPath());

		if (ftpfthumb.exists())
			deleteFile(ftpfthumb.getPath());
	}

	/**
	 * Overrides Context.deleteFile, which takes a private file name, with a version that takes a
	 * full path. Every deleteFile call on this activity, including those in clearHideFile,
	 * therefore deletes by path. It returns true whenever a regular file was found, whether or not
	 * the delete succeeded.
	 */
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
	 * Selection-mode adapter over the activity's list. itemStatus holds one flag per row and is
	 * sized when the adapter is built. getItemStatus hands out that same array, which the toolbar
	 * buttons edit and then set back.
	 */
	class CheckModeAdapter extends BaseAdapter {

		LayoutInflater inflater = null;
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

		/**
		 * Flips the flag for one row and redraws the list.
		 */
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
		 * Works in two passes: count the set flags, then fill an array of that size in ascending
		 * order. Flags false, true, false, true give 1, 3; an empty or missing array gives an
		 * empty result.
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

		/**
		 * A row is disabled when its Tag value is one of the date headers in listTag.
		 */
		@Override
		public boolean isEnabled(int position) {
			String tag = (String) ((HashMap) getItem(position)).get("Tag");
			if (listTag.contains(tag))
				return false;
			return super.isEnabled(position);
		}

		/**
		 * convertView is never reused, so each call inflates a new header or check row. When the
		 * list is not scrolling, the thumbnail is decoded right here.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = null;
			String tag = (String) ((HashMap) getItem(position)).get("Tag");
			// 1. Create inflater
			if (inflater == null) {
				inflater = (LayoutInflater) mActivity
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			}
			if (listTag.contains(tag)) {
				view = inflater.inflate(R.layout.linetag, null);

				TextView itemtag = (TextView) view
						.findViewById(R.id.itemtag);
				itemtag.setText(tag);
				itemtag.setTextColor(Color.BLACK);
				view.setTag(tag);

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

				if (!mBusy) {
					File filef = (File) list.get(position).get("file");
					// For "/dir/scan.pdf" this is "/dir/.thumbscan.jpg", the same spelling
					// clearHideFile removes. A name without a dot (a folder) gives no base name.
					String pf = filef.getParent() + "/.thumb"
							+ filef.getName().substring(0, Math.max(0, filef.getName().lastIndexOf(".")))
							+ ".jpg";

					System.out.println( position + "\t@%-" + filef.getName());
					String type = getMIMEType(filef);
					if (type.equals("image/*")) {
						Bitmap bmap = Util.getImageThumbnails(filef.getPath(),Util.dip2px(context, 30.0F), Util.dip2px(context, 45.0F));
						viewHolder.icon.setImageBitmap(bmap);
						viewHolder.icon.setTag(null);
						SRefs.add(new SoftReference<Bitmap>(bmap));
					} else if (type.equals("application/pdf")) {
						if (!new File(pf).exists()) {
							String path = Util.PDF2JPG(filef.getPath());
							if (path != null) {
								Bitmap bmap = Util.getImageThumbnails(path, Util.dip2px(context, 30.0F),Util.dip2px(context, 45.0F));
								viewHolder.icon.setImageBitmap(bmap);
								SRefs.add(new SoftReference<Bitmap>(bmap));
							} else {
								viewHolder.icon
										.setImageDrawable(getResources()
												.getDrawable(R.drawable.file));
							}
						} else {
							Bitmap bmap = Util.getImageThumbnails(pf,Util.dip2px(context, 30.0F), Util.dip2px(context, 45.0F));
							System.out.println("pf-->" + pf);
							viewHolder.icon.setImageBitmap(bmap);
							SRefs.add(new SoftReference<Bitmap>(bmap));
						}
						viewHolder.icon.setTag(this);
					} else {
						viewHolder.icon.setImageDrawable(getResources()
								.getDrawable(R.drawable.file));
						viewHolder.icon.setTag(this);
					}

				} else {
					viewHolder.icon.setImageDrawable(getResources()
							.getDrawable(R.drawable.file));
					viewHolder.icon.setTag(this);
				}

				// img_icon holds a drawable resource id, read back through its string form.
				if (list.get(position).get("img_icon") != null) {
					viewHolder.img_icon.setImageDrawable(getResources()
							.getDrawable(
									Integer.parseInt(list.get(position).get(
											"img_icon")
											+ "")));
				}
				viewHolder
						.fileName
						.setText((String) list.get(position).get("fileName"));
				viewHolder
						.fileTime
						.setText(list.get(position).get("fileTime") != null ? (String) list
								.get(position).get("fileTime") : "");

				// A tagged file shows the tag mark and a bar after its size.
				boolean istagged = Util.isTagged(Scan.this,
						(String) list.get(position).get("fileName"));
				if (istagged) {
					viewHolder.imgtag.setVisibility(View.VISIBLE);
					viewHolder
							.fileSize
							.setText(list.get(position).get("fileSize") != null ? (String) list
									.get(position).get("fileSize")
									+ " | "
									: "");
				} else {
					viewHolder
							.fileSize
							.setText(list.get(position).get("fileSize") != null ? (String) list
									.get(position).get("fileSize")
									: "");
				}
				// Each row gets a listener bound to its own position before the checkbox is set
				// from itemStatus. Any state change from setChecked therefore writes the same
				// value back and refreshes the counter.
				viewHolder.checkBox
						.setOnCheckedChangeListener(new CheckBoxChangedListener(
								position));

				if (itemStatus[position]) {
					viewHolder.checkBox.setChecked(true);
				} else {
					viewHolder.checkBox.setChecked(false);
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
	 * Opens a PDF in GalleryShow as page images. params[0] is the file name, and params[1] is "0"
	 * for a local file or "1" for a remote one. The mode is also the request code, so
	 * onActivityResult reloads the tab whose number the child returns as its result.
	 */
	public class GetPDFDataTask extends AsyncTask<String, Void, Void> {

		@Override
		protected void onPreExecute() {
			System.out.println("pre-->>");
			try {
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
			// Page folder /.base in the library folder, where base is the name without its last 4
			// characters: scan.pdf gives /.scan. If that folder exists, its file names are the
			// pages and nothing is converted.
			File fs = new File(context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + "/."
					+ params[0].substring(0, params[0].length() - 4));
			if (fs.exists()) {
				// 读取目录
				System.out.println("读取目录:" + fs.getName());
				File[] files = fs.listFiles();
				for (int j = 0; j < files.length; j++) {
					flist.add(files[j].getName());
				}
			} else {
				// Otherwise a local PDF is read from its plain path, and a remote one from its
				// hidden copy when present, else from its plain copy. Util.JMJPDF2JPG converts it
				// and returns the page paths, of which only the file names are kept.
				String tpath = null;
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
					String name = path.substring(path.lastIndexOf("/") + 1,
							path.length());
					flist.add(name);
				}
			}
			bundle.putStringArrayList("locpdflist", flist);
			bundle.putString("pdftype", params[1]);
			System.out.println("Spath->" + fs.getName());
			bundle.putString("path", fs.getName());
			bundle.putInt("scrollpos", scrollpos);
			intent1.putExtras(bundle);
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The gallery is started from doInBackground, before onPostExecute removes dialog 0.
			startActivityForResult(intent1, Integer.parseInt(params[1]));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			removeDialog(0);// 移除对话框
		}
	}

	/**
	 * Reacts to the sliding layout's visibility broadcast. With the left pane shown it closes
	 * every popup. With it hidden it shows again the sort bar and whichever selection toolbar flag
	 * and sflag say was open.
	 */
	private class MenuStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.jalvirio.visiblestate")) {
				Boolean isLeftLayoutVisible = intent.getExtras().getBoolean(
						"isLeftLayoutVisible");// 获取落地覆盖层是隐藏还是显示状态
				System.out.println("isLeftLayoutVisible->"
						+ isLeftLayoutVisible);
				ll_conn.setVisibility(View.GONE);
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
						// SortBn is hidden only while the sort bar is open, so this shows that bar
						// again.
						if (!SortBn.isShown())
							pwtools.showAsDropDown(MobileMe);
					}

					LayoutInflater inflater = LayoutInflater.from(context);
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

	/**
	 * True when both dir/name and dir/.name stay inside dir after canonical resolution; for
	 * example, the name ../x.jpg fails. An IOException gives false.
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
	
	
	/**
	 * Remote selection adapter. Its itemStatus array is sized from the list at construction, and
	 * the remote toolbar edits it as it does for CheckModeAdapter.
	 */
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

		/**
		 * Header test against flistTag as last refreshed by getView.
		 */
		@Override
		public boolean isEnabled(int position) {
			HashMap hm = (HashMap) getItem(position);
			String tag = (String) hm.get("Tag");
			if (flistTag.contains(tag)) {
				return false;
			}
			return super.isEnabled(position);
		}

		/**
		 * Builds a selection row for a remote entry. When the list is not scrolling, a picture or
		 * PDF is fetched into the library folder inside getView, so the row is returned only after
		 * the download. Its thumbnail and EXIF time then replace the placeholder and the listed
		 * time.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			flistTag = ftp.getFlistTag();
			HashMap hm = (HashMap) getItem(position);
			String tag = (String) hm.get("Tag");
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
				holder.fileName.setText((String) flist.get(position).get(
						"fileName"));
				holder.icon.setImageDrawable(getResources().getDrawable(
						R.drawable.file));
				holder.icon.setTag(this);
				// Drawing a row also stores its entry in the activity's ffile field.
				ffile = (FTPFile) flist.get(position).get("file");
				if (ffile != null) {
					// 获取文件时间
					long time = ffile.getTimestamp().getTime().getTime();
					Date date = new Date(time);
					// 格式化为"月-天 小时：分"
					String s = new SimpleDateFormat("MM-dd  HH:mm").format(date);
					holder.fileTime.setText(s+"   | ");
				}
				String exiftime = null;
				// rfile缩略图的本地路径(.filename)，efile本地路径(filename)
				//是否显示缩略图？true-显示，false-不显示----由mBusy决定
				if (ffile != null) {
					String type = ffile.getName().toLowerCase().substring(ffile.getName().lastIndexOf(".") + 1);
					File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
					if (!f.exists()) {
						f.mkdirs();
					}
					if (!ffile.isDirectory()) {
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
								// Both copies: use the plain one. Plain only: if the sizes differ,
								// fetch the hidden copy and use it, or the plain one when the
								// fetch fails; if they match, use the plain one. Neither: fetch
								// and use the hidden copy. Hidden only: use it.
								if (efile.exists() && rfile.exists()) {
									real = efile;
								} else if (efile.exists() && !rfile.exists()) {
									if (efile.length() != ffile.getSize()) {
										try {
											ftp.javadownload(rfile, ffile);
											real = rfile;
										} catch (Exception e) {
											e.printStackTrace();
											// no fresh copy: the plain one is previewed
											real = efile;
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
								holder.icon.setImageBitmap(b);
								holder.icon.setTag(null);
								
							} 
							else if (type.equals("pdf")) {
								// Thumbnail path <parent>/.thumb<base>.jpg next to the chosen
								// copy. For a hidden copy .a.pdf this gives /.thumb.a.jpg, the
								// spelling that clearHideFile removes.
								String pf = real.getParent() + "/.thumb" + real.getName().substring(0, real.getName().lastIndexOf(".")) + ".jpg";
								File pfile = new File(pf);
								if(!pfile.exists()) {
									String path = Util.PDF2JPG(real.getPath());
									if(path != null) {
										Bitmap b = Util.getImageThumbnails(path,
												Util.dip2px(context, 30),
												Util.dip2px(context, 45));
										exiftime = Util.getExifTime(path);
										holder.icon.setImageBitmap(b);
										SRefs.add(new SoftReference<Bitmap>(b));// 保存缩略图的软引用
									}
									else
										holder.icon.setImageDrawable(getResources().getDrawable(R.drawable.file));
								}
								else {
									Bitmap b = Util.getImageThumbnails(pf,
											Util.dip2px(context, 30),
											Util.dip2px(context, 45));
									exiftime = Util.getExifTime(pf);
									holder.icon.setImageBitmap(b);
									SRefs.add(new SoftReference<Bitmap>(b));// 保存缩略图的软引用
									System.out.println("pf-->>" + pf);
								}
								holder.icon.setTag(this);
							} else {
								holder.icon.setImageDrawable(getResources()
										.getDrawable(R.drawable.file));
								holder.icon.setTag(this);
							}
						}
						// The type badge covers only JPEG and PDF.
						if (type.equals("jpg") || type.equals("jpeg")) {
							holder.img_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_jpg));
						}
						else if(type.equals("pdf")) {
							holder.img_icon.setImageDrawable(getResources().getDrawable(R.drawable.icon_pdf));
						}
						holder.fileSize.setText(Util.getFormatSize(ffile.getSize()));// 转换文件大小
						if (exiftime != null) {
							try {
								// An EXIF time in yyyy:MM:dd HH:mm:ss form is shown as MM-dd HH:mm
								// in place of the server time.
								long ltime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(exiftime).getTime(); // 字符串类型转时间
								String s1 = new SimpleDateFormat("MM-dd HH:mm")
								.format(new Date(ltime));
								holder.fileTime.setText(s1+"   | ");
							} catch (ParseException e) {
								e.printStackTrace();
							}
						}
					} else {
						// Folders show the folder icon decoded in the constructor, with no size or
						// time.
						holder.icon.setImageBitmap(this.icon1);
						holder.fileSize.setText("");
						holder.fileTime.setText("");
					}
					// Only rows with an FTPFile get a checkbox listener and a checkbox state.
					holder.checkBox
							.setOnCheckedChangeListener(new CheckBoxChangedListener(
									position));
					if (this.itemStatus[position]) {
						holder.checkBox.setChecked(true);
					} else {
						holder.checkBox.setChecked(false);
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
	 * Cursor adapter for tag search rows. bindView shows column 0, the tag aliased as _id, and
	 * stores it as the row's view tag, which searchtaglistener reads. runQueryOnBackgroundThread
	 * runs a tag prefix query on the db field; a null constraint gives a null cursor.
	 */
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
			if (constraint != null) {
				tag_str = "tag like ?";

				c = db.query(
						"tag_info",
						new String[] { "tag as _id",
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

	/**
	 * View holders for normal file rows and for date header rows.
	 */
	static class ViewNormalList {

		TextView fileName;
		TextView fileTime;
		TextView fileSize;
		ImageView icon;
		ImageView img_icon;
		ImageView imgtag;
		ImageView imbnMenu;

	}

	static class ViewNormaltag {
		TextView itemtag;
	}

	/**
	 * Adapter for the normal list. Its own list field hides the activity's, so it keeps showing
	 * the list it was built with even after the activity's field changes.
	 */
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
		 * Builds either a header row or a file row with an expandable menu of four entries.
		 * convertView is not reused. The menu grid starts hidden; the arrow button opens it and
		 * records this row as the one to collapse next.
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
				// Thumbnail rule. Pictures are decoded and their tag cleared. PDFs use the cached
				// thumbnail or one made by Util.PDF2JPG and keep a non-null tag. Other files, and
				// every row drawn while scrolling, get the generic icon and a non-null tag.
				if (!mBusy) {

					File filef = (File) list.get(position).get("file");
					// Cached PDF thumbnail: <parent>/.thumb<basename>.jpg (no base name for a folder)
					String pf = filef.getParent();
					pf += "/.thumb"
							+ filef.getName().substring(0,
									Math.max(0, filef.getName().lastIndexOf(".")));
					pf = pf + ".jpg";
					String type = getMIMEType(filef);
					Bitmap bmap;
					if (type.equals("image/*")) {
						bmap = Util.getImageThumbnails(filef.getPath(), Util
								.dip2px(context, 30), Util.dip2px(context, 45));

						System.out.println(position + "\t@@-" + filef.getName());
						viewHolder.icon.setImageBitmap(bmap);
						SRefs.add(new SoftReference<Bitmap>(bmap));
						viewHolder.icon.setTag(null);

					} else if (type.equals("application/pdf")) {
						if (!new File(pf).exists()) {
							String path = Util.PDF2JPG(filef.getPath());
							if (path != null) {
								bmap = Util.getImageThumbnails(path, Util
										.dip2px(context, 30), Util.dip2px(
										context, 45));

								viewHolder.icon.setImageBitmap(bmap);
								SRefs.add(new SoftReference<Bitmap>(bmap));
							} else {
								viewHolder.icon.setImageDrawable(getResources()
										.getDrawable(R.drawable.file));
							}

						} else {
							bmap = Util.getImageThumbnails(pf, Util.dip2px(
									context, 30), Util.dip2px(context, 45));
							System.out.println("pf->" + pf);
							viewHolder.icon.setImageBitmap(bmap);
							SRefs.add(new SoftReference<Bitmap>(bmap));
						}
						viewHolder.icon.setTag(this);

					} else {
						viewHolder.icon.setImageDrawable(getResources()
								.getDrawable(R.drawable.file));
						viewHolder.icon.setTag(this);
					}
				} else {
					viewHolder.icon.setImageDrawable(getResources()
							.getDrawable(R.drawable.file));
					viewHolder.icon.setTag(this);
				}
				if (list.get(position).get("img_icon") != null) {
					viewHolder.img_icon.setImageDrawable(getResources()
							.getDrawable(
									Integer.parseInt(""
											+ list.get(position).get("img_icon"))));
				}
				viewHolder.fileName.setText((String) list.get(position).get(
						"fileName"));
				viewHolder.fileTime.setText(list.get(position).get("fileTime") != null ? (String) list
						.get(position).get("fileTime")
						: "");
				boolean istagged = Util.isTagged(Scan.this, (String) list.get(
						position).get("fileName"));
				if (istagged) {
					viewHolder.imgtag.setVisibility(View.VISIBLE);

					viewHolder.fileSize
							.setText(list.get(position).get("fileSize") != null ? (String) list
									.get(position).get("fileSize")
									+ " | "
									: "");

				} else {

					viewHolder.fileSize
							.setText(list.get(position).get("fileSize") != null ? (String) list
									.get(position).get("fileSize")
									: "");
				}

				vi = v;
				GridView grid1 = (GridView) v.findViewById(R.id.menuGridChange);
				// One column per menu entry, four here.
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
				// The menu entries act on the activity's file field, which the arrow tap sets to
				// this row's file before the grid opens.
				grid1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int location, long id) {

						switch (location) {
						case 0:
							String loc_ssid = preferences.getString("loc_ssid",
									"");
							String loc_pwd = preferences.getString("loc_pwd",
									"");

							// In this menu an empty internet password stops the share.
							if (loc_pwd.equals("")) {
								Toast
										.makeText(
												context,
												"Please tap Home/Setting menu, and then choose the network to connect internet！",
												3).show();
								break;
							}

							WifiUtil wu = new WifiUtil(Scan.this);
							// On mobile data the first tap asks. YES sets ChargesAgreed and
							// repeats the item click at the same location, and that second pass
							// clears it and shares.
							IsShare = false;
							if (!wu.getmWifiManager().isWifiEnabled()
									&& wu.Is3GConnected()) {
								if (ChargesAgreed) {
									ChargesAgreed = false;
									IsShare = true;
								} else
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
														ChargesAgreed = true;
														parent.performItemClick(view, location, id);
													}
												}).show();
							} else if (wu.getmWifiManager().isWifiEnabled()) {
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
													// Files lose their tag rows and cached hidden copies
													// before deletion; folders go through deleteDir. The
													// MobileMe click then re-lists the root.
													if (file.isFile()) {
														DelTagByFile(file
																.getPath());
														clearHideFile(file
																.getName());
														file.delete();
														MobileMe.performClick();
														Toast
																.makeText(
																		context,
																		"Deleted successfully！",
																		Toast.LENGTH_SHORT)
																.show();
													}
													else {
														deleteDir(file);
														MobileMe
																.performClick();
														Toast
																.makeText(
																		context,
																		"Deleted successfully！",
																		Toast.LENGTH_SHORT)
																.show();
													}

												}
											}).create();
							ad.show();

							break;
						case 2:
							// AddTag gets the file and scrollpos; request code 0 routes its result
							// to a tab reload.
							Intent tintent = new Intent(Scan.this, AddTag.class);
							Bundle tbundle = new Bundle();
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
							startActivityForResult(intent, 1);
							break;

						}

					}

				});

				viewHolder.imbnMenu
						.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {

								// Stores this row's file, collapses a different row's menu that
								// was opened earlier, and then toggles this row's menu.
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
								// isShown is false while the grid or any of its ancestors is
								// hidden.
								if (!ll_grid.isShown()) {
									ll_grid.setVisibility(View.VISIBLE);
									((ImageView) v)
											.setImageResource(R.drawable.list_arrow_open_b);
								} else {
									ll_grid.setVisibility(View.GONE);
									((ImageView) v)
											.setImageResource(R.drawable.list_arrow_open_a);
								}
								v_position = position;
								v_tmp = vi;

							}
						});

			} else {
				// Date header row.
				v = inflater.inflate(R.layout.linetag, null);

				ViewNormaltag viewTagHolder = new ViewNormaltag();
				viewTagHolder.itemtag = (TextView) v.findViewById(R.id.itemtag);
				viewTagHolder.itemtag.setText(tag);
				viewTagHolder.itemtag.setTextColor(Color.BLACK);
				v.setTag(viewTagHolder);

			}

			return v;

		}
	};

	/**
	 * Adapter for the remote list. When the list is not scrolling, each file row starts its own
	 * worker, which fetches a cached copy and posts a thumbnail and EXIF time. Each row also
	 * carries a menu of three entries: save, delete and details.
	 */
	class RemoteAdapter extends BaseAdapter {
		private List<Map<String, Object>> flist = new ArrayList<Map<String, Object>>();
		private LayoutInflater inflater;
		private Bitmap icon1;
		private Bitmap icon2;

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
			String tag = (String) ((HashMap) getItem(position)).get("Tag");
			if (flistTag.contains(tag)) {
				return false;
			}
			return super.isEnabled(position);
		}

		@Override
		public View getView(final int position, final View convertView,
				ViewGroup parent) {
			// The header strings are read from the FTP object at every draw, and the row's entry
			// is stored in the activity's ffile field.
			flistTag = ftp.getFlistTag();
			HashMap hm = (HashMap) getItem(position);
			final String tag = (String) hm.get("Tag");

			if (!flistTag.contains(tag)) {
				final View itemRoot = inflater.inflate(R.layout.line, null);

				final LinearLayout ll_fgrid = (LinearLayout) itemRoot.findViewById(R.id.menu1);
				ll_fgrid.setBackgroundResource(R.drawable.listing_bg_open);	
				ll_fgrid.setVisibility(View.GONE);
				final ViewHolder viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView) itemRoot.findViewById(R.id.icon);
				viewHolder.img_icon = (ImageView) itemRoot.findViewById(R.id.img_icon);				
				viewHolder.fileName = (TextView) itemRoot
						.findViewById(R.id.file_name);
				viewHolder.fileTime = (TextView) itemRoot
						.findViewById(R.id.file_time);
				viewHolder.fileSize = (TextView) itemRoot
						.findViewById(R.id.file_size);
				viewHolder.imbnMenu = (ImageView) itemRoot.findViewById(R.id.imbn_menu);
				itemRoot.setTag(viewHolder);
			
				viewHolder.fileName.setText((String) flist.get(position).get("fileName"));
				viewHolder.icon.setImageDrawable(getResources().getDrawable(
						R.drawable.file));
				viewHolder.icon.setTag(this);
				
				ffile = (FTPFile) flist.get(position).get("file");
				if (ffile != null) {
					final String type = ffile.getName().toLowerCase()
							.substring(ffile.getName().lastIndexOf(".") + 1);

					final File folder = new File(
							getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
					if (!folder.exists()) {
						folder.mkdirs();
					}
					if (!ffile.isDirectory()) {
						// Every worker ends with message 2, and the first one to finish removes
						// dialog 2, even if others are still running.
						if (!mBusy) {
							showDialog(2);
							
							final String typeTmp = type;
							final File folderTmp = folder;
							final ViewHolder holderTmp = viewHolder;							
							final FTPFile ftfile = ffile;
							new Thread(new Runnable() {
								@Override
								public void run() {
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

											// Neither copy: fetch the hidden copy. Plain only with
											// a different size: fetch the hidden copy, then
											// clearHideFile drops the old page folder and
											// thumbnails so they are rebuilt. Plain only with the
											// same size: use the plain copy. Hidden only, or both:
											// use the hidden copy.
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
											
											// One retry: a hidden copy that does not decode is
											// deleted, fetched again and decoded once more.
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
											SRefs.add(new SoftReference<Bitmap>(bmap));
											
											holderTmp.icon.post(new Runnable() {
												
												@Override
												public void run() {
													iconTmp.setImageBitmap(bitmapTmp);
													iconTmp.setTag(null);
													SRefs.add(new SoftReference<Bitmap>(bitmapTmp));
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
										} else if (real != null && getMIMEType(real).equals(
												"application/pdf")) {
											
											Bitmap bmap=null;
											String pf = real.getParent()+"/.thumb"+real.getName().substring(0, real.getName().lastIndexOf("."))+".jpg";
											
											if (!new File(pf).exists()) {
												// Util.PDF2JPG is tried twice; if both calls return
												// null, a placeholder icon is posted.
												String rstr = Util.PDF2JPG(real.getPath());
												if (rstr != null) {
													bmap=Util.getImageThumbnails(rstr,
															Util.dip2px(context, 30),
															Util.dip2px(context, 45));
												} else {
													String path = Util.PDF2JPG(real.getPath());
													if (path != null) {														
														bmap = Util.getImageThumbnails(path,
																Util.dip2px(context, 30),
																Util.dip2px(context, 45));
														SRefs.add(new SoftReference<Bitmap>(bmap));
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
												SRefs.add(new SoftReference<Bitmap>(bmap));	
												System.out.println("pf->>"+pf);
												}														
											
											if(bmap!=null){
												final ImageView iconTmp=holderTmp.icon;
												final Bitmap bitmapTmp=bmap;
												// The EXIF time is read from the cached thumbnail
												// path pf.
												final String hexiftime=Util.getExifTime(pf);
												final TextView timeTmp=holderTmp.fileTime;
												holderTmp.icon.post(new Runnable() {
													
													@Override
													public void run() {
														iconTmp.setImageBitmap(bitmapTmp);
														iconTmp.setTag(null);
														SRefs.add(new SoftReference<Bitmap>(bitmapTmp));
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
											// Inside the Runnable, this refers to the Runnable
											// itself, so the tag is set to a non-null value.
											holderTmp.icon.setTag(this);
										}
										
									}
									handler.sendEmptyMessage(2);
								}
							}).start();
						}
						
						// The badge, size and server time are set before the worker finishes; an
						// EXIF time that arrives later replaces the time.
						if (type.equals("jpg")||type.equals("jpeg")) {
							viewHolder.img_icon.setImageDrawable(getResources().
									getDrawable(R.drawable.icon_jpg));
						} else if (type.equals("pdf")) {
							viewHolder.img_icon.setImageDrawable(getResources().
									getDrawable(R.drawable.icon_pdf));
						} 
						viewHolder.fileSize.setText(Util.getFormatSize(ffile
								.getSize()));
						Date date = new Date(ffile.getTimestamp().getTime()
								.getTime());
						viewHolder.fileTime.setText(new SimpleDateFormat(
								"MM-dd  HH:mm").format(date)+"   | ");

					} else {
						viewHolder.icon.setImageBitmap(icon1);
						viewHolder.fileSize.setText("");
						viewHolder.fileTime.setText("");
					}
				
				}
				// Three-column menu grid matching ftitle and fresArray.
				final GridView fgrid = (GridView) itemRoot.findViewById(R.id.menuGridChange);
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
				final int row = position;
				fgrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The entries act on this row's file, kept here: rows drawn since its menu
						// opened, or while a download runs or the delete dialog shows, set the
						// activity's ffile to theirs.
						final FTPFile ffile = (FTPFile) flist.get(row).get("file");
						switch (position) {

						case 0:
							File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
							try {
								String name = ffile.getName();
								File lf = new File(f.getPath() + "/" + name);
								File rf = new File(f.getPath() + "/." + name);
								// A name that would resolve outside the library folder is ignored.
								if (!isWithin(f, name)) {
									break;
								}
								// Same save rule as the popup menu. If only the plain copy exists,
								// it is downloaded again when autoRenameIfExist allows. If only
								// the hidden copy exists, it is renamed. Otherwise a worker
								// downloads into the plain path.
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
														// When Util.getVersion() is 9 or less the file is
														// deleted over FTP by working-directory path;
														// otherwise over HTTP by name. The cached copies are
														// cleared either way, and the remote list is
														// reloaded.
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
							    // Stores this row's entry in ffile and toggles its menu in the
							    // same way as the local rows.
							    ffile=(FTPFile) flist.get(position).get("file");					
								if(v_position!=-1 && v_position!=position) {
									ImageView iv_tmp = (ImageView)v_tmp.findViewById(R.id.imbn_menu);
									LinearLayout ll_tmp= (LinearLayout)v_tmp.findViewById(R.id.menu1);
									ll_tmp.setVisibility(View.GONE);
									iv_tmp.setImageResource(R.drawable.list_arrow_open_a);
								}
															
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
					// Header row showing its date string; its view tag is that string.
					final View itemRoot = inflater.inflate(R.layout.linetag, null);
					final TextView itemtag = (TextView) itemRoot.findViewById(R.id.itemtag);
					itemtag.setText(tag);
					itemtag.setTextColor(Color.BLACK);
					itemRoot.setTag(tag);
					return itemRoot;
				}	
		}

		/**
		 * View holder for a remote row.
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
