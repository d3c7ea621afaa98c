/*
 * Runs a scan screen for a Wi‑Fi document scanner. On start it checks SD card space and whether
 * the phone is on the scanner's network. If not, ConnectTask joins the remembered network, does
 * the protocol handshake and starts a scan. Otherwise the user starts one from a dialog.
 * DownloadFilesTask then polls the scanner over a TCP socket, checks each reply's header and saves
 * each JPEG strip as a hidden numbered file. Its UI-thread progress step shows scaled thumbnails
 * and, when the scan ends, joins the strips into one timestamped JPEG through the native
 * start/rows/end compressor. Background code changes views only by posting numeric codes to the
 * handler; the tasks share the socket, the cancel flag, IsBase and ImgWidth.
 */
package com.jalvirio.scan;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.BoundInfo;
import com.jalvirio.scan.util.CommonActivity;
import com.jalvirio.scan.util.JNI;
import com.jalvirio.scan.util.MonitorHomeKeyReceiver;
import com.jalvirio.scan.util.PicCropReceiver;
import com.jalvirio.scan.util.Util;
import com.jalvirio.scan.util.WifiUtil;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Scandirect extends CommonActivity {
	private SlidingLayout slidingLayout;
	private TextView tv_title;
	private TextView tv_content;
	private TextView tv_report;
	private ImageView home;
	private View lview;
	private ListView drawlist;
	private SimpleAdapter adapter;
	private List<HashMap<String, Object>> listdata;
	private TextView tv_scanning;
	private Bitmap bitmap;
	private Button bn_discard;
	private File file;
	private ImageView img_center;
	private LinearLayout layout_hide;
	private LinearLayout layout_hide1;
	private Button bn_draw;
	private AlertDialog dialog;
	private TextView tv_chapfail;
	private JNI jni;
	/**
	 * Strip width in pixels. It starts at 2560 and is reset to each decoded strip's width in
	 * onProgressUpdate. After stitching it drops by the scanner margins. It also sizes the blank
	 * bitmaps used when a strip file cannot be decoded.
	 */
	private int ImgWidth = 2560;
	/**
	 * Rows in each strip; a stitched image is (strips × ImgHeight) rows tall before any crop.
	 */
	private int ImgHeight = 160;
	/**
	 * Integer divisor for thumbnail scaling, set in onCreate from the screen width.
	 */
	private int be = 1;// 系数
	/**
	 * Pixels of space left and right of the thumbnail list so that strips scaled by be sit
	 * centred.
	 */
	private int margin = 0;
	private TextView tv_main;
	private SharedPreferences preferences;
	private ProgressDialog pdialog;
	private ConnectTask ct;
	private DownloadFilesTask dftask;
	private Timer timer;
	private ProgressDialog pdialog1;
	private int pic;
	private ArrayList<WeakReference<Bitmap>> WRefs = new ArrayList<WeakReference<Bitmap>>();
	/**
	 * Set from the battery query's slot byte and again from byte 1 of each scanner reply. Value 1
	 * selects the docking prompt and the boundary-cropping save path; 0 selects the standalone
	 * prompt and plain stitching.
	 */
	private int IsBase = 0;// 0 : 单机    1：座充
	/**
	 * Content view inflated from R.layout.scandirect, recorded by AddMenuOrContentView and handed
	 * to the sliding layout as its scroll target.
	 */
	private View flagview;
	private int start_flags = 0;
	/**
	 * Opened by DownloadFilesTask.doInBackground; closed and set to null by its onCancelled.
	 */
	private Socket socket = null;
	private MonitorHomeKeyReceiver receiver = null;
	private PicCropReceiver piccropreceiver = null;
	private int pic_num = 0;
	/**
	 * Set when the download loop throws; passed along in the extras when the Scan Direct menu item
	 * relaunches this screen.
	 */
	private boolean socketerr = false;
	/**
	 * Loop guard for the download task: cleared in onCreate and onStart, set in onPause, onDestroy
	 * and the task's onCancelled.
	 */
	private boolean cancel = false;
	
	/**
	 * Id 0 builds a scanning progress dialog and id 1 a connecting one; handler code 9 shows or
	 * removes id 1. Any other id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			pdialog = new ProgressDialog(this);
			pdialog.setMessage("Please wait while scaning...");
			pdialog.setIndeterminate(false);
			pdialog.setCancelable(true);
			dialog = pdialog;
			break;
		case 1:
			pdialog1 = new ProgressDialog(this);
			pdialog1.setMessage("Please wait while connecting...");
			pdialog1.setIndeterminate(false);
			pdialog1.setCancelable(true);
			dialog = pdialog1;
			break;
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before any content is set, so this runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题
		
		super.onCreate(savedInstanceState);
		
		cancel = false;
		jni = new JNI();
		

		// The sliding container is built in code and then filled with the menu layout first and
		// the scan content second.
		slidingLayout = new SlidingLayout(this, null);
		// 添加到activity里
		setContentView(slidingLayout);
		// 再把编写的左右布局添加进来
		AddMenuOrContentView(this, R.layout.menu_scrollview);
		AddMenuOrContentView(this, R.layout.scandirect);
		ImageView home = (ImageView) findViewById(R.id.imageView1);
		home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (slidingLayout.isLeftLayoutVisible()) {
					slidingLayout.scrollToRightLayout();
				} else {
					slidingLayout.scrollToLeftLayout();
				}
			}
		});
		slidingLayout.setScrollEvent(flagview);

		// 下面是监听左侧菜单的具体方法，需要添加其他的可以以此类推
		findViewById(R.id.item_dashboard).setOnClickListener(new ClickEvent());
		findViewById(R.id.item_scandirect).setOnClickListener(new ClickEvent());
		findViewById(R.id.item_file).setOnClickListener(new ClickEvent());
		findViewById(R.id.item_tag).setOnClickListener(new ClickEvent());
		findViewById(R.id.item_setting).setOnClickListener(new ClickEvent());
		findViewById(R.id.item_info).setOnClickListener(new ClickEvent());
		
		tv_title=(TextView) findViewById(R.id.tv_title);
		bn_discard=(Button) findViewById(R.id.bn_discard);
		bn_discard.setOnClickListener(new ClickEvent());
		
		//获取屏幕密度
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;  // 屏幕宽度（像素）
		int height = metric.heightPixels;  // 屏幕高度（像素）
		
		// Example: a 1080-pixel-wide screen gives 2560/1080 = 2, plus 1, so be = 3. A strip then
		// shows 2560/3 = 853 pixels wide, and margin = (1080 − 853)/2 = 113. The +1 makes even an
		// exact fit scale down one step further.
		be=ImgWidth/width+1;
		if(be<=0){
			be=1;
		}
		System.out.println("be->"+be);
		margin=(width-ImgWidth/be)/2;
		
		drawlist = (ListView) findViewById(R.id.drawlist);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) drawlist.getLayoutParams();
		params.leftMargin = margin;
		params.rightMargin = margin;
		params.bottomMargin = margin;
		drawlist.setLayoutParams(params);
		lview = LayoutInflater.from(Scandirect.this).inflate(
				R.layout.scandirect_item, null);
		listdata = new ArrayList<HashMap<String, Object>>();
		// Each row map holds one Bitmap under "icon". SimpleAdapter cannot bind a Bitmap by
		// default, so the binder sets it on the ImageView itself and returns true. For any other
		// view or data it returns false, and the adapter falls back to its normal binding.
		adapter = new SimpleAdapter(this, listdata,R.layout.scandirect_item,new String[]{"icon"},new int[]{R.id.img_item});
		adapter.setViewBinder(new SimpleAdapter.ViewBinder(){  
            //重写ViewBinder 接口里的 setViewValue  
            public boolean setViewValue(View view, Object data,  
                    String textRepresentation) {  
                boolean result = false;  
                  
                //判断 view 为ImageView 类型的控件和data 为Bitmap 类型 

                if( (view instanceof ImageView) && (data instanceof Bitmap) ){  
                    ImageView iv = (ImageView) view;  
                    //设置 imageview 的值 bitmap  
                    iv.setImageBitmap((Bitmap) data);  
                    result = true;  
                }  
                return result;  
            }  
        });  
		drawlist.setAdapter(adapter);
		
		
		
		tv_main=(TextView) findViewById(R.id.tv_main);
		tv_scanning=(TextView) findViewById(R.id.tv_scanning);
		tv_content=(TextView) findViewById(R.id.tv_content);
		tv_report=(TextView) findViewById(R.id.tv_report);
		img_center=(ImageView) findViewById(R.id.img_center);
		layout_hide=(LinearLayout) findViewById(R.id.layout_hide);
		layout_hide1=(LinearLayout) findViewById(R.id.layout_hide1);
		tv_chapfail=(TextView) findViewById(R.id.tv_chapfail);
	}
	
	/**
	 * Inflates a layout without a parent and adds it to the sliding container filling both
	 * dimensions. It keeps the scan content view in flagview for setScrollEvent.
	 */
	public void AddMenuOrContentView(Context context, int resource) {
		View child = LayoutInflater.from(context).inflate(resource, null);
		if (resource == R.layout.scandirect) {
			this.flagview = child;
		}
		slidingLayout.addView(child, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Runs on every return to the screen. It resets the cancel and socket-error flags, checks
	 * storage, then chooses one of three UI states from the scanner connection and the stored CHAP
	 * result.
	 */
	@Override
	protected void onStart() {
		System.out.println("SonStart-->>");
		super.onStart();
		cancel = false;
		socketerr = false;
		if (receiver == null) {// 只注册一次，onDestroy 注销
			receiver = new MonitorHomeKeyReceiver();
			registerReceiver(receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		}
		
		//提醒sdcard 空间不足
		boolean iscon=Util.ExistSDCard();  
		// When the card is missing, no connection check or scan is attempted and handler code 2
		// shows the report view.
		if(iscon){
			//获得可用剩余容量:容量
			long surplusSize=Util.getSDFreeSize();
			long allsize=Util.getSDAllSize();
			String percent=Util.getPercent(surplusSize, allsize);
			System.out.println("SDcard剩余容量:SDcard总容量 = "+surplusSize+"/"+allsize+" = "+percent);
			// Commas are turned into dots so that a percentage formatted with a comma decimal
			// separator still parses. A free share under 5 only warns; scanning goes on.
			double pt=Double.parseDouble(percent.replace(",", "."));
			if(pt<5){
				Toast.makeText(this, "Your storage is full.", Toast.LENGTH_SHORT).show();
			}
			// 判断扫描仪是否已经连接
			WifiUtil wu=new WifiUtil(this);
			// Three outcomes follow. Not on the scanner network shows the disconnected view (code
			// 3) and runs ConnectTask. Connected with a negative CHAP result shows the
			// authentication-failure view (code 4). Otherwise code 5 opens the dialog whose button
			// starts a scan.
			boolean flag =wu.IsConnectedScanner(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawerStyle_Right));
			Util.setIsConnectedScanner(flag);
			int chap=Util.getChap();
			System.out.println("chap->"+chap);
			
			// The native call returns its values through one-element arrays; only the slot byte is
			// kept, as IsBase (for example 1 selects the docking prompt).
			byte[] battery = new byte[1];
			byte[] hasSlot = new byte[1];
			int srt = jni.ProtocolGetScannerBattery(battery, hasSlot);
			System.out.println("ProtocolGetScannerBattery->"+srt);
			System.out.println("battery:hasSlot->"+battery[0]+" : "+hasSlot[0]);
			IsBase = hasSlot[0];
			
			if(!flag){
				handler.sendEmptyMessage(3);
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						ct = new ConnectTask();
						ct.execute();
					}
				});
				th.start();
			}else if(flag && chap<0){
				handler.sendEmptyMessage(4);
			}else {
				handler.sendEmptyMessage(5);
			}
			
		}else{
			Toast.makeText(this, "SDcard does not exist!", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(2);
		}
	}
	
	/**
	 * Setting cancel stops the download loop at its next check. Cancelling the timer stops the
	 * delayed return to the prompt view. cancel(false) does not interrupt the worker thread; the
	 * task's onCancelled closes the socket on the UI thread once doInBackground returns. The task
	 * reference is dropped only if it was running.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("SonPause-->>");
		System.out.println("dftask.getStatus->"+ (dftask == null ? null : dftask.getStatus()));
		cancel = true;
		if(timer!=null){
			timer.cancel();
			timer.purge();
			timer=null;
		}
		if (dftask != null && dftask.getStatus() == AsyncTask.Status.RUNNING) {
			System.out.println("dftask.cancel-->>");
			dftask.cancel(false);
			dftask = null;
		}
		if(dialog!=null && dialog.isShowing()){
			dialog.dismiss();
		}
		if(tv_scanning.isShown()){
			tv_scanning.setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Unregisters the home-key receiver that onStart registered once.
	 */
	@Override
	protected void onDestroy() {
		System.out.println("SonDestroy");

		System.out.println("dftask.getStatus->"+ (dftask == null ? null : dftask.getStatus()));
		cancel = true;
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	// 处理界面消息
	Handler handler = new Handler() {

		// Runs on the main thread, so background code posts these codes instead of touching views.
		// 0 shows the strip list while scanning, 1 returns to the idle device prompt, 2 shows the
		// report view, 3 the disconnected view, 4 the CHAP failure view and 5 the start dialog.
		// 6–8 show toasts, 9 toggles the connecting dialog and 10 switches the status text to
		// processing.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				System.out.println("msg=0");
				tv_scanning.setText(R.string.scanning);
				tv_scanning.setVisibility(View.VISIBLE);
				tv_report.setVisibility(View.GONE);
				layout_hide.setVisibility(View.GONE);
				drawlist.setVisibility(View.VISIBLE);
				break;
			case 1:
				System.out.println("msg=1");
				// Empties the thumbnail rows and shows the idle prompt; an IsBase other than 0 or
				// 1 leaves the prompt text and image as they were.
				listdata.clear();
				tv_title.setText("Scan Direct");
				tv_scanning.setVisibility(View.GONE);
				bn_discard.setVisibility(View.INVISIBLE);
				layout_hide.setVisibility(View.VISIBLE);
				layout_hide1.setVisibility(View.VISIBLE);
				tv_main.setVisibility(View.INVISIBLE);
				tv_report.setVisibility(View.INVISIBLE);
				
				switch (IsBase) {
				case 0:
					tv_content.setText(getString(R.string.single));
					img_center.setImageDrawable(getResources().getDrawable(R.drawable.ic_scanner));
					break;	
				case 1:
					tv_content.setText(getString(R.string.docking));
					img_center.setImageDrawable(getResources().getDrawable(R.drawable.ic_docking));
					break;
				}
				break;
			case 2:
				System.out.println("msg=2");
				tv_scanning.setVisibility(View.GONE);
				drawlist.setVisibility(View.GONE);
				layout_hide.setVisibility(View.INVISIBLE);
				layout_hide1.setVisibility(View.GONE);
				tv_report.setVisibility(View.VISIBLE);
				break;
			case 3:
				System.out.println("msg=3");
				tv_scanning.setVisibility(View.GONE);
				drawlist.setVisibility(View.GONE);
				layout_hide.setVisibility(View.VISIBLE);
				layout_hide1.setVisibility(View.VISIBLE);
				tv_main.setVisibility(View.VISIBLE);
				tv_main.setText(getString(R.string.cf));
				tv_content.setText(getString(R.string.cf_content));
				img_center.setImageDrawable(getResources().getDrawable(R.drawable.ic_disconnect));
				break;
			case 4:
				System.out.println("msg=4");
				layout_hide.setVisibility(View.VISIBLE);
				layout_hide1.setVisibility(View.INVISIBLE);
				img_center.setImageDrawable(getResources().getDrawable(R.drawable.ic_chap));
				tv_chapfail.setVisibility(View.VISIBLE);
				break;
			case 5:
				System.out.println("msg=5");
				layout_hide1.setVisibility(View.INVISIBLE);
				LayoutInflater li=(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View dv=li.inflate(R.layout.scandirect_dilog, null);
				// The dialog and its button are rebuilt each time, and bn_draw always points at
				// the latest one, which ClickEvent compares by identity.
				dialog=new AlertDialog.Builder(Scandirect.this).setView(dv).show();
				
				bn_draw=(Button) dv.findViewById(R.id.bn_draw);
				bn_draw.setOnClickListener(new ClickEvent());
				break;
			case 6://错误数据
				System.out.println("msg=6");
				// arg1 carries the strip number whose data did not start with a JPEG marker.
				Toast.makeText(Scandirect.this, "Data Error!!!  .scanner"+msg.arg1+".jpg", Toast.LENGTH_SHORT).show();
				break;
			case 7:
				System.out.println("msg=7");
				Toast.makeText(Scandirect.this, "Data is not received!", Toast.LENGTH_SHORT).show();
				break;
			case 8:
				System.out.println("msg=8");
				Toast.makeText(Scandirect.this, "Connection timed out", Toast.LENGTH_SHORT).show();
				break;
			case 9:
				System.out.println("msg=9");
				// ConnectTask posts this code twice, once from doInBackground and once from
				// onProgressUpdate, so the first call shows the connecting dialog and the second
				// removes it.
				if(pdialog1!= null && pdialog1.isShowing()){
					removeDialog(1);
				}else{
					showDialog(1);
				}
				break;
			case 10:
				System.out.println("msg=10");
				tv_scanning.setText(R.string.processing);
				break;
			}

		}
	};

	/**
	 * One listener serves the discard button, the dialog's scan button and every menu item. It
	 * tells them apart by object identity, and for menu items it looks each view up again on every
	 * click.
	 */
	class ClickEvent implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v == bn_discard) {
				System.out.println("-->>Discard");
				// file is the last stitched image, assigned when a scan is saved; before any save,
				// Discard does nothing.
				if (file != null) {
					file.delete();
					Toast.makeText(Scandirect.this, "Deleted successfully！", Toast.LENGTH_SHORT).show();
				}
			} else if(v==bn_draw){
				// reDraw
				Bundle bundle = getIntent().getExtras();
				// The restart extras are only read and logged; the scan starts the same way with
				// or without them.
				String srestart=null;
				if(bundle!=null){
					srestart = bundle.getString("restart");
					boolean rtnsocketerr= bundle.getBoolean("socketerr");
					System.out.println("srestart->"+srestart);
					System.out.println("rtnsocketerr->"+rtnsocketerr);
				}
				System.out.println("*************ScandirectRestart->"+(srestart==null?"否":"是")+"*************");
				
				// A non-negative result means the scanner accepted the start: the prompt is
				// updated and a new DownloadFilesTask polls for data. A negative result shows the
				// failure view. ConnectTask.onProgressUpdate repeats this same branch.
				start_flags = jni.ProtocolStartScan();
				System.out.println("start_flags->" + start_flags);
				if (start_flags >= 0) {System.out.println("扫描成功");
					layout_hide1.setVisibility(View.VISIBLE);
					tv_main.setVisibility(View.INVISIBLE);
					switch (IsBase) {
					case 0:
						tv_content.setText(getString(R.string.single));
						img_center.setImageDrawable(getResources().getDrawable(R.drawable.ic_scanner));
						break;	
					case 1:
						tv_content.setText(getString(R.string.docking));
						img_center.setImageDrawable(getResources().getDrawable(R.drawable.ic_docking));
						break;
					}

					dftask = new DownloadFilesTask();
					dftask.execute();
				} else {System.out.println("扫描失败");
					layout_hide.setVisibility(View.VISIBLE);
					layout_hide1.setVisibility(View.VISIBLE);
					tv_main.setVisibility(View.VISIBLE);
					tv_report.setVisibility(View.INVISIBLE);
				}
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
			}else if (v.equals(findViewById(R.id.item_dashboard))) {
				// Each menu item except Scan Direct finishes this screen and opens its target with
				// CLEAR_TOP.
				Intent intent=new Intent(Scandirect.this,Dashboard.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
				
			} else if (v.equals(findViewById(R.id.item_scandirect))) {
				// Scan Direct does not finish this screen; it relaunches it with a restart marker
				// and the current socket-error flag.
				Intent intent=new Intent(Scandirect.this,Scandirect.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		       
		        Bundle bundle=new Bundle();
		        bundle.putString("restart", "true");
		        bundle.putBoolean("socketerr", socketerr);
		        intent.putExtras(bundle);
		        
				startActivity(intent);
				
			} else if (v.equals(findViewById(R.id.item_file))) {
				Intent intent=new Intent(Scandirect.this,Scan.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
				
			} else if (v.equals(findViewById(R.id.item_tag))) {
				Intent intent=new Intent(Scandirect.this,Tag.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
				
			} else if (v.equals(findViewById(R.id.item_setting))) {
				Intent intent=new Intent(Scandirect.this,Setting.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
				
			} else if (v.equals(findViewById(R.id.item_info))) {
				Intent intent=new Intent(Scandirect.this,Info.class);
		        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
				startActivity(intent);
			}
		}
	}

	/**
	 * Joins the remembered scanner network, performs the handshake (version, gateway MAC, module
	 * init, CHAP), records the outcome and starts a scan. The start result is handed to
	 * onProgressUpdate so that the views change on the main thread.
	 */
	private class ConnectTask extends AsyncTask<Void, Integer, Long> {
	
		@Override
		protected Long doInBackground(Void... params) {

			handler.sendEmptyMessage(9);

			System.out.println("--->>>ConnectTask");
			
			// Network name and password come from the private "config" preferences written
			// elsewhere.
			preferences = getSharedPreferences("config", MODE_PRIVATE);
			String rem_ssid = preferences.getString("rem_ssid", "");
			String rem_pwd = preferences.getString("rem_pwd", "");
			System.out.println("Scandirect:rem_ssid->"+rem_ssid);
			
			// With no stored network name the settings screen opens, and no scan is started.
			if(rem_ssid.equals("")){
				Intent intent2=new Intent(Scandirect.this,Setting.class);
				startActivity(intent2);
				
			}else{	
				// 判断扫描仪WiFi是否处于打开状态
				WifiUtil wu = new WifiUtil(Scandirect.this);
				// Wi‑Fi is switched on only when it is neither enabled nor already turning on.
				if (!wu.getmWifiManager().isWifiEnabled()&& wu.getmWifiManager().getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
					wu.getmWifiManager().setWifiEnabled(true);
				}
				
				wu.StartScan();
				// 获取扫描设备列表
				Map<String, Object> map = wu.wifimap();
				//获取扫描仪认证方式
				WifiUtil.WifiCipherType WifiType = (WifiUtil.WifiCipherType) map.get(rem_ssid);
				// The cipher type is looked up by network name in the scan results; it is null
				// when that network was not found.
				System.out.println("Scandirect-wu.getSSID-->>"+wu.getSSID());
				// 判断是否连接
				if ((wu.getSSID() != null && !wu.getSSID().equals(rem_ssid)) || (wu.getSSID() == null)) {
					// 连接
					wu.Connect(rem_ssid, rem_pwd, WifiType);
					WifiUtil wu1 = new WifiUtil(Scandirect.this);
					
					String Sssid = wu1.getSSID();
					int count=0;
					// Polls the current network name up to 300 times with no pause in between, so
					// the bound is a count, not a time; the fixed 3-second sleep that follows
					// gives the link time to settle.
					while((Sssid == null || !Sssid.equals(rem_ssid)) && count<300){
						count++;
						wu1 = new WifiUtil(Scandirect.this);
						Sssid = wu1.getSSID();
						System.out.println("Sssid->"+(Sssid==null?count:Sssid));
					}
					try {
						System.out.println("->Thread.sleep(3000)");
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// These −1 values are what gets stored when the scanner is unreachable or the
					// handshake is skipped or fails. A negative CHAP value makes the next onStart
					// show the authentication-failure view.
					int sCHAP=-1;
					int sVersion=-1;
					
					// 再次判断是否已经连接
					boolean IsConnectedScanner = wu1.IsConnectedScanner(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawerStyle_Right));
					Util.setIsConnectedScanner(IsConnectedScanner);
					if (IsConnectedScanner) {
						try {
							byte[] version = new byte[1];
							String scannerip = Util.getScannerip();
							jni.SetIP(scannerip);
							int srtnver = jni.ProtocolVersion(version);
							System.out.println("srtnver->" + srtnver);
							sVersion = jni.getVersion();// 获取协议版本号
							System.out.println("sver->" + sVersion);
							
							// The handshake needs a non-negative reply and a protocol version
							// above 9. A scanner reporting version 9, for example, skips
							// initialisation and CHAP, so sCHAP stays −1.
							if (srtnver >= 0 && sVersion > 0 && sVersion > 9) {// 获取协议版本号成功
								//获取网关MAC地址
								String macaddr = wu1.GetMacAddress();
								// Colons are removed from the gateway MAC before it goes to the
								// native layer, so a value like aa:bb:cc becomes aabbcc.
								macaddr = macaddr.replaceAll(":", "");
								
								jni.SetMacAddr(macaddr);
								int sInit = jni.ProtocolModuleInit();
							    System.out.println("sInit->" + sInit);	
						 
							    
							    sCHAP=jni.ProtocolCHAP();
							    System.out.println("sCHAP->" + sCHAP);
							}
						
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Stored even after a failure so that onStart can tell a CHAP failure apart
					// from a missing connection.
					Util.setChapAndVersion(sCHAP, sVersion);
					
				    System.out.println("ssend->start");
					// Notifies any receiver registered for this action that a handshake attempt
					// finished.
					Intent intent = new Intent(	"com.jalvirio.chapmonitor");
					sendBroadcast(intent);
				    System.out.println("ssend->end");

				}
					
				// Reached both after a fresh join and when the network already matched.
				int start_flag = jni.ProtocolStartScan();
				System.out.println("start->" + start_flag);
				publishProgress(start_flag);
			}
			return null;
		}
		
		// UI线程
		@Override
		protected void onProgressUpdate(Integer... progress) {
			
			// This second code 9 removes the connecting dialog that doInBackground opened.
			handler.sendEmptyMessage(9);
			
			System.out.println("-->>ConnectTask-->>SwitchModel");
			// Same branch as the dialog's scan button: a non-negative result starts the download
			// task, a negative one shows the failure view.
			int start_flag = progress[0];
			if (start_flag >= 0) {System.out.println("扫描成功");
				layout_hide1.setVisibility(View.VISIBLE);	
				tv_main.setVisibility(View.INVISIBLE);
				switch (IsBase) {
				case 0:
					tv_content.setText(getString(R.string.single));
					img_center.setImageDrawable(getResources().getDrawable(R.drawable.ic_scanner));
					break;	
				case 1:
					tv_content.setText(getString(R.string.docking));
					img_center.setImageDrawable(getResources().getDrawable(R.drawable.ic_docking));
					break;
				}
				dftask = new DownloadFilesTask();
				dftask.execute();
			} else {System.out.println("扫描失败");
				layout_hide.setVisibility(View.VISIBLE);
				layout_hide1.setVisibility(View.VISIBLE);
				tv_main.setVisibility(View.VISIBLE);
				tv_report.setVisibility(View.INVISIBLE);
			}

			
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		
		/**
		 * The result is never used; all work ends in onProgressUpdate.
		 */
		@Override
		protected void onPostExecute(Long result) {}
	}

	/**
	 * Polls the scanner for image strips until cancelled or disconnected. It saves each strip to
	 * disk and reports progress: (index, 1) adds a thumbnail, and (index, 0, left, right) marks
	 * the last strip of a finished scan and triggers stitching.
	 */
	private class DownloadFilesTask extends AsyncTask<Void, Integer, Long> {
		/**
		 * Index of the next strip in the current scan; it names the .scannerN.jpg files.
		 */
		private int num;
		/**
		 * Set after the last strip of a finished scan so that the next loop pass restarts
		 * numbering at 0.
		 */
		private boolean num_start;
		/**
		 * Becomes true once a reply with state 1 arrives. Only then are strips saved under
		 * numbered names and published.
		 */
		private boolean ScanState_flag;

		/**
		 * Resets per-scan counters; a new task is created for every scan.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			num = 0;
			num_start = false;
			ScanState_flag = false;
		}

		/**
		 * Runs on the UI thread after cancel(). It raises the shared flag, waits 800 ms, and sends
		 * the native stop-scan request from a separate thread with its own JNI instance, so the
		 * native call does not run on the UI thread. It then closes and clears the socket.
		 */
		@Override
		protected void onCancelled() {
			System.out.println("DownloadFilesTask -> onCancelled");
			cancel = true;
			try {
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 在子线程中停止扫描
			new Thread(new Runnable() {
				@Override
				public void run() {
					JNI jni = new JNI();
					System.out.println("DownloadFilesTask-->>stop->" + jni.ProtocolStopScan());
				}
			}).start();
			if (socket != null) {
				System.out.println("***************socket.close*************");
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
			super.onCancelled();
		}

		/**
		 * Connects to port 6667 on the scanner address with a 5-second timeout. Then, every 400
		 * ms, it sends a 14-byte request, reads a 12-byte header, reads the body whose size the
		 * header gives, checks it and extracts up to eight JPEG strips.
		 */
		protected Long doInBackground(Void... params) {

			socket = new Socket();
			String scannerip=Util.getScannerip();
			SocketAddress remoteAddr = new InetSocketAddress(scannerip, 6667);
			try {
				socket.connect(remoteAddr, 5000);

				byte[] buffer = null;
				// The connection test runs once before the loop; changes afterwards are only seen
				// through Util.IsConnectedScanner below.
				WifiUtil wu=new WifiUtil(Scandirect.this);
				boolean IsConnectedScanner = wu.IsConnectedScanner(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawerStyle_Right));
				while (!cancel && IsConnectedScanner) {
					if (isCancelled()) {
						System.out.println("@@-->>isCancelled");
						return 0L;
					}
					
					// Shows the disconnected view when the stored connection flag is false, but
					// does not leave the loop.
					if (!Util.IsConnectedScanner()) {
						handler.sendEmptyMessage(3);
					}
					buffer = null;
					// A finished scan is followed by fresh numbering and state.
					if (num_start) {
						num = 0;
						ScanState_flag = false;
					}

					boolean flag = false;
					Thread.sleep(400);
					// A new stream wrapper is made around the same socket output on every pass;
					// only flushing sends the bytes.
					DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				//判断socket是否连接状态
				if (socket.isConnected()) {
					//判断当前socket是否关闭状态
					if (!socket.isOutputShutdown()){
						System.out.println("Send->Command");
						// The request is 14 bytes: 4 magic, 3 length, 2 command, 1 start flag, 2
						// timeout and 2 CRC, with multi-byte fields low byte first.
						out.writeByte('D');// DAEH
						out.writeByte('A');
						out.writeByte('E');
						out.writeByte('H');
		
						out.writeByte(0x0E);// 包长14
						out.writeByte(0x00);
						out.writeByte(0x00);
						
						out.writeByte(0x02);// 设置命令
						out.writeByte(0x52);
						
						out.writeByte(0x00);// 开始标识0
						
						out.writeByte(0xE8);// 超时 0x03E8
						out.writeByte(0x03);
						
						out.writeByte(0x2E);// CRC
						out.writeByte(0x70);
						
						// A failed send shows the disconnected view and a timeout toast, then
						// leaves the loop and ends the task.
						try {
							out.flush();
						} catch (SocketException e) {
							System.out.println("doInBackground->SocketException");
							handler.sendEmptyMessage(3);
							handler.sendEmptyMessage(8);
							e.printStackTrace();
							break;
						}
					}
					
					DataInputStream input = new DataInputStream(socket.getInputStream());
					// The 12-byte header must arrive in full; a read error ends the task the same
					// way as a failed send.
					buffer = new byte[12];
					try {
						input.readFully(buffer);
					} catch (IOException e) {
						System.out.println("doInBackground->IOException");
						handler.sendEmptyMessage(3);
						handler.sendEmptyMessage(8);
						e.printStackTrace();
						break;
					}
					String[] str = Util.bytes2HexString(buffer);
					// Total reply length, header included, little-endian: the low 16 bits are
					// header bytes 4–5 and the high 16 bits are bytes 10–11. Example: byte 4 =
					// 0x40, byte 5 = 0x01, bytes 10 and 11 = 0 gives 320, so the body is 308
					// bytes.
					int sum = Integer.parseInt(str[11], 16) << 24 | Integer.parseInt(str[10], 16) << 16	| Integer.parseInt(str[5], 16) << 8 | Integer.parseInt(str[4], 16);
					System.out.println("sum -12 ->" + (sum - 12));
					
					// A total shorter than the header itself is treated as no data: a toast, a
					// further pause, then the next poll.
					if(sum-12<0){
						System.out.println("****************************** total->continue ******************************");
						handler.sendEmptyMessage(7);
						Thread.sleep(400);
						continue;
					}
					
					byte[] bufferdata = null;
					try{
						bufferdata = new byte[sum - 12];
						input.readFully(bufferdata);
					}catch (OutOfMemoryError o) {
						handler.sendEmptyMessage(2);
						o.printStackTrace();
					}
					
					String[] strData = Util.bytes2HexString(bufferdata);
					// Body byte 1 updates the docking flag with every reply.
					IsBase = Integer.parseInt(strData[1], 16);
					
					// Shows the idle prompt when neither the scanning text nor the discard button
					// is on screen.
					if (!tv_scanning.isShown() && !bn_discard.isShown()) {
						handler.sendEmptyMessage(1);
					}
					
					// Body byte 0 of 0x00 marks a data reply. Its status block is body bytes 1–56,
					// so image data starts at body offset 57.
					if (bufferdata[0] == 0x00) {
						byte[] bstart = Util.subBytes(bufferdata, 1, 56);
						// Status byte 2 packs both margins as hex digits in units of 4 pixels.
						// Example: 0x3A gives left 3×4 = 12 and right 10×4 = 40.
						char[] margin = Util.bytes2HexString(Util.subBytes(bstart,0,4))[2].toCharArray();
						System.out.println(margin[0]+" : "+margin[1]);
						int leftMargin=Integer.parseInt(margin[0]+"", 16)*4;
						int rightMargin=Integer.parseInt(margin[1]+"", 16)*4;
						
						System.out.println("leftMargin:rightMargin->"+leftMargin+" : "+rightMargin);
						
						// Inside the status block, offsets 4–7 hold the scan state, 12–15 the
						// picture count and 16–47 eight 4-byte picture sizes, all little-endian.
						String[] SSdata = Util.bytes2HexString(Util.subBytes(bstart,4,4));
						String[] Pndata = Util.bytes2HexString(Util.subBytes(bstart,12,4));
						String[] Psdata = Util.bytes2HexString(Util.subBytes(bstart,16,32));

						int[] PicsSize = new int[8];

						int ScanState = Integer.parseInt(SSdata[3], 16) << 24 | Integer.parseInt(SSdata[2], 16) << 16 | Integer.parseInt(SSdata[1], 16) << 8 | Integer.parseInt(SSdata[0], 16);
						System.out.println("ScanState->" + ScanState);
						int PicsNum = Integer.parseInt(Pndata[3], 16) << 24 | Integer.parseInt(Pndata[2], 16) << 16 | Integer.parseInt(Pndata[1], 16) << 8 | Integer.parseInt(Pndata[0], 16);
						System.out.println("PicsNum->" + PicsNum);

						// The count must fit the eight-entry size table; otherwise the reply is
						// dropped with a toast.
						if (PicsNum < 0 || PicsNum > PicsSize.length) {
							handler.sendEmptyMessage(7);
							continue;
						}

						// Sums the 57-byte lead-in and every picture size in a long so that large
						// sizes cannot overflow. A negative size forces the maximum, so the check
						// below rejects the reply. Example: two pictures of 100 and 200 bytes need
						// a body of at least 357 bytes.
						long picsTotal = 57L;
						for (int i = 0; i < PicsNum; i++) {
							PicsSize[i] = Integer.parseInt(Psdata[3 + i * 4], 16) << 24
									 | Integer.parseInt(Psdata[2 + i * 4], 16) << 16
									 | Integer.parseInt(Psdata[1 + i * 4], 16) << 8
									 | Integer.parseInt(Psdata[0 + i * 4], 16);
							picsTotal += PicsSize[i];
							if (PicsSize[i] < 0) {
								picsTotal = Long.MAX_VALUE;
								break;
							}
						}
						if (picsTotal > bufferdata.length) {
							handler.sendEmptyMessage(7);
							continue;
						}

						// The last two body bytes are a trailer tag checked before any image is
						// extracted.
						byte[] btag = Util.subBytes(bufferdata, bufferdata.length - 2, 2);

						// State 1 starts a scan and state 2 means more data follows; both set
						// flag. State 3 means the scan ended, switches the text to processing and
						// leaves flag false, so the last picture of that reply triggers stitching.
						if (ScanState == 1) {
							flag = true;
							ScanState_flag = true;
							System.out.println("开始传数据");
						} else if (ScanState == 2) {
							flag = true;
							System.out.println("还有数据要传");
						} else if (ScanState == 3) {
							System.out.println("数据结束");
							handler.sendEmptyMessage(10);
						}
						String[] big=Util.bytes2HexString(btag);
						// Without the 55 aa trailer the reply's pictures are ignored but the loop
						// continues.
						if (big[0].equals("55")&& big[1].equals("aa")) {
							// Pictures lie back to back from offset 57, each as long as its size
							// entry.
							int begin = 57;
							for (int i = 0; i < PicsNum; i++) {
								byte[] jpg = Util.subBytes(bufferdata, begin, PicsSize[i]);

								begin = begin + PicsSize[i];
								byte[] jhead = Util.subBytes(jpg,0,2);
								// A picture that does not begin with the JPEG start marker FF D8
								// only raises a toast; it is still written to disk.
								if (!(Util.bytes2HexString(jhead)[0].equals("ff") && Util.bytes2HexString(jhead)[1].equals("d8"))) {//错误数据
									System.out.println("FF D8->"+Util.bytes2HexString(jhead)[0]+":"+Util.bytes2HexString(jhead)[1]);
									Message msg=new Message();
									msg.what=6;
									msg.arg1=num;
									handler.sendMessage(msg);
								}
								// Before any state 1 reply, pictures overwrite one fixed file and
								// are not published.
								if (ScanState_flag) {//扫描状态下
									System.out.println("#####getFile -> num = " + num);
									Util.getFile(jpg, "/mnt/sdcard/IRIScan", ".scanner"+ num + ".jpg");
								} else {
									System.out.println("#####getFile ->.scannernum.jpg#####");
									Util.getFile(jpg, "/mnt/sdcard/IRIScan", ".scannernum.jpg");
								}

								// Example: an end reply with two pictures at num = 5 publishes (5,
								// 1), then (6, 0, left, right). num_start is then set, so
								// .scanner0 to .scanner6 are stitched and the next reply starts
								// again at 0.
								if (flag) {
									if (ScanState_flag) {
										publishProgress(num, 1);
									}
									num_start = false;
								} else {
									if (i == PicsNum - 1) {
										if (ScanState_flag) {
											publishProgress(num, 0, leftMargin, rightMargin);
										}
										num_start = true;
									} else {
										if (ScanState_flag) {
											publishProgress(num, 1);
										}
									}

								}
								num++;
							}
						}

					}

				}
			}
				// Reached when the initial connection test failed (the loop never ran) or when the
				// loop ended.
				if(!IsConnectedScanner){
					System.out.println("xxxxxxxxxxxxxx doInBackground->!IsConnectedScanner xxxxxxxxxxxxxxxxxxx");
					handler.sendEmptyMessage(3);
				}

				
			} catch (Exception e) {
				// Connection timeouts, parse errors and other exceptions end the task with the
				// disconnected view and mark socketerr.
				e.printStackTrace();
				System.out.println("Scandirect-->Exception");
				handler.sendEmptyMessage(3);
				socketerr = true;
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Runs on the UI thread for each published strip. It adds a scaled thumbnail of
		 * .scannerN.jpg to the list, and when progress[1] is 0 it crops, joins and saves all
		 * strips of the scan.
		 */
		protected void onProgressUpdate(Integer... progress) {

			// Index 0 is the first strip of a scan, so the scanning view replaces the prompt.
			if (progress[0] == 0) {
				handler.sendEmptyMessage(0);
			}

			System.out.println("progress->" + progress[0]);
			tv_title.setText("Scan Direct");
			bn_discard.setVisibility(View.GONE);

			HashMap<String, Object> hm = new HashMap<String, Object>();
			// An unreadable strip is replaced by a blank ImgWidth × ImgHeight image so the list
			// keeps one row per strip.
			bitmap = BitmapFactory.decodeFile("/mnt/sdcard/IRIScan/.scanner"+ progress[0] + ".jpg");
			
			if(bitmap==null){
				bitmap=Bitmap.createBitmap(ImgWidth, ImgHeight, Bitmap.Config.RGB_565);
			}
			// ImgWidth follows the real strip width, which later crops and stitching depend on.
			ImgWidth=bitmap.getWidth();
			System.out.println("bitmap.getWidth() = "+bitmap.getWidth());
			
			System.out.println("imgIndex->/mnt/sdcard/IRIScan/.scanner"+ progress[0] + ".jpg");
			
			// Example: be = 3 shrinks a 2560 × 160 strip to about 853 × 53 for the list.
			Matrix matrix = new Matrix();
			matrix.postScale(1/(float)be, 1/(float)be); //长和宽放大缩小的比例
			Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			
			hm.put("icon", dstbmp);
			listdata.add(hm);
			// Only the full-size strip is recycled; the scaled copy stays referenced by the list
			// row.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap=null;
				System.out.println("临时@--->>>bitmap.recycle");
				System.out.println("临时@bitmap--->>>"+bitmap);
				}
			
			adapter.notifyDataSetChanged();
			
			// Zero in the second slot marks the last strip of a finished scan; slots 2 and 3 then
			// carry the left and right margins.
			if (progress[1] == 0) {

				int leftOffset=0;
				int rightOffset=0;
				try{
				int topOffset=0;
				int bottomOffset=0;
				
				// One BoundInfo is reused for every strip and carries the strip size to the native
				// boundary check.
				BoundInfo binfo=new BoundInfo();
				// Each strip from 0 to the last index is decoded again and cut to columns [left,
				// ImgWidth − right) over its ImgHeight rows. It is then written back over its own
				// file, and saveBitmap recycles it. Example: 2560 wide with margins 12 and 40
				// leaves 2508.
				for(int i=0;i<=progress[0];i++){
					Bitmap tbitmap= BitmapFactory.decodeFile("/mnt/sdcard/IRIScan/.scanner"+ i + ".jpg");
					if(tbitmap==null){
						System.out.println("jpg**********************************-> "+i+ " <-**********************************null");
						tbitmap=Bitmap.createBitmap(ImgWidth, ImgHeight, Bitmap.Config.RGB_565);
					}
					tbitmap = Bitmap.createBitmap(tbitmap, progress[2],0, ImgWidth-progress[2]-progress[3], ImgHeight);
					
					binfo.setHeight(tbitmap.getHeight());
					binfo.setWidth(tbitmap.getWidth());
					
					byte[] b = null;
					// Only on the dock: the strip's RGB bytes go to the native boundary check, and
					// the page bounds are built up across strips.
					if(IsBase==1){
						try {
							b=Util.getRGBByBitmap(tbitmap);
						} catch (Exception e) {
							e.printStackTrace();
						}
						System.out.println("**********************************-> "+i+ " <-**********************************");
						BoundInfo bi = jni.CheckBoundary(b,binfo);
						// The top offset comes from the first strip only and the bottom from the
						// last. Left takes the smallest and right the largest value seen. When
						// only one strip exists just this first branch runs, so bottomOffset stays
						// 0.
						if(i==0){
							topOffset=bi.topOffset;
							leftOffset=bi.leftOffset;
							rightOffset=bi.rightOffset;
						}else if(i==progress[0]){
							// Converts the last strip's bottom boundary into rows to drop: with
							// 160-row strips and a boundary at 120, 40 rows are cut.
							bottomOffset=ImgHeight-bi.bottomOffset;
							if(leftOffset>=bi.leftOffset){
								leftOffset=bi.leftOffset;
							}
							if(rightOffset<=bi.rightOffset){
								rightOffset=bi.rightOffset;
							}
						}else{
							if(leftOffset>=bi.leftOffset){
								leftOffset=bi.leftOffset;
							}
							if(rightOffset<=bi.rightOffset){
								rightOffset=bi.rightOffset;
							}
						}
					}
					
					
					// The cropped strip replaces the original file, so stitching below reads the
					// narrower strips.
					saveBitmap(tbitmap,"/mnt/sdcard/IRIScan/.scanner"+ i + ".jpg",true);
					if (tbitmap != null && !tbitmap.isRecycled()) {
						tbitmap.recycle();
						}
				}
				// the strips on disk are now cut to the scanner's margins: the JPEG is that wide
				ImgWidth = ImgWidth - progress[2] - progress[3];
				
				// The EXIF timestamp uses the colon-separated date form; the file name uses the
				// same moment as a 14-digit number.
				Date date=new Date();
				String time=new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(date);
				String name = "/sdcard/IRIScan/"+ new SimpleDateFormat("yyyyMMddHHmmss").format(date)+".jpg";
				// Remembered so that Discard can delete this output.
				file=new File(name);
				
				// Docked scans are cropped to the detected page bounds; standalone scans are
				// joined at full strip width.
				if(IsBase==1){
					System.out.println("->开始裁边合成");
					CropJpeg(progress[0], leftOffset, rightOffset, topOffset, bottomOffset, name);
				}else{
					System.out.println("->直接合成");
					CompressJpeg(progress[0], name);
				}
				
				Util.setExifTime(name, time);
				// A running scan is not stopped by memory errors here: the report view appears and
				// the failure toast replaces the auto-save message.
				Toast.makeText(Scandirect.this, "Auto save in 3 sec", Toast.LENGTH_SHORT).show();
				} catch (OutOfMemoryError e) {
					handler.sendEmptyMessage(2);
					Toast.makeText(Scandirect.this, "Scanning the file is too long , save the file failed !", Toast.LENGTH_SHORT).show();
				}
				
				
				tv_scanning.setVisibility(View.INVISIBLE);
				tv_title.setText("");
				bn_discard.setVisibility(View.VISIBLE);

				// After 3 seconds the prompt returns, unless the scanning text is showing again,
				// meaning a new scan has started.
				timer=new Timer();
				TimerTask task=new TimerTask() {
					@Override
					public void run() {
						// Runs on the timer thread; the view change itself is posted to the
						// handler.
						if(!tv_scanning.isShown()){
							handler.sendEmptyMessage(1);
						}
					}
				};
				timer.schedule(task, 3000);
			}
		}
	}

	/**
	 * Deletes every regular file whose name starts with ".scanner" in the directory given by a
	 * string resource, which clears the temporary strips.
	 */
	public void deleteFile() {
		String path = getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer);
		File file1 = new File(path);
		File[] listFiles = file1.listFiles();
		for (File nFile : listFiles) {
			if (nFile.getName().startsWith(".scanner")&& nFile.isFile()) {
				nFile.delete();
			}
		}
	}
	
	/**
	 * Writes bmp as a quality-100 JPEG. If name is null the file gets a timestamp name under
	 * IRIScan, and hide adds a leading dot. The stream is closed and bmp recycled in the finally
	 * block, even on failure, so callers must not use bmp afterwards.
	 */
	@SuppressLint("SimpleDateFormat")
	public String saveBitmap(Bitmap bmp,String name,boolean hide) {
		System.out.println("进入->saveBitmap");
		String path = "";
		File f=null;
		if(name!=null){
			f = new File(name);
			path = f.getPath();
		}else{
			if(!hide){
				f = new File("/sdcard/IRIScan/"+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".jpg");
			}else{
				f = new File("/sdcard/IRIScan/."+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())+".jpg");
			}
			path = f.getPath();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			// flush runs only when compress reports success; the path is returned either way.
			if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				out.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.close(out);
			if(bmp!=null && !bmp.isRecycled()){
				bmp.recycle();
				System.out.println("保存完@-->>bmp.recycle()");
			}
		}
		return path;
	}
	

	/**
	 * Joins strips 0..num top to bottom into one JPEG of ImgWidth × (num+1)·ImgHeight, for example
	 * 7 strips of 160 rows give 1120 rows. The native calls must follow the order start, one row
	 * block per strip, end.
	 */
	public void CompressJpeg(int num,String name){
		System.out.println("CompressJpeg:num->"+num+"   name->"+name);
		startCompressJpeg(ImgWidth, (num+1)*ImgHeight, name);
		for(int i=0;i<=num;i++){
			Bitmap bitmap=BitmapFactory.decodeFile("/mnt/sdcard/IRIScan/.scanner"+i+".jpg");
			// A missing strip becomes a blank band so the row count still matches the height given
			// to startCompressJpeg.
			if(bitmap==null){
				bitmap=Bitmap.createBitmap(ImgWidth, ImgHeight, Bitmap.Config.RGB_565);
			}
			int desWidth = bitmap.getWidth(),desHeight=bitmap.getHeight();
			int[] data = new int[desWidth * desHeight];
			bitmap.getPixels(data, 0/* offset */, desWidth/* stride */, 0, 0,desWidth, desHeight);
			bitmap.recycle();
			// Passes the strip's ARGB pixels row by row; the strip is assumed to be ImgWidth wide,
			// as set after cropping.
			myCompressJpeg(data,ImgHeight);
			System.gc();
		}
		endCompressJpeg();
	}
	
	/**
	 * Joins strips into one JPEG cut to the page bounds. The first strip loses topOffset rows, the
	 * last keeps only its first ImgHeight − bottomOffset rows, and every row keeps rightOffset −
	 * leftOffset pixels starting at leftOffset.
	 */
	public void CropJpeg(int num,int leftOffset,int rightOffset,int topOffset,int bottomOffset,String name){
		
		System.out.println("CropJpeg:num->"+num+"   name->"+name);
		
		// Example: three 160-row strips with top 10, bottom 40, left 30 and right 2430 give 2400 ×
		// 430 (150 + 160 + 120 rows).
		int desWidth = rightOffset-leftOffset;
		int desHeight = (num+1)*ImgHeight-topOffset-bottomOffset;
		
		startCompressJpeg(desWidth, desHeight, name);
		for(int i=0;i<=num;i++){
			Bitmap bitmap=BitmapFactory.decodeFile("/mnt/sdcard/IRIScan/.scanner"+i+".jpg");
			if(bitmap==null){
				bitmap=Bitmap.createBitmap(ImgWidth, ImgHeight, Bitmap.Config.RGB_565);
			}
			int desWidth1=bitmap.getWidth(),desHeight1=bitmap.getHeight();
			int[] data= new int[desWidth1 * desHeight1];
			bitmap.getPixels(data, 0/* offset */, desWidth1/* stride */, 0, 0,desWidth1, desHeight1);
			int[] datat;
			// With a single strip this first branch applies, and bottomOffset is 0 in that case,
			// so the row count matches desHeight.
			if(i==0){
				datat= new int[(ImgHeight-topOffset) * desWidth];
				for(int m=0;m<ImgHeight-topOffset;m++){
					for(int n=0;n<desWidth;n++){
						// The source index steps by the decoded width desWidth1, while the copy is
						// packed at desWidth per row.
						datat[m*desWidth+n]=data[(m+topOffset)*desWidth1+leftOffset+n];
					}
				}
				
				myCompressJpeg(datat, ImgHeight-topOffset);
			}else if(i==num){
				datat= new int[(ImgHeight-bottomOffset) * desWidth];
				for(int m=0;m<ImgHeight-bottomOffset;m++){
					for(int n=0;n<desWidth;n++){
						datat[m*desWidth+n]=data[(m)*desWidth1+leftOffset+n];
					}
				}
				
				myCompressJpeg(datat,ImgHeight-bottomOffset);
			}else{
				// Middle strips keep all rows and are cut only horizontally.
				datat= new int[ImgHeight * desWidth];
				for(int m=0;m<ImgHeight;m++){
					for(int n=0;n<desWidth;n++){
						datat[m*desWidth+n]=data[(m)*desWidth1+leftOffset+n];
					}
				}
				
				myCompressJpeg(datat,ImgHeight);
			}
			bitmap.recycle();
			System.gc();
		}
		
		endCompressJpeg();
	}
	
	
	/**
	 * Native streaming JPEG encoder: open the output with its full size, feed pixel rows in order,
	 * then finish. Both the plain and the cropping stitch paths rely on that order.
	 */
	public static native void startCompressJpeg(int width,int height,String filePath);

	public static native void myCompressJpeg(int[] data,int rows);					   

	public static native void endCompressJpeg();

	
	
	static {
		// Both native libraries load when the class loads, before any native method here or in JNI
		// can be called.
		System.loadLibrary("scan");
		System.loadLibrary("jpg");
	}

}
