/*
 * Main screen of the scanner app. It hosts a sliding menu whose items switch to other screens,
 * shows the phone's current network (mobile data, Wi-Fi SSID or disconnected) and, when the
 * scanner session reports chap 0, polls the scanner battery every 10 seconds and draws a level
 * icon. A ChapTask started in onCreate, and again on each "com.jalvirio.chapmonitor" broadcast,
 * decides whether the battery row appears; its progress step creates the Timer whose task posts
 * readings to the UI Handler. The shared cancel flag is cleared in onCreate and onStart and set in
 * onPause and onDestroy, which also stop the timer, the task and the ChapTask. Diagnostic buttons
 * call the native JNI protocol on worker threads, and one pulls image packets over a socket
 * through GetPicture and readPayload.
 */
package com.jalvirio.scan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.BoundInfo;
import com.jalvirio.scan.util.CommonActivity;
import com.jalvirio.scan.util.JNI;
import com.jalvirio.scan.util.Util;
import com.jalvirio.scan.util.WifiUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Timer;
import java.util.TimerTask;

public class Dashboard extends CommonActivity implements OnClickListener{
	private SlidingLayout slidingLayout;
	private WifiReceiver receiver;
	private ImageView img_battery,img_wifi,img_help;
	private TextView tv_wifi,tv_ssid,tv_line;
	private TimerTask task;
	private Timer timer;
	/**
	 * Read by the battery TimerTask on the timer thread; while it is true the task skips the
	 * native battery call, so a run that fires after onPause does nothing.
	 */
	private boolean cancel=false;
	private LinearLayout ly_battery,ly_middle,ly_wifi;
	/**
	 * The latest ChapTask; replaced on each chap broadcast and set to null once cancelled in
	 * onPause or onDestroy.
	 */
	private ChapTask ctask;
	private ProgressDialog dialog0;
	/**
	 * Root of the inflated content layout, captured by AddMenuOrContentView and later passed to
	 * SlidingLayout.setScrollEvent.
	 */
	private View flagview;
	static{
    	// Runs when the class is initialised, so the native library is present before any instance
    	// creates a JNI object.
    	System.loadLibrary("scan"); 
    }

	@Override
	protected Dialog onCreateDialog(int id) {
	  // Only id 0 is built: the cancelable progress dialog that ChapTask shows in onPreExecute;
	  // any other id yields null.
	  switch(id) {
	  case 0:
		dialog0 = new ProgressDialog(this);
	    dialog0.setMessage("Please wait while chaping...");
	    dialog0.setIndeterminate(false);
	    dialog0.setCancelable(true);
	    return dialog0;
	  }
	  return null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this precedes the layout
		// setup below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		cancel=false;
		int chap=Util.getChap();
		Util.getVersion();
		// Starting the task before the views are looked up works because its progress callback is
		// posted to the UI thread and cannot run until onCreate has returned and the view fields
		// are set.
		ctask=new ChapTask();
		ctask.execute(chap);
		slidingLayout = new SlidingLayout(this,null);
		setContentView(slidingLayout);

		// Adds the menu layout
		AddMenuOrContentView(this, R.layout.menu_scrollview);
		// Adds the content layout
		AddMenuOrContentView(this, net.simonvt.menudrawer.samples.R.layout.activity_layoutsample);
        
        // This is the button that toggles the menu
        ImageView home = (ImageView) findViewById(R.id.imageView1);
        // The top-left image toggles the menu: if the left layout is showing it scrolls to the
        // right one, otherwise to the left one.
        home.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                if (slidingLayout.isLeftLayoutVisible())
                	slidingLayout.scrollToRightLayout();
                else
                	slidingLayout.scrollToLeftLayout();
            }
        });
        // flagview is only assigned while the content layout is inflated, so this call must follow
        // both AddMenuOrContentView calls.
        slidingLayout.setScrollEvent(flagview);
        
		findViewById(R.id.item_dashboard).setOnClickListener(this);
		findViewById(R.id.item_scandirect).setOnClickListener(this);
		findViewById(R.id.item_file).setOnClickListener(this);
		findViewById(R.id.item_tag).setOnClickListener(this);
		findViewById(R.id.item_setting).setOnClickListener(this);
		findViewById(R.id.item_info).setOnClickListener(this);
		
		img_battery=(ImageView) findViewById(R.id.img_battery);
		img_wifi=(ImageView) findViewById(R.id.img_wifi);
		tv_wifi=(TextView)findViewById(R.id.tv_wifi);
		tv_ssid=(TextView)findViewById(R.id.tv_ssid);
		img_help=(ImageView)findViewById(R.id.img_help);
		
		ly_battery=(LinearLayout)findViewById(R.id.ly_battery);
		ly_middle=(LinearLayout)findViewById(R.id.ly_middle);
		ly_wifi=(LinearLayout)findViewById(R.id.ly_wifi);
		tv_line=(TextView) findViewById(R.id.tv_line);
		img_help.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Dashboard.this,Tutorial.class);
				startActivity(intent);				
			}
		});
		Button bn_chap=(Button) findViewById(R.id.bn_chap);
		bn_chap.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs a full native session on a worker thread: set the MAC address, init, CHAP,
				// then release, printing each return code.
				new Thread(new Runnable(){
					public void run(){
					try{
						JNI jni=new JNI();
						WifiUtil wu=new WifiUtil(Dashboard.this);
						// The MAC is passed to the native layer without colons, e.g.
						// "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
						String mac=wu.GetMacAddress().replaceAll(":","" );
						System.out.println("mac->"+mac);
						jni.SetMacAddr(mac);
						System.out.println("Init->"+jni.ProtocolModuleInit());
						System.out.println("CHAP->"+ jni.ProtocolCHAP());
						System.out.println("Release->"+ jni.ProtocolModuleRelease());
					}catch(Exception e){
						e.printStackTrace();
					}						
				}
				}).start();
			}  
		});
		
		Button bn_start=(Button) findViewById(R.id.bn_start);
		bn_start.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Native start-scan call, kept off the UI thread; only its return value is
				// printed.
				new Thread(new Runnable(){
					public void run(){
					JNI jni=new JNI();
					System.out.println("start->"+jni.ProtocolStartScan());
				}
				}).start();
			}
		});
		
		Button bn_get=(Button) findViewById(R.id.bn_get);
		bn_get.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The transfer runs in its own thread, as the other diagnostic buttons do.
				new Thread(new Runnable(){
					public void run(){
				int num=0;
				Socket socket=new Socket();
				// The scanner address comes from Util.getScannerip(); the connect below gives up
				// after 5000 ms with an IOException.
				SocketAddress remoteAddr = new InetSocketAddress(Util.getScannerip(), 6667);
				try {
					boolean flag=false;
					socket.connect(remoteAddr,5000);
					// Fetches packets one after another on the same socket, numbering the saved
					// files 0, 1, 2…; the loop ends as soon as GetPicture returns false.
					do{
						flag=GetPicture(socket,num);
						System.out.println("num:flag->"+num+" : "+flag);
						num++;
					}while(flag);
				} catch (IOException e){
					e.printStackTrace();
				}finally{
					// The socket is closed on every exit path, including a failed connect.
					if(socket!=null){
						try {
							socket.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}				
				}
				}).start();
			}

		});
		
		Button bn_stop=(Button) findViewById(R.id.bn_stop);
		bn_stop.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable(){
					public void run(){
					// Native stop-scan call on its own worker thread, mirroring the start button.
					JNI jni=new JNI();
					System.out.println("stop->"+jni.ProtocolStopScan());
				}
				}).start();
			}
		});
		
		Button bn_version=(Button) findViewById(R.id.bn_version);
		bn_version.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(new Runnable(){
					public void run(){
					try{
						JNI jni=new JNI();
						// A 30-byte buffer is handed to ProtocolVersion; the cached getVersion()
						// value is printed only when it is not negative.
						byte[] version=new byte[30];
						System.out.println("PVersion->"+jni.ProtocolVersion(version));
						if(jni.getVersion()>=0)
							System.out.println("22version->"+jni.getVersion());
					}catch(Exception e){
						e.printStackTrace();
					}
					}
					}).start();
			}  
		});
		
		Button bn_bound=(Button) findViewById(R.id.bn_bound);
		bn_bound.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JNI jni=new JNI();
				Bitmap bitmap = null;
				byte[] b = null;
				try {
					// Decodes a fixed JPEG from external storage and converts it to RGB bytes; any
					// IOException ends the handler before the boundary check.
					FileInputStream in = new FileInputStream(new File("/mnt/sdcard/IRIScan/IMAG0006.JPG"));
					bitmap = BitmapFactory.decodeStream(in);
					in.close();
					b = Util.getRGBByBitmap(bitmap);
				} catch (IOException e) {e.printStackTrace(); return;}
				BoundInfo binfo=new BoundInfo();
				binfo.setHeight(bitmap.getHeight());
				binfo.setWidth(bitmap.getWidth());
				// CheckBoundary receives the pixel bytes plus the image size in a BoundInfo and
				// returns another BoundInfo whose four offsets are printed.
				BoundInfo bi=jni.CheckBoundary(b,binfo);
				System.out.println("bi-->>left:right:top:bottom="+bi.leftOffset+" : "+bi.rightOffset+" : "+bi.topOffset+" : "+bi.bottomOffset);
			}

		});
		
		Button bn_battery=(Button) findViewById(R.id.bn_battery);
		bn_battery.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
	}

    public void AddMenuOrContentView(Context context,int resid)
    {
    	View view = LayoutInflater.from(context).inflate(resid, null);
    	// Only the content layout is remembered in flagview; the menu layout is added but not
    	// kept.
    	if(resid==net.simonvt.menudrawer.samples.R.layout.activity_layoutsample)
    		flagview=view;
    	slidingLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
	@Override
	public void onClick(View v) {
		// Menu items are matched by comparing the clicked view with the view found for each id.
		// Every branch finishes this activity before starting its target, so the dashboard item
		// recreates a fresh Dashboard, and the other items switch screens using CLEAR_TOP.
		if (v.equals(findViewById(R.id.item_dashboard))) {
			Intent intent = new Intent(this,Dashboard.class);
			finish();
			startActivity(intent);
		} else if (v.equals(findViewById(R.id.item_scandirect))) {
			Intent intent = new Intent(this,Scandirect.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		} else if (v.equals(findViewById(R.id.item_file))) {
			Intent intent = new Intent(this,Scan.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		} else if (v.equals(findViewById(R.id.item_tag))) {
			Intent intent = new Intent(this,Tag.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		}  else if (v.equals(findViewById(R.id.item_setting))) {
			Intent intent = new Intent(this,Setting.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		}  else if (v.equals(findViewById(R.id.item_info))) {
			Intent intent = new Intent(this,Info.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
			startActivity(intent);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		cancel=false;
		System.out.println("DonStart-->>");
		// Listens for Wi-Fi scan results, supplicant state changes, connectivity changes and the
		// app's own chap broadcast, all handled by WifiReceiver.
		IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction("com.jalvirio.chapmonitor");
		intentFilter.setPriority(1000);
		// The WifiReceiver constructor runs while receiver still holds the previous instance and
		// unregisters it, so repeated onStart calls never leave two receivers registered.
		receiver = new WifiReceiver();
		registerReceiver(receiver, intentFilter);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any battery poll already queued from making its native call.
		cancel=true;
		System.out.println("-->>DonDestroy");
		if(receiver!=null){
			unregisterReceiver(receiver);
		}
		if (task != null) {
			System.out.println("dtask->cancel");
			task.cancel();
			task=null;
		}
		if (timer != null) {
			System.out.println("dtimer->cancel");
			timer.cancel();
			timer.purge(); //从计时器任务队列中移除所有已取消的任务。 
			timer=null;
		}
		// cancel(false) lets a running doInBackground finish, but a cancelled AsyncTask skips
		// onPostExecute, so the dialog is removed here instead.
		if(ctask!=null&&ctask.getStatus()==AsyncTask.Status.RUNNING){
			System.out.println("ctask.cancel-->>");
			ctask.cancel(false);  //对于正在执行的任务是否中断操作,参数为false会得到运行结果，true则中断操作，一般用false
        	ctask=null;
			}
		// Removing dialog 0 keeps the progress dialog from outliving the activity.
		if(dialog0!=null)
			removeDialog(0);	
		
	}
	@Override
	protected void onPause() {
		super.onPause();
		cancel=true;
		System.out.println("-->>DonPause");
		if (task != null) {
			System.out.println("dtask->cancel");
			task.cancel();
			task=null;
		}
		if (timer != null) {
			System.out.println("dtimer->cancel");
			timer.cancel();
			timer.purge(); //从计时器任务队列中移除所有已取消的任务。 
			timer=null;
		}
		// Same teardown as onDestroy, minus unregistering the receiver, so polling and the chap
		// check stop whenever the screen leaves the foreground.
		if(ctask!=null&&ctask.getStatus()==AsyncTask.Status.RUNNING){
			System.out.println("ctask.cancel-->>");
			ctask.cancel(false);  //对于正在执行的任务是否中断操作,参数为false会得到运行结果，true则中断操作，一般用false
        	ctask=null;
			}
		if(dialog0!=null)
			removeDialog(0);	
	}
	/**
	  * Requests one image packet from the scanner and saves it as jpgdata&lt;num&gt;.jpg.
	  * 
	  * @return true while the scanner still has data to send
	  */
	 public boolean GetPicture(Socket socket,int num){
		 // Stays false unless the scanner reports state 2, so any exception or other state ends
		 // the caller's loop.
		 boolean flag=false;
		 try {
			//数据接收以及发送
			
			Thread.sleep(200);
			
			// A new output stream wraps the same socket on each call; the request bytes below are
			// written as a fixed sequence.
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			if (socket.isConnected()) {
				if (!socket.isOutputShutdown()) {
					out.writeByte('D');out.writeByte('A');out.writeByte('E');out.writeByte('H');
					out.writeByte(0x0E);out.writeByte(0x00);out.writeByte(0x00);out.writeByte(0x02);
					out.writeByte(0x52);out.writeByte(0x00);out.writeByte(0xE8);out.writeByte(0x03);
					out.writeByte(0x2E);out.writeByte(0x70);
					
					out.flush();
				}
				
				DataInputStream input = new DataInputStream(socket.getInputStream());
				// A 200 ms pause before reading as well as before writing gives the scanner time
				// to answer.
				Thread.sleep(200);
				byte[] buffer = new byte[12];
				// Blocks until exactly 12 header bytes arrive, or throws if the stream ends first.
				input.readFully(buffer);
				 String[] hexString=Util.bytes2HexString(buffer);
				 // The packet length is built from header bytes 11, 10, 5 and 4, most significant
				 // first; e.g. bytes 4=0x34, 5=0x12, 10=0, 11=0 give 0x1234 = 4660. The value
				 // includes the 12-byte header.
				 int sum=Integer.parseInt(hexString[11],16)<<24|Integer.parseInt(hexString[10],16)<<16|
						 Integer.parseInt(hexString[5],16)<<8|Integer.parseInt(hexString[4],16);
				 System.out.println("sum->"+sum);	

				// Guards against a length below the header size, which would make the payload size
				// negative.
				if (sum < 12) {
					throw new IOException("invalid packet length: " + sum);
				}
				// For 4660 the payload is 4648 bytes. A length of exactly 12 yields an empty
				// payload, and reading payload[0] then throws into the outer catch, returning
				// false.
				byte[] payload = readPayload(input, sum - 12);
				int result=payload[0];
				if(result==0){
					byte[] head=Util.subBytes(payload, 1, 60);
					// The scan state is payload bytes 21–24 (bytes 20–23 of the 60-byte head),
					// read low byte first.
					byte[] stateBytes=Util.subBytes(head, 20, 4);
					hexString=Util.bytes2HexString(stateBytes);
					 int ScanState=Integer.parseInt(hexString[3],16)<<24|Integer.parseInt(hexString[2],16)<<16|
							 Integer.parseInt(hexString[1],16)<<8|Integer.parseInt(hexString[0],16);
					System.out.println("ScanState->"+ ScanState);
					byte[] tail=Util.subBytes(payload,payload.length-2, 2);
					System.out.println("tail->"+Util.bytes2HexString(tail));
					// State 2 makes the caller request another packet; state 3 leaves flag false
					// and closes the output stream, which also closes the socket.
					if(ScanState==2){
						flag=true;
						System.out.println("还有数据要传");
					}else if(ScanState==3){
						System.out.println("数据结束");
						out.close();
					}
					// The image is saved only when the last two payload bytes have the hex text
					// "55" and "aa".
					if(Util.bytes2HexString(tail)[0].equals("55")&&Util.bytes2HexString(tail)[1].equals("aa")){
						// The JPEG is everything between the status byte plus 60-byte head and the
						// 2-byte tail; a 1000-byte payload gives bytes 61–997, 937 bytes.
						byte[] jpg=Util.subBytes(payload, 61, payload.length-63);
						Util.getFile(jpg, "/mnt/sdcard/IRIScan","jpgdata"+ num +".jpg");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	private static byte[] readPayload(DataInputStream input, int length) throws IOException {
		// Initial capacity is capped at 8192, so a large declared length does not allocate its
		// full size up front.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so the loop continues until exactly length
			// bytes are collected; a 20000-byte payload takes at least three reads (8192, 8192,
			// 3616).
			int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	/**
	 * Shows the progress dialog, works out the chap value in the background, publishes it to
	 * adjust the battery row and timer, then removes the dialog.
	 */
	private class ChapTask extends AsyncTask<Integer, Integer, Long> {

	      protected void onPreExecute() {
	    	 
	    	  showDialog(0);     
	     }

	      @Override
	     protected Long doInBackground(Integer... params) {
	        // 执行后台耗时的方法, 该方法是在子线程中运行的
	        int dver;
	        int drtnver;
	        int chap=params[0];
	        WifiUtil wu=new WifiUtil(Dashboard.this);
	        try {
				// Waits one second before checking the connection; an interrupt only prints its
				// stack trace and continues.
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
	        // Only chap -1 triggers a new check, and only while the phone is on the scanner's
	        // network; any other value is published unchanged.
	        if(chap==-1){
	        	if(wu.IsConnectedScanner(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawerStyle_Right))){
	        	System.out.println("Dashboard-->>二次发起chap");
	        	try{
	        		JNI jni=new JNI();
					byte[] version=new byte[1];
					String scannerip=Util.getScannerip();
			        jni.SetIP(scannerip);
					drtnver=jni.ProtocolVersion(version);
					System.out.println("drtnver->"+drtnver);
					dver=jni.getVersion();
		        	System.out.println("dver->"+dver);
		        	// CHAP is attempted only when ProtocolVersion succeeded and the scanner
		        	// version is above 9; otherwise chap stays -1.
		        	if(drtnver>=0&&dver>0){
		        		if(dver>9){
		        			String mac=wu.GetMacAddress().replaceAll(":","" );
		        			jni.SetMacAddr(mac);
		        			System.out.println("dInit->"+jni.ProtocolModuleInit());
		        			chap=jni.ProtocolCHAP();
		        			System.out.println("dCHAP->"+ chap);
		        		}
		        	}
					// The chap value and version are stored even when CHAP was skipped, so later
					// reads of Util.getChap() see this outcome.
					Util.setChapAndVersion(chap, dver);
	        	}catch(Exception e){
	        		e.printStackTrace();
	        	}
	        	}
	        	
	        }
			// Only progress[0], the chap value, is read by onProgressUpdate.
			publishProgress(chap,1);
	        return null;
	     }

	      @Override
	      protected void onProgressUpdate(Integer... progress) {
	    	  // 该方法运行在UI线程中,更新进度
	    	  int chap=progress[0];
	    	  System.out.println("progress->"+progress[0]);
	    	  ly_middle.setVisibility(View.VISIBLE);
	    	  ly_wifi.setVisibility(View.VISIBLE);
	    	  // Chap 0 shows the battery row and starts polling; any other value hides it.
	    	  if(chap==0){
	    		  ly_battery.setVisibility(View.VISIBLE);
	    		  tv_line.setVisibility(View.VISIBLE);
	    		  timer=new Timer();
	    		  task = new TimerTask(){
	  				@Override
	  				public void run() {
	  					if(!cancel){
	  					JNI jni=new JNI();
	  					int battery=jni.GetBattery();
	  					System.out.println("Battery->"+battery);
	  					if(battery>=0){
	  						Message msg=new Message();
	  					    msg.what=battery;
	  					    handler.sendMessage(msg);
	  					}else{
	  						// A negative reading is forwarded as the message code so the handler
	  						// hides the battery row.
	  						handler.sendEmptyMessage(battery);
	  					}
	  					}
	  				}
	  				
	  			};
	  			// The first poll runs at once, then every 10000 ms, until onPause or onDestroy
	  			// cancels the timer.
	  			timer.schedule(task, 0, 10000);
	    	  }else{
	    		  ly_battery.setVisibility(View.GONE);
	    		  tv_line.setVisibility(View.INVISIBLE);
	    	  }
	     }

	      @Override
	    protected void onPostExecute(Long result) {
	    	  	  removeDialog(0);
	     }
	 }
	/**
	 * Created on the UI thread as a field, so messages sent from the timer thread are handled
	 * here, where views may be changed.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			System.out.println("msg.what->"+msg.what);
			// Above 5 draws a proportional icon, 1–5 shows a fixed low icon, 0 shows the empty
			// icon, and negative hides the row.
			if(msg.what>5){
			ly_battery.setVisibility(View.VISIBLE);
			tv_line.setVisibility(View.VISIBLE);
			img_battery.setImageBitmap(drawBatteryIcon(msg.what));}
			else if(msg.what>0&&msg.what<=5){
				ly_battery.setVisibility(View.VISIBLE);
				tv_line.setVisibility(View.VISIBLE);
				img_battery.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_5));
			}else if(msg.what==0){
				ly_battery.setVisibility(View.VISIBLE);
				tv_line.setVisibility(View.VISIBLE);
				img_battery.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery0));
			}else{
				ly_battery.setVisibility(View.GONE);
				tv_line.setVisibility(View.INVISIBLE);
			}
		};
	};

	private Bitmap drawBatteryIcon(int battery) {
		System.out.println("drawBattery->" + battery);
		Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_battery0).copy(Bitmap.Config.ARGB_8888, true);
		Bitmap picRes = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_battery).copy(Bitmap.Config.ARGB_8888, true);
		/*
		 * select and draw battery bitmap according to current battery level
		 */
		int picWidth = picRes.getWidth();
		// The filled part grows from the right edge: width 80 at 60% gives start = 80 − 48 = 32,
		// so the right 48 pixels are kept.
		int start = picWidth - ((picWidth * battery) / 100);
		int picHeight = picRes.getHeight();
		// Crops the full-battery image to its rightmost picWidth − start columns, the part that
		// stands for the charge left.
		Bitmap b = Bitmap.createBitmap(picRes, start, 0, picWidth - start, picHeight);
		return photoSuperposition(bitmap1, b, start);
	}

	public static Bitmap photoSuperposition(Bitmap bitmap1, Bitmap bitmap2, int start) {
		// Draws onto a copy of the empty-battery bitmap so the decoded resource itself is not
		// changed.
		Bitmap newBitmap = Bitmap.createBitmap(bitmap1);
		Canvas canvas = new Canvas(newBitmap);
		Paint paint = new Paint(); 
		int w=bitmap1.getWidth();
        int    h =bitmap1.getHeight();
        paint.setAlpha(1);
        canvas.drawRect(0, 0,w,h, paint); 
		Paint paint1 = new Paint();  
        Rect src = new Rect();
        src.left = 0;
        src.top = 0;
        src.right = w;
        src.bottom = h;        
        Rect dst = new Rect();
        // The cropped piece is placed with its left edge at start, over the matching columns of
        // the empty icon.
        dst.left = start;
        dst.top = 0;
        dst.right = w+start;
        dst.bottom =h;
		canvas.drawBitmap(bitmap2,src,dst,paint1);

		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return newBitmap;
	}


	/**
	 * Handles the chap broadcast by rerunning ChapTask, and on every broadcast refreshes the
	 * network icon and label.
	 */
	class WifiReceiver extends BroadcastReceiver{
		public WifiReceiver(){
			// Refers to the activity's current receiver, not this new one, which is not yet
			// assigned.
			if(receiver!=null){
			unregisterReceiver(receiver);
			}
		}
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals("com.jalvirio.chapmonitor")){
				System.out.println("截获-->>chap变化");
				int chap=Util.getChap();
				ctask=new ChapTask();
				ctask.execute(chap);	
			}
			ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			  
			  NetworkInfo mobNetInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);		  
			  // When mobile data is connected, the Wi-Fi state is not checked and the network
			  // shows as 3G/4G.
			  if(mobNetInfo!= null && mobNetInfo.isConnected()){
				  img_wifi.setImageResource(R.drawable.ic_wifi_a);
				  tv_wifi.setText("3G/4G");
				    tv_ssid.setTextColor(Color.BLACK);
		    		tv_ssid.setText("3G/4G network connection may involve additional charges.");	
			  }else{
				  tv_wifi.setText("Wi-Fi");
			  WifiUtil wu=new WifiUtil(Dashboard.this);
			  WifiManager wm=wu.getmWifiManager();
			  WifiInfo info = wm.getConnectionInfo();
			  //find current connection ssid
			  SupplicantState state = info.getSupplicantState();
			  String flag="Disconnect";
			  // Associating or authenticating counts as disconnected; only COMPLETED yields the
			  // SSID, with its surrounding quotes removed.
			  if(state == SupplicantState.ASSOCIATED || state.toString().equals("AUTHENTICATING")
						|| state == SupplicantState.ASSOCIATING){
					flag= "Disconnect";
			  }else if (state == SupplicantState.COMPLETED) {
					flag = info.getSSID() == null ? null: info.getSSID().replace("\"", "");
			  }else if(state == SupplicantState.DISCONNECTED || state == SupplicantState.DORMANT
					  || state == SupplicantState.FOUR_WAY_HANDSHAKE|| state == SupplicantState.GROUP_HANDSHAKE
					  || state == SupplicantState.INACTIVE || state == SupplicantState.INVALID
					  || state == SupplicantState.SCANNING || state != SupplicantState.UNINITIALIZED){
			  }
			  
			  // leave the status unchanged on an authentication error
			  int wrongPsw = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
				// The error extra defaults to -1, so broadcasts without it fall through to the
				// normal status update.
				if (wrongPsw == WifiManager.ERROR_AUTHENTICATING) { // wrong password
				}else if (flag != null && !flag.equals("Disconnect")){
				  img_wifi.setImageResource(R.drawable.ic_wifi_a);
		    	tv_ssid.setTextColor(Color.BLACK);
	    		tv_ssid.setText(flag);	  
			  } else{
				  img_wifi.setImageResource(R.drawable.ic_wifi_b);
	    		tv_ssid.setTextColor(Color.RED);
	    		tv_ssid.setText("Disconnect");
			  }
			  }
		}
	}
}
