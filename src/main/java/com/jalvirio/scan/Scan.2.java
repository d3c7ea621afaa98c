package com.jalvirio.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirio.drag.DragList;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;
import com.jalvirio.scan.util.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Activity that lists files in two modes chosen by flag. In local mode (0) it lists entries of the
 * root folder. In remote mode (1) it lists files fetched through ftp over the remembered Wi-Fi
 * network. It also offers sort and type filters, multi-select actions and tag search.
 */
public class Scan extends ListActivity implements AbsListView.OnScrollListener, View.OnClickListener {
    private Context context;

    private View view;
    private View fview;
    private View footertoolview;
    private View ffootertoolview;
    private AutoCompleteTextView actv;
    private ImageView bn_home;
    private SlidingLayout slidingLayout;

    private Button skyWiFi;
    private Button MobileMe;
    private ImageButton SortBn;
    private Button SwitchBn;

    private ListView listMain;
    SQLiteDatabase db;
    private LinearLayout ll_select;
    private TextView tv_select;
    private File file;
    private FTPFile ffile;
    private ArrayList<String> ftppiclist;
    private ArrayList<String> ftppictime;
    private ArrayList<String> ftppicsize;
    private ArrayList<String> locpiclist;

    private List<Map<String, Object>> remoteFile;

    private PopupWindow pw = null;
    private PopupWindow pwtool = null;
    private PopupWindow fpwtool = null;
    private PopupWindow fpw = null;
    private PopupWindow pwtools = null;
    private ProgressDialog dialog1;

    /**
     * Shared between a toolbar click and its confirmation dialog. The dialog reads the value
     * current when it is answered.
     */
    private int[] selectedItemIndexes;
    /**
     * Also read by the background download thread.
     */
    private int[] fselectedItemIndexes;
    private int fsize;
    private int size;
    private int scrollpos;

    private SharedPreferences preferences;

    /**
     * resArray and title are parallel arrays, and grid position equals their index. The local menu
     * switch relies on this order: 0 Share, 1 Delete, 2 Add Tag, 3 Detail.
     */
    private int[] resArray = {R.drawable.icon_share, R.drawable.icon_delete, R.drawable.icon_tag, R.drawable.icon_info};
    private String[] title = {"Share", "Delete", "Add Tag", "Detail"};
    /**
     * Parallel arrays for the remote menu, read in the same way: 0 save, 1 delete, 2 detail.
     */
    private int[] fresArray = {R.drawable.icon_savetolibrary, R.drawable.icon_delete, R.drawable.icon_info};
    private String[] ftitle = {"Save to Mydocs", "Delete", "Detail"};
    private AdapterView.OnItemClickListener listener;
    private AdapterView.OnItemClickListener searchtaglistener;

    private boolean mBusy = false;

    /**
     * 1 sorts by date and 2 by size. Both tabs reset it to 1.
     */
    private int sort = 1;
    /**
     * 0 all files, 1 PDF only, 2 JPG only. Both tabs reset it to 0.
     */
    private int filter = 0;
    /**
     * 0 for local mode and 1 for remote mode. Click handlers branch on it.
     */
    private int flag = 0;
    /**
     * 1 while the multi-select toolbar is active. Cancel and the local tab set it back to 0.
     */
    private int sflag = 0;
    private boolean IsShare = false;

    ListView listView;

    File root;
    File currentParent;
    File[] currentFiles;

    List<Map<String, Object>> list;
    CheckModeAdapter checkmode;
    MultipleRemoteAdapter multipleremote;
    NormalModeAdapter normalmode;

    private FTP ftp;
    private String currentPath;
    private View tools;
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    Activity mActivity;
    private LinearLayout ll_conn;
    private LinearLayout ll_wifi;

    /**
     * Builds both menus and all listeners, then shows the local root. When the intent extras carry
     * type "1", it switches to the remote view shortly after creation.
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
        // setTheme comes before super.onCreate and setContentView so the theme applies to the
        // views inflated below.
        setTheme(R.style.Theme_1);

        super.onCreate(savedInstanceState);
        context = this;
        preferences = context.getSharedPreferences("config", MODE_PRIVATE);
        //获取当前的Activity
        mActivity = this;
        // The root folder path comes from a string resource. It is created if missing, and a
        // failure of mkdirs is not checked here.
        root = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
        if (!root.exists()) {
            root.mkdirs();
        }
        setContentView(net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample);
        slidingLayout = (SlidingLayout) findViewById(R.id.slidingLayout);
        bn_home = (ImageView) findViewById(R.id.bn_home);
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
        // The wake lock is only created here, not acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "spower Lock");
        searchtaglistener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each tag row's view tag must hold the tag text. getListByTag receives its string
                // form.
                list = getListByTag(view.getTag().toString());
                normalmode = new NormalModeAdapter(list);
                listView.setAdapter(normalmode);
                System.out.println("--listener8");
                // Taps go back to the normal listener once the files for a tag are shown.
                listView.setOnItemClickListener(listener);
            }
        };
        listener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (flag == 0) {
                    // Local rows are HashMaps whose "file" entry is a File. Rows without one, and
                    // directories, fall to the else branch.
                    HashMap<String, Object> chm = (HashMap<String, Object>) parent.getItemAtPosition(position);
                    File cfile = (File) chm.get("file");
                    if (cfile != null && cfile.isFile()) {
                        // The extension check is case-insensitive, so "SCAN.JPG" opens in the
                        // gallery.
                        if (cfile.getName().toLowerCase().endsWith(".jpg") || cfile.getName().toLowerCase().endsWith(".jpeg") || cfile.getName().toLowerCase().endsWith(".png") || cfile.getName().toLowerCase().endsWith(".bmp") || cfile.getName().toLowerCase().endsWith(".gif")) {
                            Intent intent = new Intent(Scan.this, GalleryShow.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("locpiclist", locpiclist);
                            bundle.putString("img", cfile.getName());
                            bundle.putString("type", "0");
                            bundle.putInt("scrollpos", scrollpos);
                            intent.putExtras(bundle);
                            // CLEAR_TOP reuses a gallery already on the back stack instead of
                            // stacking another.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, 0);
                        } else if (cfile.getName().toLowerCase().endsWith(".pdf")) {
                            // The second argument tells GetPDFDataTask where the file is: "0"
                            // means local, "1" means remote.
                            new GetPDFDataTask().execute(new String[]{cfile.getName(), "0"});
                        } else {
                            openFile(cfile);
                        }
                    } else {
                        // position is used directly as an index into currentFiles. This opens the
                        // tapped directory only while the rows of list stay in the same order as
                        // currentFiles.
                        File[] tmp = currentFiles[position].listFiles(new filefilter());
                        if (tmp != null && tmp.length != 0) {
                            // currentParent is updated only when the directory lists at least one
                            // entry. An empty or unreadable directory leaves the current listing
                            // and parent unchanged.
                            currentParent = currentFiles[position];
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
                    // In remote mode the row position indexes remoteFile, so remoteFile must be
                    // the list currently shown by listMain.
                    ffile = (FTPFile) remoteFile.get(position).get("file");
                    if (ffile.isFile()) {
                        final File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
                        if (ffile.getName().toLowerCase().endsWith(".jpg") || ffile.getName().toLowerCase().endsWith(".jpeg") || ffile.getName().toLowerCase().endsWith(".png") || ffile.getName().toLowerCase().endsWith(".bmp") || ffile.getName().toLowerCase().endsWith(".gif")) {
                            String type = null;
                            try {
                                String name = ffile.getName();
                                File lf = new File(f.getPath() + "/" + name);
                                File rf = new File(f.getPath() + "/." + name);
                                if (lf.exists() && !rf.exists()) {
                                    type = "1";
                                } else if (!lf.exists() && rf.exists()) {
                                    type = "1";
                                } else {
                                    type = "1";
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = new Intent(Scan.this, GalleryShow.class);
                            Bundle bundle = new Bundle();
                            // The three lists are read from ftp at tap time and handed to the
                            // gallery together. Index i in each list describes the same remote
                            // picture.
                            ftppiclist = ftp.getFtppiclist();
                            ftppictime = ftp.getFtppictime();
                            ftppicsize = ftp.getFtppicsize();
                            bundle.putStringArrayList("ftppiclist", ftppiclist);
                            bundle.putStringArrayList("ftppictime", ftppictime);
                            bundle.putStringArrayList("ftppicsize", ftppicsize);
                            bundle.putString("img", ffile.getName());
                            // The FTPFile is passed as a Serializable extra, so the gallery gets
                            // its own copy of the object.
                            bundle.putSerializable("file", ffile);
                            bundle.putString("type", type);
                            bundle.putInt("scrollpos", scrollpos);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 0);
                            // Remote mode is cleared as soon as the gallery is launched. Taps
                            // after returning go through the local branch until skyWiFi sets flag
                            // back to 1.
                            flag = 0;
                        } else {
                            ffile = (FTPFile) remoteFile.get(position).get("file");
                            final File trf = new File(f.getPath() + "/" + ffile.getName());
                            final File tef = new File(f.getPath() + "/." + ffile.getName());
                            // Either the plain copy or the dot-prefixed copy is checked against
                            // the remote size. If either passes, the file opens locally without a
                            // download prompt.
                            if (ftp.IsExist(trf, ffile.getSize()) || ftp.IsExist(tef, ffile.getSize())) {
                                if (ffile.getName().toLowerCase().endsWith(".pdf")) {
                                    new GetPDFDataTask().execute(new String[]{ffile.getName(), "1"});
                                } else {
                                    // Prefers the plain copy when it exists and falls back to the
                                    // dot-prefixed one.
                                    openFile(new File(f.getPath() + "/" + ffile.getName()).exists() ? new File(f.getPath() + "/" + ffile.getName()) : new File(f.getPath() + "/." + ffile.getName()));
                                }
                            } else {
                                // The "Ok" button sits in the negative slot and starts the
                                // download. The "Cancel" button in the positive slot does nothing.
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
                                            showDialog(4);
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // This local flag shadows the field that holds
                                                    // local/remote mode. It only records whether the
                                                    // file is ready to open. It starts true, so if the
                                                    // file already exists and autoRenameIfExist returns
                                                    // false, nothing is downloaded and the existing
                                                    // local copy is opened.
                                                    boolean flag = true;
                                                    ffile = (FTPFile) remoteFile.get(position).get("file");
                                                    final File rf = new File(f.getPath() + "/" + ffile.getName());
                                                    try {
                                                        // A name that resolves outside the download folder
                                                        // is reported as failure (message 0) without any
                                                        // download.
                                                        if (!isInsideFolder(f, rf)) {
                                                            flag = false;
                                                        } else if (rf.exists()) {
                                                            if (ftp.autoRenameIfExist(rf, ffile.getSize())) {
                                                                try {
                                                                    flag = ftp.javadownload(rf, ffile);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        } else {
                                                            flag = ftp.javadownload(rf, ffile);
                                                        }
                                                    } catch (Exception e1) {
                                                        e1.printStackTrace();
                                                    }
                                                    // Message 4 is sent to handler on success and
                                                    // message 0 on failure. showDialog(4) above is the
                                                    // dialog shown while this thread runs.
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
                        List<Map<String, Object>> tmp = null;
                        try {
                            // When the working directory is the fixed media path, the child is
                            // entered by its relative name. Otherwise the full path is built from
                            // the working directory. Either way, the directory is changed only
                            // after a non-empty listing, so an empty or unreadable folder leaves
                            // the client where it was.
                            if (ftp.getWorkingDirectory().equals("/tmp/ftp/SDdisk/dcim/100media")) {
                                tmp = ftp.listFiles(ffile.getName() + "/", filter, sort);
                                currentPath = ffile.getName() + "/";
                                remoteFile = tmp;
                            } else {
                                tmp = ftp.listFiles(ffile.getName() + "/", filter, sort);
                                currentPath = ftp.getWorkingDirectory() + "/" + ffile.getName() + "/";
                                remoteFile = tmp;
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                        if (tmp != null && tmp.size() != 0) {
                            RemoteAdapter adapter = new RemoteAdapter(context, tmp);
                            listMain.setAdapter(adapter);
                            try {
                                // Changes directory after the adapter is set. A failure here is
                                // only logged, so the list can show a folder the client is not in.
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


        LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.menu, null);
        GridView grid1 = (GridView) view.findViewById(R.id.menuGridChange);

        //生成数据
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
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
                        String loc_ssid = preferences.getString("loc_ssid", "");
                        String loc_pwd = preferences.getString("loc_pwd", "");
                        if (loc_pwd.equals("")) {
                            Toast.makeText(Scan.this.context, "Please tap Home/Setting menu, and then choose the network to connect internet！", 3).show();
                        }
                        WifiUtil wu = new WifiUtil(Scan.this);
                        // Same guard as the remote tab: Wi-Fi is enabled only when it is off and
                        // not already in WIFI_STATE_ENABLING (2).
                        if (!wu.getmWifiManager().isWifiEnabled() && wu.getmWifiManager().getWifiState() != 2) {
                            wu.getmWifiManager().setWifiEnabled(true);
                        }
                        // The ftp session is closed when the phone is on a network other than
                        // loc_ssid and is about to be switched to it.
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
                        // Connect is attempted when the current SSID differs from loc_ssid or is
                        // unknown.
                        if ((wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)) || wu.getSSID() == null) {
                            wu.Connect(loc_ssid, loc_pwd, type);
                        }
                        Intent share = new Intent(Intent.ACTION_SEND);
                        // The single-item menu acts on the field file, which must be set before pw
                        // is shown.
                        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        share.setType("image/*");
                        startActivity(Intent.createChooser(share, "Share picture via"));
                        // pw is dismissed at the end of every case, so it must be non-null
                        // whenever this grid is clicked.
                        pw.dismiss();
                        break;
                    case 1:
                        AlertDialog ad = new AlertDialog.Builder(Scan.this).setMessage(file.isFile()?"Are you sure you want to delete " + file.getName() + "?":file.getName()+"?").setCancelable(true).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                            @Override

                            public void onClick(DialogInterface dialog, int which) {
                                if (file.isFile()) {
                                    // The tag rows for the path are removed before the file
                                    // itself, while the path is still valid.
                                    DelTagByFile(file.getPath());
                                    file.delete();
                                    // performClick on MobileMe reloads the root listing so the
                                    // deleted entry disappears.
                                    MobileMe.performClick();
                                    Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                } else {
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
                        Intent tintent = new Intent(Scan.this, AddTag.class);
                        Bundle tbundle = new Bundle();
                        tbundle.putSerializable("file", file);
                        tintent.putExtras(tbundle);
                        startActivity(tintent);
                        pw.dismiss();
                        break;
                    case 3:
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

        fview = inflater.inflate(R.layout.menu, null);
        GridView fgrid = (GridView) fview.findViewById(R.id.menuGridChange);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // For example, density 1.5 gives 80 × 1.5 = 120 px per column.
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
                        final File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
                        try {
                            String name = ffile.getName();
                            File lf = new File(f.getPath() + "/" + name);
                            File rf = new File(f.getPath() + "/." + name);
                            // Both candidate names must stay inside the download folder. One bad
                            // name blocks the whole save.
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
                                rf.renameTo(lf);
                                Toast.makeText(Scan.this.context, "Your file has been saved to library！", Toast.LENGTH_SHORT).show();
                            } else {
                                if (!f.exists()) {
                                    f.mkdirs();
                                }
                                showDialog(4);
                                // Captured in a final local so the thread can use it.
                                final File tmp = lf;
                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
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
                        AlertDialog ad2 = new AlertDialog.Builder(Scan.this).setTitle("Delete").setMessage("Are you sure you want to delete " + ffile.getName() + "?").setCancelable(true).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    boolean flag = false;
                                    // This single-file delete always goes over HTTP by name,
                                    // regardless of version.
                                    flag = ftp.delHttpFile(ffile.getName());
                                    if (flag == true) {
                                        Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(context, "Delete failed！", Toast.LENGTH_SHORT).show();
                                    }
                                    // The remote list is reloaded after the delete whether or not
                                    // it succeeded.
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

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // getString returns null when the bundle has no "type" key. The equals call below
            // needs the key to be present whenever the intent carries any extras.
            String type = bundle.getString("type");
            System.out.println("gallery-->>" + type);
            if (type.equals("1")) {
                // Same reason as the MobileMe post: skyWiFi's listener is only set further down.
                // With the 100 ms delay this click runs after the MobileMe click posted below, so
                // when the extras carry type "1" the remote view is what stays on screen.
                skyWiFi.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        skyWiFi.performClick();
                    }
                }, 100);
            }
        }


        listView = getListView();
        // An empty footer 600 px tall, added as not selectable, leaves blank space after the last
        // row. It is added before any setAdapter call, which older ListView versions require for
        // footers.
        LinearLayout layout1 = new LinearLayout(this);
        layout1.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout loadingLayout = new LinearLayout(this);
        loadingLayout.addView(layout1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 600));
        loadingLayout.setGravity(Gravity.CENTER);
        listView.addFooterView(loadingLayout, null, false);
        // If root could not be created, no listing or initial tab click happens here.
        if (root.exists()) {
            currentParent = root;
            currentFiles = root.listFiles(new filefilter());
            list = inflateListView(currentFiles, sort);
            normalmode = new NormalModeAdapter(list);
            listView.setAdapter(normalmode);
            listView.setOnItemClickListener(listener);
            listView.setOnScrollListener(this);
            System.out.println("防空白");
            // Posted rather than called, so the click runs after onCreate returns. By then
            // MobileMe's click listener, which is set further down, exists. A direct performClick
            // here would find no listener attached yet.
            MobileMe.post(new Runnable() {
                @Override
                public void run() {
                    MobileMe.performClick();
                }
            });
        }

        LinearLayout layout2 = (LinearLayout) findViewById(R.id.ll_hide);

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

        skyWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The remote view opens when a remembered network is stored or the version check
                // is positive. An empty rem_ssid with a version of 0 or less shows the setup
                // prompt instead.
                int ver = Util.getVersion();
                String tssid = preferences.getString("rem_ssid", "");
                boolean existSDcard = Util.ExistSDCard();
                if (existSDcard) {
                    if (!tssid.equals("") || ver > 0) {
                        MobileMe.setBackgroundResource(R.drawable.mobileme_a);
                        skyWiFi.setBackgroundResource(R.drawable.skywifi_b);
                        ll_wifi.setVisibility(View.VISIBLE);
                        ll_select.setVisibility(View.GONE);
                        actv.setVisibility(View.GONE);

                        // Open toolbars and the sort panel are closed before the list is replaced,
                        // so their buttons do not act on a list that is gone.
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
                        // Switching tabs always restarts with sort 1 and filter 0.
                        sort = 1;
                        filter = 0;
                        loginConfig();
                        listMain = getListView();

                        String rem_ssid = preferences.getString("rem_ssid", "");
                        String rem_pwd = preferences.getString("rem_pwd", "");
                        WifiUtil wu = new WifiUtil(Scan.this);
                        // WifiManager state 2 is WIFI_STATE_ENABLING, so Wi-Fi is not switched on
                        // a second time while it is already starting.
                        if (!wu.getmWifiManager().isWifiEnabled() && wu.getmWifiManager().getWifiState() != 2) {
                            wu.getmWifiManager().setWifiEnabled(true);
                        }
                        wu.StartScan();
                        // The Wi-Fi join to rem_ssid is attempted only when ftp.connect() fails.
                        // loginConfig() is called above before ftp is used here.
                        if (!ftp.connect()) {
                            Map<String, Object> map = wu.wifimap();
                            WifiUtil.WifiCipherType type = (WifiUtil.WifiCipherType) map.get(rem_ssid);
                            System.out.println();
                            System.out.println("->" + String.valueOf(wu.getSSID() != null && !wu.getSSID().equals(rem_ssid)));
                            System.out.println("->" + String.valueOf(wu.getSSID() == null));
                            System.out.println("->" + wu.getSSID());
                            // A join is attempted when the current SSID differs from rem_ssid or
                            // cannot be read. map.get yields null when rem_ssid is not a key of
                            // the scan map.
                            if ((wu.getSSID() != null && !wu.getSSID().equals(rem_ssid)) || wu.getSSID() == null) {
                                wu.Connect(rem_ssid, rem_pwd, type);
                            }
                        }
                        if (wu.getSSID() != null) {
                            tv_wifi.setText("Wi-Fi : " + wu.getSSID());
                        }
                        System.out.println("#ftp.isWifiEnabled->" + FTP.isWifiEnabled(Scan.this));
                        // Remote loading only proceeds when FTP.isWifiEnabled reports Wi-Fi on.
                        // Otherwise the "not connected" panel is shown and the list is hidden.
                        if (FTP.isWifiEnabled(Scan.this)) {
                            // Poll up to 300 times until the scanner's network is the current one
                            String ssid = new WifiUtil(Scan.this).getSSID();
                            int i = 0;
                            // The SSID is read again with no pause between reads. The loop stops
                            // early once it equals rem_ssid and otherwise gives up after 300
                            // reads. Loading continues either way.
                            while (ssid == null || !ssid.equals(rem_ssid)) {
                                if (i >= 300) {
                                    break;
                                }
                                i++;
                                ssid = new WifiUtil(Scan.this).getSSID();
                                System.out.println("tssid->" + (ssid == null ? i : ssid));
                            }
                            try {
                                // One fixed 3 s wait when the client is not yet connected. The
                                // connection is not checked again before loadRemoteView runs.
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
                            // flag = 1 switches every list, sort and selection handler to the
                            // remote branch. MobileMe sets it back to 0.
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

        SortBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local mode hides the controls as INVISIBLE, so they keep their space. Remote
                // mode uses GONE, so they collapse.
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
                if (flag == 0) {
                    imbn_date.setVisibility(View.VISIBLE);
                    imbn_size.setVisibility(View.VISIBLE);
                    // Opening the panel relists with filefilter whatever filter currently holds.
                    // The type buttons reapply filter.
                    currentFiles = currentParent.listFiles(new filefilter());
                    list = inflateListView(currentFiles, sort);
                    normalmode = new NormalModeAdapter(list);
                    listView.setAdapter(normalmode);
                    listView.setOnItemClickListener(listener);
                    listView.setOnScrollListener(Scan.this);
                } else {
                    // Date and size sorting are hidden remotely. Their buttons still set sort but
                    // only relist in local mode.
                    imbn_date.setVisibility(View.INVISIBLE);
                    imbn_size.setVisibility(View.INVISIBLE);
                    loadRemoteView(filter);
                }
                imbn_date.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        imbn_size.setBackgroundResource(R.drawable.button_toggle_right_a);
                        imbn_date.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.menu_arrow_right);

                        // sort 1 is date order, as set by this button. sort 2 is size order.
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

                        // filter selects the local listing filter: 0 filefilter, 1 pdffilter, 2
                        // jpgfilter. In remote mode the value goes to loadRemoteView instead.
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
                        // Closing resets sort and filter but does not relist, so the list keeps
                        // its last order until the next load.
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


        SwitchBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection mode: sflag becomes 1, and the tab, sort and switch buttons are
                // disabled until an action or cancel re-enables them.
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
                    checkmode = new CheckModeAdapter();
                    listView.setAdapter(checkmode);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View arg1, int position, long id) {
                            // Row taps toggle the adapter's own check state instead of opening
                            // files.
                            checkmode.toggle(position);
                        }
                    });
                    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

                    LayoutInflater inflater = LayoutInflater.from(context);
                    footertoolview = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_windowsample, null);
                    pwtool = new PopupWindow(footertoolview, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    pwtool.setFocusable(false);
                    pwtool.setOutsideTouchable(true);
                    View parent = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample, null);
                    // The toolbar popup is shown at the bottom through a freshly inflated copy of
                    // the main layout.
                    pwtool.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

                    final Button bn_Share = (Button) footertoolview.findViewById(R.id.bn_share);
                    bn_Share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String loc_ssid = preferences.getString("loc_ssid", "");
                            String loc_pwd = preferences.getString("loc_pwd", "");
                            if (loc_pwd.equals("")) {
                                Toast.makeText(Scan.this.context, "Please tap Home/Setting menu, and then choose the network to connect internet!", 3).show();
                            } else {
                                WifiUtil wu = new WifiUtil(Scan.this);

                                IsShare = false;
                                if (!wu.getmWifiManager().isWifiEnabled() && wu.Is3GConnected() == true) {
                                    System.out.println("share-->>3g");
                                    new AlertDialog.Builder(Scan.this.context).setTitle("Prompt").setMessage("Data transfer via current mobile network may involve additional charges. Are you sure to continue ?").setPositiveButton("NO", null).setNegativeButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            IsShare = true;
                                        }
                                    }).show();
                                } else if (wu.getmWifiManager().isWifiEnabled()) {
                                    System.out.println("share-->>wifi");
                                    // The ftp connection is closed only when the current SSID is
                                    // known and differs from loc_ssid, that is, when the phone is
                                    // about to move away from the network it is on.
                                    if (ftp != null && wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)) {
                                        try {
                                            ftp.closeConnect();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    wu.StartScan();
                                    Map<String, Object> map = wu.wifimap();
                                    // map.get returns null when loc_ssid is not a key of the scan
                                    // map. That null is passed on to Connect.
                                    WifiUtil.WifiCipherType type = (WifiUtil.WifiCipherType) map.get(loc_ssid);

                                    System.out.println("flag->" + flag);
                                    System.out.println("--" + String.valueOf(wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)));
                                    System.out.println("--" + String.valueOf(wu.getSSID() == null));
                                    System.out.println("--" + wu.getSSID());
                                    // Connect is attempted when the current SSID differs from
                                    // loc_ssid or cannot be read at all. Being on loc_ssid already
                                    // skips it.
                                    if ((wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)) || wu.getSSID() == null) {
                                        wu.Connect(loc_ssid, loc_pwd, type);
                                    }
                                    IsShare = true;
                                } else {
                                    Toast.makeText(Scan.this.context, " Please make sure that your network is connected !", Toast.LENGTH_SHORT).show();
                                }
                                // Sharing goes ahead only when IsShare is already true at this
                                // point. Only the Wi-Fi branch above sets it synchronously.
                                if (IsShare == true) {
                                    ArrayList<Uri> uris = new ArrayList<Uri>();
                                    selectedItemIndexes = checkmode.getSelectedItemIndexes();
                                    size = selectedItemIndexes.length;
                                    String mimeType = "*/*";
                                    if (size != 0) {
                                        for (int i = 0; i < size; i++) {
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
                                    // The count in the message covers rows with a "fileName"
                                    // entry, while the delete loop acts on rows with a "file"
                                    // entry.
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
                                        // size and selectedItemIndexes are fields, read when OK is
                                        // tapped rather than when the dialog was built. Any other
                                        // selection action in between replaces them.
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
                            // The tab buttons are re-enabled as soon as the dialog is shown,
                            // before the user answers it.
                            MobileMe.setEnabled(true);
                            skyWiFi.setEnabled(true);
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
                                tintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                for (int i = 0; i < size; i++) {
                                    if (list.get(selectedItemIndexes[i]).get("file") != null) {
                                        File file = (File) list.get(selectedItemIndexes[i]).get("file");
                                        Uri u = Uri.fromFile(file);
                                        uris.add(u);
                                    }
                                }

                                // The selected files are passed to AddTag as file URIs under
                                // "uris". Rows without a "file" entry are left out, so the list
                                // can be shorter than the selection.
                                tintent.putParcelableArrayListExtra("uris", uris);
                                MobileMe.setEnabled(true);
                                skyWiFi.setEnabled(true);
                                startActivityForResult(tintent, 0);
                            } else {
                                Toast.makeText(mActivity, "Please select a file!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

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

                                // DragList receives the selected files as file URIs, in selection
                                // order, under "uris".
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

                    final Button bn_sall = (Button) footertoolview.findViewById(R.id.bn_sall);
                    bn_sall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only rows the adapter reports as enabled are marked. The status
                            // array is indexed by list position, so it must be at least
                            // list.size() long.
                            boolean[] itemstatus = checkmode.getItemStatus();
                            for (int i = 0; i < list.size(); i++) {
                                if (checkmode.isEnabled(i)) {
                                    itemstatus[i] = true;
                                }
                            }
                            checkmode.setItemStatus(itemstatus);
                            checkmode.notifyDataSetChanged();
                            // The label is recomputed from the adapter rather than counted here,
                            // so disabled rows left unmarked are not included.
                            tv_select.setText("Selected file : " + String.valueOf(checkmode.getSelectedItemIndexes().length));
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
                            tv_select.setText("Selected file : 0");
                        }
                    });

                    final Button bn_cel = (Button) footertoolview.findViewById(R.id.bn_cel);
                    bn_cel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel leaves selection mode and reloads the local root through
                            // MobileMe.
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
                    ll_wifi.setVisibility(View.GONE);
                    ll_select.setVisibility(View.VISIBLE);
                    listView = getListView();
                    // The remote selection adapter is built on the current remoteFile, so indexes
                    // it returns refer to that list.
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
                    ColorDrawable cd2 = new ColorDrawable(0);
                    fpwtool.setFocusable(false);
                    fpwtool.setOutsideTouchable(true);
                    View parent = inflater.inflate(net.simonvt.menudrawer.samples.R.layout.activity_viewpagersample, null);
                    fpwtool.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

                    // Keeps the list that backs the adapter right now. skyWiFi.performClick()
                    // below runs synchronously and may assign a new list to remoteFile before the
                    // download thread starts. The selected indexes refer to rows of this snapshot,
                    // so the thread must read from it and not from remoteFile.
                    final List<Map<String, Object>> tmpremoteFile = remoteFile;
                    final Button bn_SavaMM = (Button) ffootertoolview.findViewById(R.id.bn_savemm);
                    bn_SavaMM.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            fselectedItemIndexes = multipleremote.getSelectedItemIndexes();
                            fsize = fselectedItemIndexes.length;
                            final File f = new File(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
                            if (fsize == 0) {
                                Toast.makeText(mActivity, "Nothing to download!", Toast.LENGTH_SHORT).show();
                            } else {
                                // An empty snapshot means the remote list was cleared after the
                                // selection was made. The selection popup is closed and the remote
                                // view is reloaded so the user can select again.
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
                                    // setMax is called right after showDialog(1), so dialog1 must
                                    // already refer to the dialog for id 1 at this point. The max
                                    // equals the number of selected rows, including rows that will
                                    // be skipped.
                                    dialog1.setMax(fsize);
                                    ColorDrawable cd1 = new ColorDrawable(0);
                                    fpwtool.setBackgroundDrawable(cd1);
                                    fpwtool.dismiss();
                                    MobileMe.setEnabled(true);
                                    skyWiFi.setEnabled(true);
                                    SwitchBn.setBackgroundResource(net.simonvt.menudrawer.samples.R.drawable.md__list_pressed_holo_dark);
                                    // This click runs before the thread is started, and it reloads
                                    // the remote view. The download loop is therefore independent
                                    // of whatever remoteFile becomes after the reload.
                                    skyWiFi.performClick();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                for (int i = 0; i < fsize; i++) {
                                                    // Rows whose "file" entry is null are skipped, but
                                                    // progress still advances for them.
                                                    if (tmpremoteFile.get(fselectedItemIndexes[i]).get("file") != null) {
                                                        try {
                                                            String name = (String) (tmpremoteFile.get(fselectedItemIndexes[i]).get("fileName"));
                                                            // Each selected name maps to two local candidates,
                                                            // the plain name and the same name with a leading
                                                            // dot. Both must pass isInsideFolder, or the item is
                                                            // skipped with only a log line.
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
                                                // Message 1 is sent only after the loop completes.
                                                // An IndexOutOfBoundsException from a stale index
                                                // ends the loop early, and then no message 1 is
                                                // sent.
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

                    final Button bn_Del = (Button) ffootertoolview.findViewById(R.id.bn_del);
                    bn_Del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fselectedItemIndexes = multipleremote.getSelectedItemIndexes();
                            fsize = fselectedItemIndexes.length;
                            int mount = 0;
                            if (fsize != 0) {
                                AlertDialog.Builder confirmDeletionDialog = new AlertDialog.Builder(mActivity);
                                for (int i = 0; i < fsize; i++) {
                                    if (remoteFile.get(fselectedItemIndexes[i]).get("fileName") != null) {
                                        mount++;
                                    }
                                }
                                confirmDeletionDialog.setTitle("Delete");
                                confirmDeletionDialog.setMessage("Are you sure you want to delete " + mount + " documents ?");
                                confirmDeletionDialog.setPositiveButton("Cancel", null);
                                confirmDeletionDialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        for (int i = 0; i < fsize; i++) {
                                            // The delete loop reads remoteFile, not the snapshot
                                            // used by the save button, so it acts on the list
                                            // current when OK is tapped.
                                            Object o = remoteFile.get(fselectedItemIndexes[i]).get("file");
                                            try {
                                                if (o != null) {
                                                    String name = (String) (remoteFile.get(fselectedItemIndexes[i]).get("fileName"));
                                                    String path = "";
                                                    int version = Util.getVersion();
                                                    // The delete route depends on Util.getVersion().
                                                    // Version 9 or below deletes over FTP using the
                                                    // working directory plus the name. Anything higher
                                                    // deletes over HTTP by name alone.
                                                    if (version <= 9) {
                                                        path = ftp.getWorkingDirectory() + "/";
                                                        ftp.delFtpFile(path + name);
                                                    } else {
                                                        ftp.delHttpFile(name);
                                                    }
                                                    // clearHideFile is called with the same name after
                                                    // each remote delete, whichever route was used.
                                                    clearHideFile(name);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
                                        MobileMe.setEnabled(true);
                                        skyWiFi.setEnabled(true);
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

                    final Button bn_sall = (Button) ffootertoolview.findViewById(R.id.bn_sall);
                    bn_sall.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            boolean[] itemstatus = multipleremote.getItemStatus();
                            // Same rule as the local select-all: only enabled rows are marked, and
                            // the status array must cover remoteFile.size() entries.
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

                    final Button bn_cel = (Button) ffootertoolview.findViewById(R.id.bn_cel);
                    bn_cel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel leaves selection mode, reloads the remote list and shows the
                            // Wi-Fi bar again.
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
                                    // In this listener OK is the positive button, the reverse of
                                    // the other delete dialogs.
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
                                            // After deleting, the listing is rebuilt with
                                            // filefilter, dropping any type filter.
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
                        final Button bn_SavaMM = (Button) ffootertoolview.findViewById(R.id.bn_savemm);
                        bn_SavaMM.setOnClickListener(new View.OnClickListener() {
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
                                                    // Only names that resolve inside the download folder
                                                    // are downloaded. Errors are logged per file and the
                                                    // loop continues.
                                                    ftp.download(path, name, f.getPath());
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                // This message is shown for any non-empty or empty selection,
                                // whatever the downloads returned.
                                Toast.makeText(context, "Your files have been saved to library！", Toast.LENGTH_SHORT).show();
                            }
                        });

                        final Button bn_Del = (Button) ffootertoolview.findViewById(R.id.bn_del);
                        bn_Del.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fselectedItemIndexes = multipleremote.getSelectedItemIndexes();
                                fsize = fselectedItemIndexes.length;
                                int mount = 0;
                                if (fsize != 0) {
                                    AlertDialog.Builder confirmDeletionDialog = new AlertDialog.Builder(mActivity);
                                    for (int i = 0; i < fsize; i++) {
                                        if (remoteFile.get(fselectedItemIndexes[i]).get("fileName") != null) {
                                            mount++;
                                        }
                                    }
                                    confirmDeletionDialog.setTitle("Delete");
                                    confirmDeletionDialog.setMessage("Are you sure you want to delete " + mount + " documents ?");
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
                return false;
            }

        };


        actv.setOnTouchListener(new View.OnTouchListener() {
            //监听触屏，显示候选词
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                System.out.println("***onTouch***");
                // The tag database is opened on every touch and closed right after the query. The
                // cursor handed to the adapter comes from this short-lived handle.
                db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/" + getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);
                String sql = "";
                String[] args = null;
                // Empty text lists every distinct tag, including tags with no filename. Any text
                // lists only tags that have a filename and start with it.
                if (actv.getText().toString().equals("")) {
                    sql = "select distinct tag as _id from tag_info";
                } else {
                    sql = "select distinct tag as _id from tag_info where filename is not null and tag like ?";
                    // The text is bound as a parameter, not spliced into the SQL. A "%" is
                    // appended for a prefix match, so "inv" becomes "inv%" and matches "invoice".
                    // SQLite's LIKE ignores ASCII case, and a "%" or "_" typed by the user still
                    // acts as a wildcard.
                    args = new String[]{actv.getText().toString() + "%"};
                }
                final Cursor cursor = db.rawQuery(sql, args);
                NormalCursorAdapter adapter = new NormalCursorAdapter(Scan.this, cursor);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(searchtaglistener);
                db.close();
                // Returning false leaves the touch unconsumed, so the field still takes focus and
                // opens the keyboard.
                return false;
            }
        });

        actv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                System.out.println("***onTextChanged***");
                // The query runs on every text change. Clearing the text binds just "%", which
                // lists every tag that has a filename.
                db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().toString() + "/" + getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);
                String sql = "select distinct tag as _id from tag_info where filename is not null and tag like ?";
                final Cursor cursor = db.rawQuery(sql, new String[]{actv.getText().toString() + "%"});
                NormalCursorAdapter adapter = new NormalCursorAdapter(Scan.this, cursor);
                listView.setAdapter(adapter);
                // Typing switches the list to tag rows and routes taps to searchtaglistener until
                // another view resets the listener.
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

        actv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hides the keyboard whenever the search field loses focus, including the
                // clearFocus call in the local tab.
                if (!hasFocus) {
                    Util.HideKeyBoard(Scan.this, actv.getWindowToken());
                }
            }
        });
    }

    /**
     * Checks that target resolves to a path under folder after both are made canonical. Callers
     * pass local paths built from names reported by the remote side, and only download, rename or
     * open when this returns true. A name such as "../x.pdf" under /sdcard/scan resolves to
     * /sdcard/x.pdf, which does not start with "/sdcard/scan/", so it is refused.
     */
    private static boolean isInsideFolder(File folder, File target) {
        try {
            // An empty folder path is treated as the filesystem root. An empty File would
            // otherwise canonicalize to the process's working directory, and targets would be
            // measured against that instead.
            File base = folder.getPath().length() == 0 ? new File(File.separator) : folder;
            String basePath = base.getCanonicalPath();
            // The trailing separator keeps sibling folders that share a prefix from passing.
            // Without it, base "/sdcard/scan" would accept "/sdcard/scan2/a.pdf" because that
            // string starts with "/sdcard/scan".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // getCanonicalPath resolves ".." segments and symbolic links before the prefix test,
            // so "/sdcard/scan/sub/../../etc/f" becomes "/sdcard/etc/f" and fails. A target equal
            // to the folder itself fails too, since it lacks the trailing separator.
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // If either path cannot be resolved, the target counts as outside. Every caller then
            // skips the file or reports failure rather than touching the disk.
            return false;
        }
    }


}
