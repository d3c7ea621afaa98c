package com.jalvirio.scan;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class Scan extends ListActivity 
implements AbsListView.OnScrollListener, View.OnClickListener{
	private static final int CHECK_MODE = 1026;
	private static final int NORMAL_MODE = 1025;
	private static final int SELECT_MENU = 1027;
	private int scrolledX;
	private int scrolledY;
	private String currentPath;
	
	private File file;
	SQLiteDatabase db;
	File root;
	File [] currentFiles;
	File currentParent; 
	List<Map<String, Object>> list;
	NormalModeAdapter normalmode;
	private int[] selectedItemIndexes;
	private int size;
	CheckModeAdapter checkmode;
	MultipleRemoteAdapter multipleremote;
	/**
	 * Static, so one map is shared by every Scan instance and outlives any one of them.
	 */
	public static  Map<String, FTPFile> ftpfilelist;
	private TextView tv_select;
	private Button SwitchBn;
	private Button MobileMe;
	private Button skyWiFi;
	private ImageView bn_home;
	private Context context;
	private int scrollpos;
	ListView listView;
	private SharedPreferences preferences;
	private AdapterView.OnItemClickListener searchtaglistener;
	/**
	 * Soft references let the collector free these bitmaps under memory pressure, so get() may
	 * return null.
	 */
	private ArrayList<SoftReference<Bitmap>> SRefs = new ArrayList<SoftReference<Bitmap>>();
	/**
	 * Created on the UI thread, so handleMessage runs there; worker threads send msg.what here.
	 * Codes 0 to 4 close the dialog with that same id from onCreateDialog, so the two switches
	 * must stay in step.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
			// Codes 0 and 1 both end the download dialog 1; only the toast tells failure from
			// success.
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
			// Code 5 removes no dialog, so a dialog still open stays open.
			case 5:
				Toast.makeText(context, "File size larger than 8MB cannot be opened!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	private int displayMode = NORMAL_MODE;
	private List<Map<String, Object>> remoteFile;
	private Resources res;
	private View footertoolview;
	private View fview;
	private String password;
	private String userName;
	private String hostName;
	private View view;
	private View v_tmp;
	private int flag = 0;
	private int sflag = 0;
	private PopupWindow pw = null;
	private PopupWindow pwtool=null;
	private PopupWindow fpwtool=null;
	private PopupWindow fpw = null;
	private PopupWindow pwtools=null;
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
	 * Parallel to title: icon i goes with label i, so both arrays must keep the same length and
	 * order.
	 */
	private int[] resArray = new int[] { 
			R.drawable.icon_share,R.drawable.icon_delete,R.drawable.icon_tag,R.drawable.icon_info
		};
	private String[] title = new String[]{
			"Share","Delete","Add Tag","Detail"
		};
	/**
	 * Parallel to ftitle in the same way.
	 */
	private int[] fresArray = new int[] { 
		R.drawable.icon_savetolibrary,R.drawable.icon_delete,R.drawable.icon_info
	};
	private String[] ftitle = new String[]{
		"Save to Mydocs","Delete","Detail"
	};
	
	private ArrayList<String> locpiclist;
	private ArrayList<String> ftppiclist;
	private ArrayList<String> ftppicsize;
	private ArrayList<String> ftppictime;
	private AutoCompleteTextView actv;
	private FTP ftp;
	private SlidingLayout slidingLayout;
	private List<String> listTag = new ArrayList<String>();

	private List<String> flistTag = new ArrayList<String>();
	private FTPFile ffile;
	private int fsize;
	private com.jalvirio.scan.util.Result result = null;
	private boolean mBusy = false;
	private int sort = 1;
	private int filter = 0;
	private FTPClient ftpClient;
	private int visibleLastIndex = 0;
	private int visibleItemCount;
	private long mExitTime;
	private boolean isExit;
	private int v_position = -1;
	Activity mActivity;
	/**
	 * Any message clears isExit.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};
	private int[] fselectedItemIndexes;
	private MenuStateReceiver menustatereceiver;
	private ImageButton SortBn;
	private AdapterView.OnItemClickListener listener;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	private boolean IsShare = false;
	
	/**
	 * Android caches the dialog built for each id; removeDialog drops it, so the next showDialog
	 * builds a new one.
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
				// Not cancelable, so this dialog closes only when code 0 or 1 reaches the handler.
				dialog1.setCancelable(false);
			return dialog1;
		// Dialogs 2 to 4 can be cancelled by the user, and the handler's removeDialog afterwards
		// still runs.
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
			
		case 4:
			dialog4 = new ProgressDialog(this);
			dialog4.setMessage("Please wait while downloading...");
			dialog4.setIndeterminate(false);
			dialog4.setCancelable(true);
			return dialog4;
		// Any id other than 0 to 4 yields no dialog.
		default:
			return null;
		}
	
	}

	}
