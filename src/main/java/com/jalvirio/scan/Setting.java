/*
 * Shows a settings screen with a sliding side menu for moving between screens, plus two
 * preferences keyed "local" and "remote" for saving a Wi-Fi network name and password in the
 * "config" preferences file. Clicking either preference opens a dialog with a spinner of scanned
 * network names and a password field. Pressing OK connects, sets cracking, registers a
 * WifiReceiver and shows progress dialog 0. The receiver follows supplicant states, saves the pair
 * once the connection completes (the "remote" path also checks the scanner through JNI), and posts
 * message 0 to handler to remove the progress dialog.
 */
package com.jalvirio.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.JNI;
import com.jalvirio.scan.util.Util;
import com.jalvirio.scan.util.WifiUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Setting  extends PreferenceActivity implements View.OnClickListener {
	
	private SlidingLayout slidingLayout;
	private ImageView bn_home;

	private Activity mActivity;
	/**
	 * True during the two seconds after the first back press; mHandler clears it, so only a second
	 * press inside that window leaves the app.
	 */
	private boolean isExit;
	
	private Preference locpre, rempre;		
	private AlertDialog adialog;
	/**
	 * Key of the preference last clicked, "local" or "remote"; the spinner touch listener and the
	 * dialog branch both test it.
	 */
	private String key;								//SP key
	private String loc_ssid,rem_ssid;
	/**
	 * Index, in the latest scan list, of the saved local or remote SSID; it is applied only after
	 * checking that the list contains that name.
	 */
	private int loc_pos,rem_pos;
	
	private ArrayAdapter<String> adapter;	//用于存放匹配到热点名信息  
	private EditText et_pwd;
	/**
	 * Stays -1 until connectNetwork adds a network; later calls update that same configuration
	 * instead of adding another.
	 */
	private int netid;
	private CheckBox cb_pwd;
	private String ssid;
	private WifiUtil wu;
	private WifiManager wm;
	private SharedPreferences preferences;
	private Button bn_done,bn_reset;
	/**
	 * Scan results from wu.wifilist(); each map's "wifiname" entry becomes a spinner item.
	 */
	private List<Map<String,Object>> lm = new ArrayList<Map<String,Object>>();
	private ProgressDialog dialog0;
	
	
	//ssid下拉列表
	private Spinner sp_ssid;
	/**
	 * The one receiver currently registered; the next WifiReceiver's constructor and onDestroy
	 * unregister it.
	 */
	private WifiReceiver receiver;

	private List<WifiConfiguration> configs;
	private WifiConfiguration config;
	private AccessPoint ap;
	

	
	/**
	 * Dialog 0 is the progress dialog shown after OK is pressed; handler removes it with
	 * removeDialog, so the next showDialog(0) builds a fresh one. Other ids get no dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		switch(id)
		{
		case 0:
			dialog0 = new ProgressDialog(this);
			dialog0.setMessage("Please wait a validation...");
			dialog0.setIndeterminate(false);
			dialog0.setCancelable(true);
			return dialog0;
		default:
			return null;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		       // Window features must be requested before setContentView adds content, so this
		       // call comes first.
		       requestWindowFeature(Window.FEATURE_NO_TITLE);
		       super.onCreate(savedInstanceState);

		       setContentView(R.layout.mainsetting);

		       this.slidingLayout = (SlidingLayout) this.findViewById(R.id.slidingLayout);
		       this.bn_home = (ImageView) this.findViewById(R.id.iv_home);
		       this.bn_home.setOnClickListener(new View.OnClickListener()
		       {
		               public void onClick(View v)
		               {
		                       // The home icon toggles the sliding menu: it scrolls to the right
		                       // layout when the left one is showing, and to the left otherwise.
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

		       LinearLayout view= (LinearLayout) this.findViewById(R.id.content);
		       slidingLayout.setScrollEvent(view);

		       findViewById(R.id.item_dashboard).setOnClickListener(this);
		       findViewById(R.id.item_scandirect).setOnClickListener(this);
		       findViewById(R.id.item_file).setOnClickListener(this);
		       findViewById(R.id.item_tag).setOnClickListener(this);
		       findViewById(R.id.item_setting).setOnClickListener(this);
		       findViewById(R.id.item_info).setOnClickListener(this);
		//智能连接Preference

		this.addPreferencesFromResource(R.layout.setting);
		// Done brings back the Dashboard with CLEAR_TOP, which clears activities above an existing
		// Dashboard, then closes this screen.
		bn_done = (Button)this.findViewById(R.id.bn_done);
		bn_done.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
	        	Intent intent = new Intent(Setting.this,Dashboard.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(intent);
	    		Setting.this.finish();
	        }});
		
		bn_reset = (Button)this.findViewById(R.id.bn_reset);
		bn_reset.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v) {
	        	//重置设置，清楚相关偏好
				SharedPreferences setting =getSharedPreferences("config",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.clear();
				editor.commit();
				//重置preference
				locpre.setTitle("");
				rempre.setTitle("");
	        }});
		//创建preference文件
		getPreferenceManager().setSharedPreferencesName("config");
		preferences = this.getSharedPreferences("config", Context.MODE_PRIVATE);
		//preference 设置		
			locpre = findPreference("local");
			rempre = findPreference("remote");
			
			// An empty string means nothing is saved, so a title is replaced only when an SSID is
			// stored.
			loc_ssid = preferences.getString("loc_ssid", "");
			rem_ssid = preferences.getString("rem_ssid", "");
			//preference initialize
			if(!loc_ssid.equals(""))
				locpre.setTitle(loc_ssid);
			if(!rem_ssid.equals(""))
				rempre.setTitle(rem_ssid);				
		wu = new WifiUtil(this);	//实例化工具类对象
		wm = wu.getmWifiManager();//初始化WifiManager为必要设置
		// While cracking is false, the receiver ignores supplicant broadcasts; it becomes true
		// only when a dialog's OK is pressed.
		cracking = false;//首先标志不在完成验证工作 
		netid = -1;
		// Wi-Fi is not switched on again while it is already starting.
		if(!wu.getmWifiManager().isWifiEnabled()&&wu.getmWifiManager().getWifiState()!= WifiManager.WIFI_STATE_ENABLING)
			wu.getmWifiManager().setWifiEnabled(true);
		
		//初始化扫描
		wu.StartScan();	
		}
	
    /**
     * Helper method to allow adding Views to either the menu or the
     * content view
     * @param context
     * @param ResourceID
     */
    public void AddMenuOrContentView(Context context, int ResourceID){
            // Inflates the given layout with no parent and adds it to slidingLayout, filling it in
            // both directions.
            LayoutInflater inflator = LayoutInflater.from(context);
            View view = inflator.inflate(ResourceID, null);
            this.slidingLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    }
    /**
     * Side-menu navigation: every item except Setting finishes this activity and starts its target
     * with CLEAR_TOP.
     */
    public void onClick(View v) {
	     if(v.equals(this.findViewById(R.id.item_dashboard))){
            	Intent intent = new Intent(this,Dashboard.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                this.finish();
        		this.startActivity(intent);
            }
	     else if(v.equals(this.findViewById(R.id.item_scandirect))){
            	Intent intent = new Intent(this,Scandirect.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            this.finish();
	    		this.startActivity(intent);
            }else if(v.equals(this.findViewById(R.id.item_file))){
            	Intent intent = new Intent(this,Scan.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            this.finish();
        		this.startActivity(intent);
            }else if(v.equals(this.findViewById(R.id.item_tag))){
            	Intent intent = new Intent(this,Tag.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            this.finish();
        		this.startActivity(intent);
            }else if(v.equals(this.findViewById(R.id.item_setting))){
            	// The Setting item starts another Setting without finishing this one or setting
            	// flags.
            	Intent intent = new Intent(this,Setting.class);
        		this.startActivity(intent);
            }else if(v.equals(this.findViewById(R.id.item_info))){
            	Intent intent = new Intent(this,Info.class);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
	            this.finish();
        		this.startActivity(intent);
            }
     
    }
    
    /**
     * Back goes to exit() for the two-press rule; other keys get default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		switch (keyCode){
		
		     case KeyEvent.KEYCODE_BACK:
		    	// 如果点击的是“返回键”，则执行退出操作
		    	 	exit();
		    	 	// Because super is not called for back, the default back handling that would
		    	 	// finish the activity does not run.
		    	 	result = false;
		    	 	break;
		     default:
		    	 result = super.onKeyDown(keyCode, event);
		    	 break;
		}
		return result;
    }
    
    /**
     * Handles the delayed message sent by exit(), closing the double-press window.
     */
    private Handler mHandler = new Handler(){
    	
    	public void handleMessage(Message msg){
    		super.handleMessage(msg);
    		isExit = false;
    	}
	
	};
    
	//监听“返回键”事件并点击二次关闭应用程序
    public void exit(){
    	if(!isExit){
    		isExit = true;
    		Toast.makeText(getApplicationContext(), "Press again to exit the program !", Toast.LENGTH_SHORT).show();
    		// The delay is 2000 ms; a second back press after that starts a new window instead of
    		// exiting.
    		mHandler.sendEmptyMessageDelayed(0, 2000);	//2s内没有触发再次退出事件则取消上次退出事件
    	}else{
    		// Second press within the window: the home screen is launched, then System.exit(0)
    		// ends the process.
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.addCategory(Intent.CATEGORY_HOME);
    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(intent);
    		System.exit(0);
    	}
    }
    
	 //用于标识连接结果显示
		 Handler handler = new Handler(){
				
			 public void handleMessage(Message msg){
				 switch(msg.what){
			     case 0:
			    	 // Message 0 is sent by every success or failure path of the receiver to
			    	 // remove the progress dialog.
			    	 removeDialog(0);
			    	 //10秒钟无反应，验证失败
			    	 if(flags==true)
			    		 Toast.makeText(getApplicationContext(), "Network connection fails！", Toast.LENGTH_LONG).show();   
			    	 break;
			    	 }
				 }
				};
		
				
	/**
	 * Builds the name list from a fresh scan, inflates the password layout, wires the spinner and
	 * checkbox, then shows the local or remote dialog; the OK button starts the connection and its
	 * checking.
	 */
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
					
		key = preference.getKey();
		lm = wu.wifilist();//获取热点信息
		//获得配置信息
		List<String> list = new ArrayList<String>();
		loc_ssid = preferences.getString("loc_ssid", "");
		rem_ssid = preferences.getString("rem_ssid", "");
		// Example: scan names A, B, C with loc_ssid B give loc_pos 1; a name missing from the scan
		// leaves the old index, which the later contains checks guard.
		for(int i=0;i<lm.size();i++){
			list.add((String) lm.get(i).get("wifiname"));
			if(lm.get(i).get("wifiname").equals(loc_ssid))
				loc_pos = i;
			if(lm.get(i).get("wifiname").equals(rem_ssid))
				rem_pos = i;
		}
	//设置wifi密码窗口
		//打开密码框
		LayoutInflater inflater = LayoutInflater.from(this);
		View password = inflater.inflate(R.layout.password, null);
		sp_ssid = (Spinner) password.findViewById(R.id.sp_ssid);
		et_pwd = (EditText) password.findViewById(R.id.et_pwd);

		cb_pwd = (CheckBox) password.findViewById(R.id.cb_pwd);
		// Switches the password field between plain and hidden text, and puts the cursor at the
		// end of the text after each switch.
		cb_pwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {	//明文显示密码
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (cb_pwd.isChecked()) {
					
					et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);	//文本框中输入的内容为明文
					Editable etable = et_pwd.getText();
					Selection.setSelection(etable, etable.length());
				} else {
					et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_CLASS_TEXT);
					Editable etable = et_pwd.getText();
					Selection.setSelection(etable, etable.length());
				}
			}
		});
	
			
			//设置adapter,相关数据用于显示
			
			adapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item, list);
			//为适配器设置下拉菜单样式
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			//将适配器绑定到Spinner对象上
			sp_ssid.setAdapter(adapter);
			
			//监听sp_ssid被选
			sp_ssid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
				// Choosing the saved local or remote SSID fills in its stored password; any other
				// network clears the field.
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					//在选择到某项时，填入已保存的密码
					ssid = adapter.getItem(position);
					if(ssid.equals(loc_ssid))
						et_pwd.setText(preferences.getString("loc_pwd", ""));
					else {
						if(ssid.equals(rem_ssid))
							et_pwd.setText(preferences.getString("rem_pwd", ""));
						else
							et_pwd.setText("");
					}
					parent.setVisibility(View.VISIBLE);
				}

				public void onNothingSelected(AdapterView<?> parent) {
					parent.setVisibility(View.VISIBLE);
				}
			});

			// Each touch rescans, rebuilds the adapter and reselects the saved SSID for the
			// current key; returning false lets the spinner go on handling the touch.
			sp_ssid.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {

					wu.StartScan();
					lm = wu.wifilist();
					List<String> list = new ArrayList<String>();
					for(int i=0;i<lm.size();i++){
						list.add((String) lm.get(i).get("wifiname"));
						if(lm.get(i).get("wifiname").equals(loc_ssid))
							loc_pos = i;
						if(lm.get(i).get("wifiname").equals(rem_ssid))
							rem_pos = i;
					}
					//设置adapter,相关数据用于显示
					adapter = new ArrayAdapter<String> (Setting.this, android.R.layout.simple_spinner_item, list);
					//为适配器设置下拉菜单样式
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					//将适配器绑定到Spinner对象上
					sp_ssid.setAdapter(adapter);
					if(key.equals("local")){
						if(!loc_ssid.equals("")&&list.contains(loc_ssid)){
							sp_ssid.setSelection(loc_pos,true);
							et_pwd.setText(preferences.getString("loc_pwd", ""));
						}
					}
					else if(key.equals("remote")){
					if(!rem_ssid.equals("")&&list.contains(rem_ssid)){
						sp_ssid.setSelection(rem_pos,true);
						et_pwd.setText(preferences.getString("rem_pwd", ""));
					}
				}
					v.setVisibility(View.VISIBLE);
					return false;
				}
			});
			sp_ssid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				public void onFocusChange(View v, boolean hasFocus) {
					v.setVisibility(View.VISIBLE);
				}
			});
		
			//显示窗口
			if(key.equals("local")){
				// Local dialog: the saved SSID is preselected only if it is in the scan, but the
				// saved password is filled in either way.
				System.out.println("set_local");
				if(!loc_ssid.equals("")&&list.contains(loc_ssid))
					sp_ssid.setSelection(loc_pos,true);
				et_pwd.setText(preferences.getString("loc_pwd", ""));
				// Any earlier dialog still showing is dismissed first, so only one dialog is on
				// screen.
				if(adialog != null){
		    		if(adialog.isShowing()){
		    			adialog.dismiss();
		    		}
		    	}
				
				adialog = new AlertDialog.Builder(this)
				.setTitle("Internet Config").setView(password)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					
					public void onClick(DialogInterface dialog, int whichButton) {
						// The failure counters restart for each local attempt; the remote branch
						// resets them when the preference is clicked instead.
						discount = 0;
						inactivecount = 0;
						//获取密码值
						String pwd = et_pwd.getText().toString();	
						String wssid;
						// A new WifiUtil is made here; wssid is only printed.
						wu = new WifiUtil(Setting.this);
						wssid=wu.getSSID();
						System.out.println("wssid="+wssid);
						//连接热点
						wu.Connect(ssid, pwd);
						// Set after Connect, so the receiver registered next acts on the
						// supplicant events of this attempt.
						cracking = true;
						//注册广播接收器，并向其传递参数
						IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); 
						intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
						intentFilter.setPriority(1000);
						// The constructor unregisters the receiver still held in the field before
						// the field is reassigned, leaving one registration.
						receiver = new WifiReceiver(ssid, pwd, preference, key);
				        registerReceiver(receiver, intentFilter);
					
				        showDialog(0);

				        	}
					})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					
					public void onClick(DialogInterface dialog, int whichButton) {
						try
			       	     {
							 //点取消，使对话框消失
			                 Field field = dialog.getClass()
			                            .getSuperclass().getDeclaredField("mShowing");
			                       field.setAccessible(true);
			                       field.set(dialog, true);
			       	     }
			       	     catch (Exception e)
			       	     {
						     e.printStackTrace();
			       	     }
						System.out.println("local->"+preferences.getString("loc_ssid", ""));
					}
				})
				.create();
			
				adialog.show();
		}
			else if(key.equals("remote")){
				discount = 0;
				inactivecount = 0;
				System.out.println("set_remote");
				if(!rem_ssid.equals("")&&list.contains(rem_ssid))
					sp_ssid.setSelection(rem_pos,true);
				et_pwd.setText(preferences.getString("rem_pwd", ""));
				if(adialog != null){
		    		if(adialog.isShowing()){
		    			adialog.dismiss();
		    		}
		    	}
				adialog = new AlertDialog.Builder(this)
				.setTitle("Scanner Config").setView(password)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					
					public void onClick(DialogInterface dialog, int whichButton) {
						//获取密码值
						String pwd = et_pwd.getText().toString();	
						String wssid;
						wu = new WifiUtil(Setting.this);
						wssid=wu.getSSID();
						System.out.println("wssid="+wssid);
						//连接热点
						wu.Connect(ssid, pwd);
						cracking = true;
						//注册广播接收器，并向其传递参数
						IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION); 
						intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
						intentFilter.setPriority(1000);
						receiver = new WifiReceiver(ssid, pwd, preference, key);
						registerReceiver(receiver, intentFilter);
					     
				        showDialog(0);
				        
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					
					public void onClick(DialogInterface dialog, int whichButton) {
						System.out.println("remote->"+preferences.getString("rem_ssid", ""));
					}
				})
				.create();
				adialog.show();
			}
			// Default handling still runs after the dialog is set up.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
}
	/**
	 * True while an attempt started from a dialog is being checked; success, failure counts, the
	 * timer and an authentication error reset it.
	 */
	private boolean cracking;
	/**
	 * Number of DISCONNECTED states seen in the current attempt; more than 8 ends it.
	 */
	private int discount = 0;
	/**
	 * Set false at each SCANNING state and true when its 10-second timer runs; handler reads it to
	 * decide on the failure toast.
	 */
	private boolean flags = false;
	/**
	 * Set true at the first COMPLETED state while cracking; this class has no code that sets it
	 * back to false.
	 */
	private boolean IsConnectted = false;
	
	/**
	 * Number of INACTIVE states in the current attempt; more than 8 ends it.
	 */
	private int inactivecount = 0;
	
/**
 * Carries the SSID, password, preference and key of one attempt, so the result is saved under the
 * right key pair.
 */
class WifiReceiver extends BroadcastReceiver{
		 private String ssid,pwd;
		 private String key;
		 private Preference preference;
		 public WifiReceiver(String tssid,String tpwd,Preference tpreference,String tkey){
			 ssid = tssid;
			 pwd = tpwd;
			 preference = tpreference;
			 key = tkey;
			 System.out.println("key->"+key);
			 //打开配置窗口时，取消活动连接，对新密码进行配置验证
			 if(receiver!=null)
			 unregisterReceiver(receiver);
		 }
				
			/**
			 * Only supplicant state changes are handled, and only while cracking; scan-result
			 * broadcasts are received but match no branch.
			 */
			@Override
			public void onReceive(Context context, Intent intent) {
				
				String action = intent.getAction();
				System.out.println("IsConnectted->"+IsConnectted);
				//连接完成后，无线验证密码
				if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)&&cracking){
					WifiInfo info = wm.getConnectionInfo();
					SupplicantState state = info.getSupplicantState();
					System.out.println("Setting.state->"+state);
					// Association and authentication are waits: nothing is done until a later
					// state arrives.
					if (state==SupplicantState.ASSOCIATED||state.toString().equals("AUTHENTICATING")||state==SupplicantState.ASSOCIATING){
						//关联或认证中，等待结果
					}
				
									
					else if(state==SupplicantState.COMPLETED){
						// cracking is cleared first so that later COMPLETED broadcasts do not save
						// or check again.
						if(cracking){
						cracking = false;
						IsConnectted = true;
						if(key.equals("local")){
							//取消进度条
							handler.sendEmptyMessage(0);
							Toast.makeText(context, "Congratulations, the password is correct！", Toast.LENGTH_LONG).show();
							System.out.println("--------save local--------");
							// The "local" pair is saved as soon as the association completes, with
							// no further check.
							SharedPreferences.Editor editor = preference.getEditor();
							editor.putString("loc_ssid", ssid);
							editor.putString("loc_pwd", pwd);
							editor.commit();
							locpre.setTitle(ssid);
						}
						else if(key.equals("remote")){
							//等待连上scanner	
							//判断当前连接的热点是否为scanner热点，并且为配置密码成功的scanner热点，否则一直获取当前活动热点
							new Thread(new Runnable() {
								// Remote path: this thread waits for the device to report the
								// chosen SSID, then pauses 5 s before the scanner check is posted
								// to the main thread.
								public void run() {
							String tssid = wu.getSSID();
							//验证连接scanner热点再连接上该热点时,未连接，一直等待
							if(!pwd.equals("")){
							// The loop ends once the current SSID matches the chosen one or
							// becomes null. A new WifiUtil is created on each pass. The wait runs on
							// its own thread, so the thread that delivers the broadcast is not held.
							while(tssid!=null&&!tssid.equals(ssid)){
								WifiUtil wifiu = new WifiUtil(Setting.this);
								tssid = wifiu.getSSID();
								System.out.println("tssid->"+tssid);
							}
							try {
								Thread.sleep(5000);	//连接上来之后在5s后判断连接状态
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}}
							// The check itself runs back on the main thread.
							handler.post(new Runnable() {
								public void run() {
							//判断连接是否成功
							int srtnver = -1;
							int rtnver = -1;
							int dver = -1;
							int chap = -1;
							try{
								boolean IsConnectedScanner = wu.IsConnectedScanner(getString(net.simonvt.menudrawer.samples.R.style.MenuDrawerStyle_Right));
								// Util keeps the scanner connection result for use elsewhere.
								Util.setIsConnectedScanner(IsConnectedScanner);
								if(IsConnectedScanner){
								JNI jni = new JNI();
								byte[] bver = new byte[1];
								String scannerip = Util.getScannerip();
								jni.SetIP(scannerip);
								// ProtocolVersion writes one byte into bver; dver is only printed.
								srtnver= jni.ProtocolVersion(bver);	
								System.out.println("srtnver->"+srtnver);
								dver = bver[0];
								System.out.println("dver->"+dver);
								// Success needs srtnver >= 0 and rtnver > 0: srtnver 0 with rtnver
								// 3 passes, while srtnver -1 or rtnver 0 fails.
								rtnver = jni.getVersion();
								//判断连接成功
								if(!(srtnver<0||rtnver<=0)){
									//连接成功，进度条消失
									handler.sendEmptyMessage(0);
									Toast.makeText(context, "Congratulations, the password is correct！", Toast.LENGTH_LONG).show();
									System.out.println("--------save remote--------");
									
									SharedPreferences.Editor editor = preference.getEditor();
									editor.putString("rem_ssid", ssid);
									editor.putString("rem_pwd", pwd);
									editor.commit();
									rempre.setTitle(ssid);
									// Only versions above 9 run the CHAP step; for example rtnver
									// 10 runs it, while 9 leaves chap at -1.
									if(rtnver>9){
										//判断模组是否需要CHAP认证
										//获取MAC地址
										String mac = wu.GetMacAddress();
										// Colons are removed before the MAC is passed on:
										// "00:11:22:33:44:55" becomes "001122334455".
										mac = mac.replaceAll(":", "");
										jni.SetMacAddr(mac);
										int sInit = jni.ProtocolModuleInit();
										System.out.println("sInit->"+sInit);
										int sCHAP = jni.ProtocolCHAP();
										System.out.println("sCHAP->"+sCHAP);			
										chap = sCHAP;
									}
								}
								else{
									//连接失败，进度条消失
									handler.sendEmptyMessage(0);
									Toast.makeText(context, "Not support this model !", Toast.LENGTH_LONG).show();
									
								}
								}
								else{
									//连接失败，进度条消失
									handler.sendEmptyMessage(0);
									Toast.makeText(context, "Not support this model !", Toast.LENGTH_LONG).show();
								}
								//广播chap监控服务
								Util.setChapAndVersion(chap,rtnver);
								System.out.println("ssend->start");
								Intent chapintent = new Intent("com.jalvirio.chapmonitor");
								Setting.this.sendBroadcast(chapintent);
								System.out.println("ssend->end");
							}
							catch(Exception e){
								// Any exception in the check also removes the progress dialog and
								// reports the model as unsupported.
								e.printStackTrace();
								//判断失败，进度条消失
								handler.sendEmptyMessage(0);
								Toast.makeText(context, "Not support this model !", Toast.LENGTH_LONG).show();
							}
								}
							});
								}
							}).start();
							
						}
						// Returning here skips the authentication error check below for this
						// broadcast.
						return;
						}
						System.out.println("已连接->"+cracking);
						}
					
					else if(state==SupplicantState.DISCONNECTED){

						 System.out.println("已断开->"+cracking);
						 // discount counts up each time; the ninth DISCONNECTED (discount 9) ends
						 // the attempt.
						 discount++;
						 System.out.println("discount->"+discount);
						 if(discount>8)
						 {
							 System.out.println("网络尝试连接连续8次失败");
							 Toast.makeText(context, "Network connection fails！", Toast.LENGTH_LONG).show();
							 handler.sendEmptyMessage(0);
							 cracking = false;
							 return ;
						 }
					}
					
					else if(state==SupplicantState.DORMANT)//无线断开
					{
					}
					
					else if(state==SupplicantState.FOUR_WAY_HANDSHAKE)
					{
						System.out.println("四路握手中->"+cracking);
					}
					
					
					else if(state==SupplicantState.GROUP_HANDSHAKE)
					{
						System.out.println("GROUP_HANDSHAKE->"+cracking);
					}
	
					
					else if(state==SupplicantState.INACTIVE)
					{
						//无线空闲阶段
						inactivecount++;
						System.out.println("inactivecount->"+inactivecount);
						 if(inactivecount>8)
						 {
							 System.out.println("网络休眠8次");
							 Toast.makeText(context, "Network connection fails！", Toast.LENGTH_LONG).show();
							 handler.sendEmptyMessage(0);
							 cracking = false;
							 return ;
						 }
						System.out.println("休眠中->"+cracking);
						// While still cracking, each INACTIVE state retries through connectNetwork
						// until inactivecount passes 8.
						if(cracking)
							//再次连接
							connectNetwork(ssid, pwd);
					}
					
					
					else if(state==SupplicantState.INVALID)
					{
							//无效状态
					}
					
					else if(state==SupplicantState.SCANNING)
					{
						System.out.println("扫描中->"+cracking);
						flags = false;
						// Every SCANNING broadcast schedules its own one-shot 10-second timer;
						// each may post message 0 and end the attempt.
						Timer timer = new Timer();
						TimerTask task = new TimerTask(){

							@Override
							public void run() {
								Looper.prepare();
								flags = true;
								// After 10 s, failure is declared if no completion was ever seen
								// or if disconnects passed 8.
								if(IsConnectted==false||discount>8){
									//连接失败
									System.out.println("10秒钟无反应，验证失败");
									//失败对话框
									handler.sendEmptyMessage(0);
									cracking = false;
								}
							}
						};
						timer.schedule(task, 10000);
					}
					else if(state==SupplicantState.UNINITIALIZED)
					{
						
					}
					
					//认证出错时提示密码错误
					int errorCode = intent.getIntExtra(
							WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
					// Checked for every state branch that did not return; an authentication error
					// ends the attempt at once with a wrong-password toast.
					if(errorCode == WifiManager.ERROR_AUTHENTICATING)
					{
						Toast.makeText(context, "Wrong password, please re-enter！", Toast.LENGTH_LONG).show();
						//失败对话框
						handler.sendEmptyMessage(0);
						System.out.println("WIFI验证失败->"+cracking);
						cracking = false;
					}
					
				}
				
				
			}
		}

	
	 /**
	  * Finds the saved configuration for the SSID, sets its key and priority, then adds it once
	  * and afterwards updates it, saves and reconnects; open, EAP and WEP networks only get a
	  * toast.
	  */
	 private void connectNetwork(String ssid, String password)
	  {
			
		    configs = wm.getConfiguredNetworks();
		    for(int i=0;i<configs.size();i++){
		    	//循环查找指定的SSID
			    
			    config = configs.get(i);
				System.out.println("config.SSID->"+config.SSID);
			    // Configured SSIDs are stored inside double quotes, so the quotes are removed
			    // before comparing with the plain name.
			    if(AccessPoint.removeDoubleQuotes(config.SSID).equals(ssid))
			    	break;
		    }
		    ap = new AccessPoint(this, config);
			System.out.println("ap.security->"+ap.security);
			if(ap.security==AccessPoint.SECURITY_NONE){
				Toast.makeText(this, "该AP没有加密，不需要密码！", Toast.LENGTH_LONG).show();
			}
			else if(ap.security==AccessPoint.SECURITY_EAP||ap.security==AccessPoint.SECURITY_WEP){
				Toast.makeText(this, "暂不支持EAP与WEP加密方式的连接！", Toast.LENGTH_LONG).show();
			}
			else {
				// The configuration is marked enabled with priority 1 before it is written back.
				ap.mConfig.priority = 1;

				ap.mConfig.status = WifiConfiguration.Status.ENABLED;

			    // 根据选项修改预共享密钥
			    String s = "\"" + password + "\"";
			    ap.mConfig.preSharedKey = s;
			    
			    // The first retry adds the network and keeps its id in both netid and the
			    // configuration; later retries update it.
			    if(netid==-1){
			   	    netid = wm.addNetwork(ap.mConfig);
			   	    ap.mConfig.networkId = netid;
			    }
			    else{
			    	wm.updateNetwork(ap.mConfig);
			    }
			    // The configuration is saved before reconnect, so the retry uses the new key.
			    wm.saveConfiguration();
			    wm.reconnect();	
			}		    	    				
		}
		/**
		 * The receiver registered by the last OK press is unregistered before the activity is
		 * destroyed.
		 */
		protected void onDestroy(){
			if(receiver!=null)
				unregisterReceiver(receiver);
			super.onDestroy();
		}	
}
