/*
 * A Gallery of full-screen pictures. It adds pinch zoom, a double-tap zoom toggle, and panning
 * inside an enlarged picture before the gallery moves on to the next one. A confirmed single tap
 * runs ImageOnclicklistener, which copies GalleryShow's static lists and views into fields, sets
 * `file` to the selected picture and builds an action grid. Local pictures get share, delete, tag
 * and detail; FTP pictures get save, delete and detail. The menu handlers and the open button all
 * act on `file`, so that tap must come before any of them.
 */
package com.jalvirio.scan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;
import com.jalvirio.scan.util.WifiUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyGallery extends Gallery {
	
	private Context context;
	private String type;
	private String pdftype;
	/**
	 * Replaced by GalleryShow.locpiclist on every tap; entries are names joined to a directory
	 * string read from resources.
	 */
	public static ArrayList<String> locpiclist = new ArrayList<String>();
	public static ArrayList<String> ftppiclist = new ArrayList<String>();
	/**
	 * The picture the menu acts on. It is set on each tap and read later by every menu handler and
	 * by the open button.
	 */
	private File file;
	/**
	 * Copied from GalleryShow on each tap and handed on to the Attribute screen.
	 */
	private int scrollpos;
	private SQLiteDatabase db;
	
	private LinearLayout toplayout = null;
	private LinearLayout menulayout = null;
	private TextView tv_position = null;
	/**
	 * Parallel to title: icon i goes with title i, and this order fixes the positions 0 to 3 that
	 * the local menu's switch handles.
	 */
	private int[] resArray = {R.drawable.icon_share,
							  R.drawable.icon_delete,
							  R.drawable.icon_tag,
							  R.drawable.icon_info,};
	
	private String[] title = {"Share", "Delete", "Tag", "Detail"};
	
	/**
	 * Parallel to ftitle; its order fixes positions 0 to 2 in the FTP menu's switch.
	 */
	private int[] fresArray = {R.drawable.icon_savetolibrary,
				  			   R.drawable.icon_delete,
							   R.drawable.icon_info,};
	
	private String[] ftitle = {"Save to Mydocs", "Delete", "Detail"};
	
	/**
	 * Parallel to ftppiclist and ftppictime; the FTP delete removes the same index from all three.
	 */
	private ArrayList<String> ftppicsize = new ArrayList<String>();
	private ArrayList<String> ftppictime = new ArrayList<String>();
	/**
	 * Decides whether the share chooser opens after the network checks in the local Share item.
	 */
	private boolean IsShare = false;
	private SharedPreferences preferences;
	private FTP ftp;
	private Bundle bundle;
	private GestureDetector gestureScanner;
	/**
	 * The last selected MyImageView; every touch and gesture handler overwrites it before using
	 * it.
	 */
	private MyImageView imageView;
	
	/**
	 * Sets only the context; no FTP client, gesture detector or preferences are created here.
	 */
	public MyGallery(Context context) {
		super(context);
		this.context = context;
		
	}

	/**
	 * Layout-inflated constructor. It builds the FTP client from the scanner IP and two resource
	 * strings, reads the "config" preferences, and installs the touch listener that drives pinch
	 * zoom.
	 */
	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		String scannerip = Util.getScannerip();
		ftp = new FTP(scannerip,context
				.getString(net.simonvt.menudrawer.samples.R.style.Widget)
				, context
				.getString(net.simonvt.menudrawer.samples.R.style.Widget_MenuDrawer));
		// Passes double taps and confirmed single taps to MySimpleGesture.
		this.gestureScanner = new GestureDetector(new MySimpleGesture());
		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		this.setOnTouchListener(new OnTouchListener() {
			// baseValue is the finger distance seen at the first two-finger move after a down,
			// where 0 means not yet measured; originalScale is the picture's scale at that down.
			float baseValue;   
			float originalScale; 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View view = MyGallery.this.getSelectedView();
				// Fed before the instanceof check, so taps are detected whatever child is
				// selected.
				gestureScanner.onTouchEvent(event);
				if(view instanceof MyImageView){
					imageView = (MyImageView) view;
					// A new touch restarts the pinch, so scaling is relative to the scale when the
					// fingers landed.
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						baseValue = 0;
						originalScale = imageView.getScale();
					}
					if(event.getAction() == MotionEvent.ACTION_MOVE){
						if(event.getPointerCount() == 2){
							float x = event.getX(0) - event.getX(1);   
			                float y = event.getY(0) - event.getY(1);
			                float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离    
			                // The first two-finger move only records the distance. Later moves
			                // scale by the ratio: base 200 px, now 300 px and original 1.0 give
			                // zoomTo(1.5). The focus x + getX(1) works out to getX(0), the first
			                // pointer's position.
			                if(baseValue == 0){
			                	baseValue = value;
			                }else{
			                	float scale = value/baseValue;// 当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例。
			                	imageView.zoomTo(originalScale*scale, x + event.getX(1), y + event.getY(1));
			                }
						}
					}
				}
				// Returning false lets Gallery's own touch handling run too, which is what reaches
				// onScroll.
				return false;
			}
			
		});
	}
	
	/**
	 * Sets the context and preferences only.
	 */
	public MyGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}
	
	// 计算两点之间的距离
	private static float distance(MotionEvent event) {
		float x = event.getX(1) - event.getX(0);
		float y = event.getY(1) - event.getY(0);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	//计算两点之间的中点
	private static PointF mid(MotionEvent event) {
		float x = event.getX(1) + event.getX(0);
		float y = event.getY(1) + event.getY(0);
		return new PointF(x / 2, y / 2);
	}
	
	/**
	 * Every scroll hides the top bar and the menu, even before the null check. For a picture
	 * larger than the screen, v[2] is its on-screen left edge. A leftward drag (distanceX > 0)
	 * pans the picture until its right edge is inside the screen, and only then scrolls the
	 * gallery. Example: screen 480, scaled width 960, left -100, right 860: the picture moves by
	 * -distanceX. A rightward drag mirrors this with the left edge.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, 
			float distanceX, float distanceY) {
		View view = MyGallery.this.getSelectedView();
		toplayout = GalleryShow.toplayout;
		menulayout = GalleryShow.menulayout;
		toplayout.setVisibility(View.GONE);
		menulayout.setVisibility(View.GONE);
		if(e1 == null || e2 == null)
			return false;
        if(view instanceof MyImageView){
        	imageView = (MyImageView) view;
        	float[]	v = new float[9]; 
    		Matrix m = imageView.getImageMatrix(); 
    		m.getValues(v);
    		float width = imageView.getScale() * imageView.getImageWidth();
    		float hight = imageView.getScale() * imageView.getImageHeight();
    		// Compares truncated ints, so a picture exactly one screen wide scrolls the gallery
    		// directly.
    		if((int)width > GalleryShow.screenWidth || (int)hight > GalleryShow.screenHeight){
    			float left = v[2];
	    		float right = left + width;
	    		Rect r = new Rect();  
	    		imageView.getGlobalVisibleRect(r);
	    		if(distanceX > 0){
	    			// A visible rect starting right of 0 means the view is already partly
	    			// scrolled, so the gallery keeps moving it.
	    			if(r.left > 0){
	    				super.onScroll(e1, e2, distanceX, distanceY);
	    			}else 
	    				if(right < GalleryShow.screenWidth){
	    				super.onScroll(e1, e2, distanceX, distanceY);
	    			}else{
	    				imageView.postTranslate(-distanceX, -distanceY);
	    			}
	    		}else if(distanceX < 0){
	    			if(r.right < GalleryShow.screenWidth){
	    				super.onScroll(e1, e2, distanceX, distanceY);
	    			}else 
	    				if(left > 0){
	    				super.onScroll(e1, e2, distanceX, distanceY);
	    			}else{
	    				imageView.postTranslate(-distanceX, -distanceY);
	    			}
	    		}
    		}else{
    			super.onScroll(e1, e2, distanceX, distanceY);
    		}
    		
        }else{
        	super.onScroll(e1, e2, distanceX, distanceY);
        }
		return false;
	}
	
	/**
	 * Skips Gallery's fling handling, so a swipe's velocity never moves the gallery; only onScroll
	 * drags do.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}
	
	
	/**
	 * Gesture callbacks fed from the touch listener set up in the two-argument constructor.
	 */
	private class MySimpleGesture extends GestureDetector.SimpleOnGestureListener{
		// 按两下的第二下Touch down时触发       
        @Override
        public boolean onDoubleTap(MotionEvent e) {
        	View view = MyGallery.this.getSelectedView();
        	if(view instanceof MyImageView){
				imageView = (MyImageView) view;
				if(imageView.getScale()>imageView.getScaleRate()){
					imageView.zoomTo(imageView.getScaleRate(), GalleryShow.screenWidth/2, GalleryShow.screenHeight/2,200f);
				}else{
					imageView.zoomTo(1.0f, GalleryShow.screenWidth/2, GalleryShow.screenHeight/2,200f);
				}
				
        	}
            // Consumes the double tap so it is not also taken as a single tap.
            return true;
        }
         
        // 用户轻触触摸屏，由1个MotionEvent ACTION_DOWN触发       
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	ImageOnclicklistener ik = new ImageOnclicklistener();
        	ik.onClick(MyGallery.this.getSelectedView());
            return super.onSingleTapConfirmed(e);
        }
	}
	
	
	//触摸事件监听器
	private class TouchListener implements OnTouchListener {

		// 三种不同的状态 自动回到初始状态 拖动 放大缩小
		private static final int DRAG = 1;
		private static final int ZOOM = 2;

		/**
		 * 0 means idle; DRAG and ZOOM are set by down and pointer-down events.
		 */
		private int mode = 0;
		private float startDis = 0; 
		private PointF midPoint; 
		private PointF startPoint = new PointF();
		private Matrix matrix = new Matrix();// 当前备操作的矩阵
		private Matrix currentMatrix = new Matrix();// 当前的变换的矩阵

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			View view = MyGallery.this.getSelectedView();
			if(view instanceof MyImageView){
				imageView = (MyImageView) view;
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mode = DRAG;
					// The snapshot makes each move an offset from the start point, not a running
					// sum.
					currentMatrix.set(imageView.getImageMatrix());
					startPoint.set(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						float dx = event.getX() - startPoint.x;// 获得x轴上的移动距离
						float dy = event.getY() - startPoint.y; // 获得y轴上的移动距离
						matrix.set(currentMatrix);// 在当前的位置基础上进行平移
						matrix.postTranslate(dx, dy);
					} else if (mode == ZOOM) {
						float endDis = distance(event);// 结束距离
						// Distances of 10 px or less are ignored; example: start 100, end 150
						// gives scale 1.5 about midPoint.
						if (endDis > 10f) {
							float scale = endDis / startDis;// 圖片要縮放的值
							matrix.set(currentMatrix);// 在当前的缩放的基础上进行缩放
							matrix.postScale(scale, scale, midPoint.x, midPoint.y);
						}

					}
					break;
				case MotionEvent.ACTION_UP:
					mode = 0;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					mode = 0;
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mode = ZOOM;
					startDis = distance(event);
					// Only a spread above 10 px refreshes the pivot and snapshot; otherwise ZOOM
					// keeps the previous pivot.
					if (startDis > 10f) {// 如果连续两点距离大于10，则判定为多点模式
						midPoint = mid(event);
						currentMatrix.set(imageView.getImageMatrix());// 记录当前的缩放
					}
					break;
				}
				// Applied on every event, down and up included.
				imageView.setImageMatrix(matrix);
			}
			return false;
		}
	}

	//删除标签
	public void DelTagByFile(String filepath){
		db = SQLiteDatabase.openOrCreateDatabase(
				context.getFilesDir().toString()+"/"+context
				.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer_Widget), null);
		db.delete("tag_info", "filepath = ?", new String[]{filepath});
		db.close();
	}
	
	/**
	 * Opens the file in an external viewer chosen by its MIME type.
	 *
	 * @param file
	 */
	protected void openFile(File file) { 

	    Intent intent = new Intent(); 

	    // Needed because the context may not be an Activity; starting an activity from a
	    // non-activity context requires a new task.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 

	    intent.setAction(Intent.ACTION_VIEW); 

	    String type = getMIMEType(file); 

	    intent.setDataAndType(Uri.fromFile(file), type); 

	    context.startActivity(intent); 

	    } 

	    private String getMIMEType(File file) { 

	        String type; 
	        String fName = file.getName(); 
	        String end=fName.subSequence(fName.lastIndexOf(".")+1, fName.length()).toString().toLowerCase(); 

	        if(end.equals("apk")){
	        	return "application/vnd.android.package-archive"; 
	        }else if(end.equals("mp3")||end.equals("m4a")||end.equals("mid")||
	                end.equals("xmf")||end.equals("ogg")||end.equals("wav")){ 
	            type = "audio"; 
	        }else if(end.equals("3gp")||end.equals("mp4")){ 
	            type = "video"; 
	        }else if(end.equals("jpg")||end.equals("gif")||end.equals("png")|| 
	                end.equals("jpeg")||end.equals("bmp")){ 
	            type = "image"; 
	        }else if(end.equals("pdf")){ 
	            return "application/pdf"; 
	        }else{ 
	            type="*"; 
	        } 
	        type += "/*"; 
	        return type; 

	    } 
	
	/**
	 * On each tap it re-reads GalleryShow's static state. It builds the local or FTP menu, sets
	 * file, toggles the bars, sets the title, and binds the home and open buttons.
	 */
	class ImageOnclicklistener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			final GridView grid1 = GalleryShow.grid1;
			final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
			
	   		// "0" selects the local-picture menu; any other value selects the FTP menu.
	   		type = GalleryShow.flag; 
	   		pdftype = GalleryShow.pdftype;
	   		locpiclist = GalleryShow.locpiclist;
	   		ftppiclist = GalleryShow.ftppiclist;
	   		ftppicsize = GalleryShow.ftppicsize;
	   		ftppictime = GalleryShow.ftppictime;
	   		System.out.println("GalleryShow.flag -> " + type);
	   		toplayout = GalleryShow.toplayout;
			menulayout = GalleryShow.menulayout;
			tv_position = GalleryShow.tv_position;
			scrollpos = GalleryShow.scrollpos;
			System.out.println("MyGallery-scrollpos->" + scrollpos);
	    	SimpleAdapter simperAdapter = null;
	    	// When pdftype is set, no menu is built and the open button is hidden.
	    	if(pdftype == null){
		    	if(type.equals("0")){//如果是本地图片列表点击后
		    		grid1.setNumColumns(title.length);
					file = new File(context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + 
							"/" + locpiclist.get((int)getSelectedItemId()%locpiclist.size()));
					for(int i = 0; i < title.length; i++){
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("itemImage", resArray[i]);
						map.put("itemText", title[i]);
						data.add(map);
					}
					simperAdapter = new SimpleAdapter(context, data, R.layout.item_menu, new String[]{"itemImage", "itemText"}, new int[]{R.id.item_image, R.id.item_text});
					grid1.setAdapter(simperAdapter);
					
					grid1.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
							switch (position) {
							case 0:
								// An empty stored password stops the share with a toast and
								// nothing else.
								String loc_ssid = preferences.getString("loc_ssid","");
								String loc_pwd = preferences.getString("loc_pwd","");
								
								if(loc_pwd.equals("")){
									Toast.makeText(context,"Please tap Home/Setting menu, and then choose the network to connect internet！", 3).show();
								}else{
									WifiUtil wu = new WifiUtil(context);
									// Reset first because the dialog below returns at once; only
									// YES or the Wi-Fi path may open the chooser.
									IsShare = false;
									// Wi-Fi is off and mobile data is on. "NO" is the positive
									// button and does nothing; "YES" opens the share chooser
									// itself.
									if(!wu.getmWifiManager().isWifiEnabled() && wu.Is3GConnected()){
										new AlertDialog.Builder(context)  
										.setTitle("Prompt")  
										.setMessage("Data transfer via current mobile network may involve additional charges. Are you sure to continue ?")  
										.setPositiveButton("NO",new DialogInterface.OnClickListener() {  
											public void onClick(DialogInterface dialog, int whichButton) {}  
										})  
										.setNegativeButton("YES",new DialogInterface.OnClickListener() {  
											public void onClick(DialogInterface dialog, int whichButton) {
												IsShare = true;
												// 用户确认后再发起分享
												Intent share = new Intent(Intent.ACTION_SEND);
												share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
												share.setType("image/*");
												context.startActivity(Intent.createChooser(share,"Share picture via"));
											}  
										}).show();
									}else if(wu.getmWifiManager().isWifiEnabled()){
										// When joined to a network other than the stored one, the
										// FTP connection is closed before switching.
										if(ftp!=null && wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)){
											try {
												ftp.closeConnect();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
										
										wu.StartScan();
										Map<String, Object> map = wu.wifimap();
										WifiUtil.WifiCipherType type = (WifiUtil.WifiCipherType)map.get(loc_ssid);
										System.out.println("--" + (wu.getSSID() != null && !wu.getSSID().equals(loc_ssid)));
										System.out.println("--" + (wu.getSSID() == null));
										System.out.println("--" + wu.getSSID());
										// Connects to the stored SSID, with the cipher type from
										// the scan map, when no SSID is reported or it differs.
										if(wu.getSSID() != null && !wu.getSSID().equals(loc_ssid) || wu.getSSID() ==  null){
											wu.Connect(loc_ssid, loc_pwd, type);
										}
										IsShare = true;
									}else{
										Toast.makeText(context, " Please make sure that your network is connected !", Toast.LENGTH_SHORT).show();
									}
									if(IsShare){
										Intent share = new Intent(Intent.ACTION_SEND);
										share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
										share.setType("image/*");//此处可发送多种文件
										context.startActivity(Intent.createChooser(share,"Share picture via"));
									}
								}
							break;
						case 1:
							// "Cancel" is the positive button and does nothing; "OK" deletes. A
							// path that is not a regular file shows only its name with "?" and is
							// left untouched.
							AlertDialog ad = new AlertDialog.Builder(context)  
		 					.setMessage(file.isFile()?"Are you sure you want to delete " + file.getName() + "?":file.getName() + "?") 
		 					.setCancelable(true)
		 					.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
		 						@Override
		 						public void onClick(DialogInterface dialog, int which) {
		 							
		 						}
		 					}).setNegativeButton("OK", new DialogInterface.OnClickListener() {
		 						@Override
		 						public void onClick(DialogInterface dialog, int which) {
		 							if(file.isFile()){
		 								/**
		 								 * 删除图片和删除标签
		 								 */
		 								DelTagByFile(file.getPath());
		 								file.delete();
		 								// Position and count are taken before the removal.
		 								// Afterwards the same index already holds the next
		 								// picture. The gallery's position runs on past the
		 								// list, so it is taken modulo the count.
		 								int ps = (int) MyGallery.this.getSelectedItemId() % locpiclist.size();
		 								int count = locpiclist.size();
		 								System.out.println("ps:count = " + ps + " : " + count);
		 								locpiclist.remove(ps);
		 								
		 								toplayout.setVisibility(View.GONE);
		 								menulayout.setVisibility(View.GONE);
		 								// One picture left means the list is now empty, so Scan is
		 								// brought back. Removing the last index selects the one
		 								// before it; otherwise the same index shows the next. With
		 								// count 4, ps 3 selects 2 and ps 1 selects 1.
		 								if(count == 1 || ps == count-1){
		 									if(count == 1){
		 										Intent intent = new Intent(context, Scan.class);
		 							    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 							    		context.startActivity(intent);
		 									}else{
		 										GalleryShow.adapter.notifyDataSetChanged();
		 										MyGallery.this.setSelection(ps - 1);
		 									}
		 								}else{
		 									GalleryShow.adapter.notifyDataSetChanged();
		 									MyGallery.this.setSelection(ps);
		 								}
		 							}
		 						}}).create();
								ad.show();
							break;
						case 2:
							// The tag screen gets the selected file in its bundle.
							Intent tintent = new Intent(context, AddTag.class);
							Bundle tbundle = new Bundle();
							tbundle.putSerializable("file", file);
							tintent.putExtras(tbundle);
							context.startActivity(tintent);
							break;
						case 3:
							// Passes the raw selected id as "ps", not reduced modulo the list
							// size.
							Intent intent = new Intent(context, Attribute.class);
							Bundle bundle = new Bundle();
							bundle.putSerializable("file", file);
							bundle.putString("type", "0");
							bundle.putString("gflag", "0");
							bundle.putInt("scrollpos", scrollpos);
							bundle.putInt("ps", (int)MyGallery.this.getSelectedItemId());
							intent.putExtras(bundle);
							context.startActivity(intent);
							break;
						default:
							break;
						}
					}
				});
		    	}else{//如果是ftp图片列表点击后
		    		grid1.setNumColumns(ftitle.length);
		    		grid1.setStretchMode(GridView.STRETCH_SPACING_UNIFORM);
		    		// Two candidate paths: the plain name and the dot-prefixed name.
		    		File loc = new File(context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + 
		    				"/" + ftppiclist.get((int)MyGallery.this.getSelectedItemId()%ftppiclist.size()));
		    		File rmt = new File(context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer) + 
		    				"/" + "." + ftppiclist.get((int)MyGallery.this.getSelectedItemId()%ftppiclist.size()));
		    		// The plain file is used only if it exists and the dot version does not;
		    		// otherwise the dot version is used even when neither exists.
		    		if(loc.exists() && !rmt.exists()){
		    			file = loc;
		    		}else{
		    			file = rmt;
		    		}
		    		ArrayList<HashMap<String, Object>> fdata = new ArrayList<HashMap<String, Object>>();
					for(int i = 0; i < ftitle.length; i++){
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("itemImage", fresArray[i]);
						map.put("itemText", ftitle[i]);
						fdata.add(map);
					}
					SimpleAdapter fsimperAdapter = new SimpleAdapter(context, fdata, R.layout.item_menu, new String[]{"itemImage", "itemText"}, new int[]{R.id.item_image, R.id.item_text});
					grid1.setAdapter(fsimperAdapter);
					grid1.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
							switch (position) {
								case 0:
									// A dot-prefixed local copy is renamed without its dot. A
									// plain name only reports that it exists. A missing file does
									// nothing.
									File f = new File(context.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawer));
									try {
										String name = file.getName();
										File lf = new File(f.getPath() + "/" + name);
										if(lf.exists()){
											if(name.startsWith(".")){
												lf.renameTo(new File(f.getPath() + "/" + name.substring(1)));
												Toast.makeText(context, "Download successfully！", Toast.LENGTH_SHORT).show();
											}else{
												Toast.makeText(context, "File already exists！", Toast.LENGTH_SHORT).show();
											}
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									break;
								case 1:
									AlertDialog ad = new AlertDialog.Builder(context)  
				 					.setMessage(file.getName().startsWith(".")?"Are you sure you want to delete " + file.getName().substring(1) + "?":file.getName() + "?") 
				 					.setCancelable(true)
				 					.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
				 						@Override
				 						public void onClick(DialogInterface dialog, int which) {
				 							
				 						}
				 					}).setNegativeButton("OK", new DialogInterface.OnClickListener() {
				 						@Override
				 						public void onClick(DialogInterface dialog, int which) {
				 							boolean flag = false;
				 							try {
				 								// Servers report the name without its leading dot.
				 								// When Util.getVersion() is 9 or less, deletion goes
				 								// through FTP with a path under the working
				 								// directory; otherwise it goes through the HTTP call
				 								// with the bare name.
				 								ftp.connect();
				 								String name = file.getName();
				 								if(Util.getVersion() <= 9){
				 									String path = name.startsWith(".")?ftp.getWorkingDirectory() + "/" + name.substring(1):ftp.getWorkingDirectory() + "/" + name;
				 									flag = ftp.delFtpFile(path);
				 								}else{
				 									flag = ftp.delHttpFile(name.startsWith(".")?name.substring(1):name);
				 								}
				 								if(flag){
				 									int ps = (int) MyGallery.this.getSelectedItemId() % ftppiclist.size();
					 				                // Here the count is the gallery's item count, not
					 				                // the list size; the selection rules match the local
					 				                // delete.
					 				                int count = MyGallery.this.getCount();
					 				                // The three lists are parallel and lose the same
					 				                // index (the position modulo their size) so they
					 				                // stay aligned.
					 				                ftppiclist.remove(ps);
					 				                ftppicsize.remove(ps);
					 				                ftppictime.remove(ps);
					 				                toplayout.setVisibility(View.GONE);
					 	    						menulayout.setVisibility(View.GONE);
					 	    						if(count == 1 || ps == count-1){
					 	    							if(count == 1){
					 	    								Intent intent = new Intent(context, Scan.class);
					 	    					    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					 	    					    		context.startActivity(intent);
					 	    							}else{
					 	    								GalleryShow.adapter.notifyDataSetChanged();
						 	    							MyGallery.this.setSelection(ps-1);
					 	    							}
					 	    						}else{
					 	    							GalleryShow.adapter.notifyDataSetChanged();
					 	    							MyGallery.this.setSelection(ps);
					 	    						}
					 	    						Toast.makeText(context, "Deleted successfully！", Toast.LENGTH_SHORT).show();
				 								}else{
				 									Toast.makeText(context, "Delete failed！", Toast.LENGTH_SHORT).show();
				 								}
				 							} catch (Exception e) {
				 								// A failed connect or delete only prints the trace;
				 								// no toast is shown.
				 								e.printStackTrace();
				 							}
				 			              }}).create();
				 						ad.show();
				 					break;
								case 2:
									Intent intent = new Intent(context, Attribute.class);
									Bundle bundle = new Bundle();
									bundle.putSerializable("file", file);
									// Type and gflag "1" mark the FTP source for the Attribute
									// screen.
									bundle.putString("type", "1");
									bundle.putString("gflag", "1");
									bundle.putInt("scrollpos", scrollpos);
									bundle.putInt("ps", (int)MyGallery.this.getSelectedItemId());
									intent.putExtras(bundle);
									context.startActivity(intent);
								break;
								default:
									break;
							}
						}
					});
		    	}
		    	// Each tap flips both bars. The position label is shown when a bar hides, and the
		    	// second block decides its final state.
		    	if(menulayout.isShown()){
					menulayout.setVisibility(View.GONE);
					tv_position.setVisibility(View.VISIBLE);
				}else{
					menulayout.setVisibility(View.VISIBLE);
					tv_position.setVisibility(View.GONE);
				}
				//当单击后、toplayout显示时，设置全屏，否则，非全屏
				if(toplayout.isShown()){
					toplayout.setVisibility(View.GONE);
					tv_position.setVisibility(View.VISIBLE);
				}else{
					toplayout.setVisibility(View.VISIBLE);
					tv_position.setVisibility(View.GONE);
				}
				
		    	TextView texv = GalleryShow.texv;
		    	// Leading dots are dropped. Long names show 8 characters, "...", then the last 7:
		    	// ".abcdefghijklmnopqrstu.jpg" becomes "abcdefgh...stu.jpg". Dot names shorten
		    	// above 19 characters, other names above 18.
		    	texv.setText(file.getName().startsWith(".") ? 
									file.getName().length() <= 19 ? 
										file.getName().substring(1) : file.getName().substring(1, 9) + 
									"..." + file.getName().substring((file.getName().length() - 7) ,file.getName().length()) :
									file.getName().length() <= 18 ? 
										file.getName() : file.getName().substring(0, 8) + 
									"..." + file.getName().substring((file.getName().length() - 7) ,file.getName().length()));
			}else{
				GalleryShow.btn_open.setVisibility(View.INVISIBLE);
			}
			
			ImageView home = GalleryShow.home; 
			// Returns to Scan with the current type, clearing the activities above it.
			home.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, Scan.class);
					Bundle bundle = new Bundle();
					bundle.putString("type", type);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			});
			Button btn_open = GalleryShow.btn_open; 
			// Opens whatever file the latest tap selected in an external viewer.
			btn_open.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					openFile(file);
				}
			});
		}
	}
		
}
