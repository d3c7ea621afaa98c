package com.jalvirio.scan;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.commons.net.ftp.FTPFile;

/**
 * This list shows local files or remote FTP files. Thumbnails and times for the visible rows are
 * loaded only once scrolling comes to rest.
 */
public class Scan extends ListActivity implements AbsListView.OnScrollListener, View.OnClickListener {
	private Context context;
	private int flag = 0;
	private boolean mBusy = false;
	private int visibleItemCount;
	private int visibleLastIndex = 0;
	private int v_position = -1;
	private int scrollpos;
	private int size;
	private View v_tmp;
	private List<Map<String, Object>> remoteFile;
	List<Map<String, Object>> list;

	private FTPFile ffile;
	private File file;
	private FTP ftp;
	private ArrayList<SoftReference<Bitmap>> SRefs = new ArrayList<SoftReference<Bitmap>>();
	PowerManager.WakeLock wakeLock = null;
	@Override
	public void onScrollStateChanged(final AbsListView view, int scrollState) {
		 

        switch (scrollState) {
        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
            // mBusy is true while the user drags or the list flings, and false once the list is
            // idle.
            mBusy = false;
            final int first = view.getFirstVisiblePosition();
            final int count = view.getChildCount();
            this.scrollpos = view.getFirstVisiblePosition();
            view.getLastVisiblePosition();
            // A value other than -1 means a row's menu is open. On idle that menu is collapsed and
            // its arrow reset, so v_tmp must then hold that row's view.
            if(v_position!=-1)
            {
            	ImageView iv_tmp = (ImageView) v_tmp.findViewById(R.id.imbn_menu);
            	LinearLayout ll_tmp = (LinearLayout) v_tmp.findViewById(R.id.menu1);
            	ll_tmp.setVisibility(View.GONE);
            	iv_tmp.setImageResource(R.drawable.list_arrow_open_a);          	 
            }
            // For flag 0 the rows are local files and thumbnails are built here on the UI thread.
            // Otherwise the rows are remote files, which may need a download first, so the work
            // runs on a separate thread behind dialog 2.
            if(flag==0)
            {
		        for (int i = 0; i < count; i++) {
		            {	        	
		            	LinearLayout layout = (LinearLayout) view.getChildAt(i);
		            	final ImageView icon = (ImageView) layout.findViewById(R.id.icon);
		            	// A child may sit past the end of the data list. Only children that map to
		            	// an entry are loaded.
		            	if(first + i < list.size())
		            	{
			            	File f = (File)list.get(first + i).get("file");
			            	// A non-null tag on the icon marks a thumbnail that is not loaded yet.
			            	// Clearing the tag after loading keeps later idle scrolls from
			            	// decoding the same row again.
			            	if(icon!=null&&icon.getTag()!=null&&getMIMEType(f).equals("image/*"))
			            	{
					            	File filef = (File)list.get(first + i).get("file");            	
			        	          	// Thumbnails are bounded by 30 by 45 dp, converted to pixels
			        	          	// for this screen.
			        	          	Bitmap bmap = Util.getImageThumbnails(filef.getPath(),Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
			        	          	System.out.println("$$-"+filef.getName());
			    					icon.setImageBitmap(bmap);
			    					icon.setTag(null);
			            	}
			            	else if(icon!=null&&icon.getTag()!=null&&getMIMEType(f).equals("application/pdf"))
			            	{
					            	File filef = (File)this.list.get(first + i).get("file");
					            	// The thumbnail path is the parent folder, then ".thumb", then
					            	// the name up to its last dot, then ".jpg". For example,
					            	// /sd/x/doc.pdf gives /sd/x/.thumbdoc.jpg. The name must
					            	// contain a dot, or substring is given a negative end index.
					            	String pf = filef.getParent()+"/.thumb"+filef.getName().substring(0,filef.getName().lastIndexOf("."))+".jpg";
					            	java.io.File pfile = new java.io.File(pf);
					            	if(!pfile.exists())
					            	{            		
						            	String path = Util.PDF2JPG(filef.getPath());
				        	          	if(path!=null)
				        	          	{			        	          		
				        	          		Bitmap bmap = Util.getImageThumbnails(path,Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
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
				        	          	Bitmap bmap = Util.getImageThumbnails(pf,Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
			        	          		icon.setImageBitmap(bmap);
				        	          	SRefs.add(new SoftReference<Bitmap>(bmap));
					            	}            		 
                	          		// The tag is cleared even when the generic file icon was
                	          		// shown, so a failed conversion is not retried on the next
                	          		// scroll.
                	          		icon.setTag(null);
			            	}
        	          	}
		            }

		 } 
       }
            else
            {
            	showDialog(2);            	
        		// first and count are captured at the moment scrolling stopped. The thread keeps
        		// using those values even if the list moves again while it runs.
        		new Thread(new Runnable() {
        			@Override
        			public void run() {
        		        	// This is the cache root for remote files. The plain and hidden copies
        		        	// are built from it, and the isWithinFolder checks are measured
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
        			        		// This path is taken only when the row has an entry, a child
        			        		// view and an icon. Otherwise the else branch waits and
        			        		// retries through the list view.
        			        		if(first+i<remoteFile.size()&&!(view.getChildAt(i)==null)&&!(view.getChildAt(i).findViewById(R.id.icon)==null))
         			        		{
            				        			LinearLayout layout = (LinearLayout) view.getChildAt(i);
            				        			System.out.println("5153->layout-"+(view.getChildAt(i)==null));

            				        			final ImageView icon = (ImageView) layout.findViewById(R.id.icon);
            				        			final TextView filetime = (TextView)layout.findViewById(R.id.file_time);
            				        			FTPFile ffile = (FTPFile) remoteFile.get(first + i).get("file");
            				        			if(remoteFile.get(first + i).get("file")==null)
            				        				System.out.println("");
            				        			else
            				        			{
            			        			     	 // The extension is the text after the last dot,
            			        			     	 // lowercased. For example, "IMG.JPG" gives "jpg". A
            			        			     	 // name with no dot yields the whole name, so it
            			        			     	 // matches none of the listed extensions and the row
            			        			     	 // is skipped.
            			        			     	 String ext = ffile.getName().toLowerCase().substring(ffile.getName().lastIndexOf(".")+1);
            			        			     	 if(ext.equals("jpg")||ext.equals("png")||ext.equals("bmp")||ext.equals("gif")||ext.equals("jpeg")||ext.equals("pdf"))
            			 				        		{
            			 				        		try
            			 				        		{
	                        					        		 String fileName = (String) remoteFile.get(first + i).get("fileName");
	                        					        		 File lf = new File(f.getPath()+"/"+fileName);
	                        							        File rf = new File(f.getPath()+"/."+fileName);
	                        							        // Both the plain copy and the hidden dot-prefixed
	                        							        // copy must resolve inside the cache folder. A
	                        							        // fileName such as "../x" sends the loop straight to
	                        							        // the next row, with no download and no thumbnail.
	                        							        if(!isWithinFolder(f, lf)||!isWithinFolder(f, rf))
	                        							        	continue;
	                        							        // Use the local copy if present, otherwise the hidden cache copy, downloading it when missing
	                        							        File file = null;
	                        							        // Four cases: neither copy exists, so download into
	                        							        // the hidden copy and use it; only the plain copy
	                        							        // exists, so use it; only the hidden copy exists, so
	                        							        // use it; both exist, so the plain copy wins.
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
	                           										  	// The result is checked against the remote size.
	                           										  	// Only on true is the hidden copy downloaded as
	                           										  	// well. Either way, the thumbnail is built from the
	                           										  	// plain copy.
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

	                								         	 if(icon!=null&&icon.getTag()!=null&&getMIMEType(file).equals("image/*"))
	                                        		          	{   			
	            				        								Bitmap bmap = Util.getImageThumbnails(file.getPath(),Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
	            		            	          					final String exiftime = Util.getExifTime(file.getPath());
	            		            	          		            System.out.println("$$-"+file.getName());
	            		            	          		            final ImageView itmp = icon;
	            		            	          		            final Bitmap btmp = bmap;
            		            	          		            	final TextView hft = filetime;
	            		            	          		            // Bitmaps are held only through soft references, so
	            		            	          		            // the collector can reclaim them under memory
	            		            	          		            // pressure. This list grows by one or two entries
	            		            	          		            // per loaded thumbnail.
	            		            	          		            SRefs.add(new SoftReference<Bitmap>(bmap));
	            					    						    	// Views may only be touched on the UI thread, so the
	            					    						    	// bitmap and its tag are handed over through post.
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
		            					    					    					// EXIF stores times as "yyyy:MM:dd HH:mm:ss". Here
		            					    					    					// the time is reshown as month-day hour:minute
		            					    					    					// followed by "   | ". A missing time leaves the
		            					    					    					// label unchanged. An unparsable time is logged and
		            					    					    					// also leaves it unchanged.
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
	                                          				            	Bitmap bmap = null;
	                                          				            	String exiftime = null;
	                                          				            	if(!(new java.io.File(pf).exists()))
	                                          				            	{
	                                          			        	          		String path = Util.PDF2JPG(file.getPath());
	                                          			        	          		if(path!=null)
	                                          			        	          		{
	                                          			        	          			bmap = Util.getImageThumbnails(path,Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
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
	                                          			        	          		bmap = Util.getImageThumbnails(pf,Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
	                                          			        	          		exiftime = Util.getExifTime(pf);	
	                                          			        	          		SRefs.add(new SoftReference<Bitmap>(bmap));
	                                          				            	}
	                                          				            	// When the conversion fails, bmap stays null.
	                                          				            	// Nothing is posted for the icon in that case, but
	                                          				            	// the time label is still updated.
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
        			        					// The wait runs on the worker thread, so the list
        			        					// stays responsive while the row views are laid out.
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
	                 							        if(!isWithinFolder(f, lf)||!isWithinFolder(f, rf))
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

	                    										// Unlike the first pass, an existing plain copy is
	                    										// used as it is, with no size check and no extra
	                    										// download.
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
	         				        								Bitmap bmap = Util.getImageThumbnails(file.getPath(),Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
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
         				        									if(!(new java.io.File(pf).exists()))
         				        									{
         				        										String path = Util.PDF2JPG(file.getPath());
         				        										bmap = Util.getImageThumbnails(path,Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
         				        										exiftime = Util.getExifTime(path);
         				        									}
         				        									else
         				        									{
         				        										bmap = Util.getImageThumbnails(pf,Util.dip2px(context, (float) 30), Util.dip2px(context, (float) 45));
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
        		        	// This message is sent once all rows captured at idle have been tried.
        		        	// Failures inside a row are caught per row and do not stop it.
        		        	handler.sendEmptyMessage(2);
        		        	long send = System.currentTimeMillis();
        		        	System.out.println("sstart - send = "+(send-sstart));               		        	
        			}
        		}).start();
            }
            
                break;
                   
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
	  this.visibleItemCount = visibleItemCount;
      // This is the index of the last visible row. For example, first 10 with 6 visible gives 15.
      this.visibleLastIndex = firstVisibleItem + visibleItemCount -1;    

	}
	  private boolean isExit;   
	  @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        // Back is not passed to super, so the default back handling does not run. exit decides
	        // instead.
	        if (keyCode == KeyEvent.KEYCODE_BACK) {	          
		        	exit();
		        	return false;
	        } else {
	            return super.onKeyDown(keyCode, event);
	        }
	    }
	  /**
	   * The first back press arms exit and shows a toast. mHandler disarms it 2000 ms later. A
	   * second press inside that window sends the user to the home screen and then ends the
	   * process.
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
	  
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any message disarms the pending exit. Only the delayed message from exit is sent
            // here.
            isExit = false;
        }
    };
    private static int getSystemVersion(){ 
        return Build.VERSION.SDK_INT; 
    } 
    /**
     * Returns true only when target resolves, after "..", "." and links are followed, to a path
     * strictly inside base. The separator is appended to the prefix so that a base of /a/b does
     * not accept /a/bc/x. If either path cannot be resolved, the answer is false.
     */
    private static boolean isWithinFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
    @Override
    protected void onResume() {
    	super.onResume();

    	// wakeLock starts as null, so it must be assigned before the first resume. Each acquire
    	// here counts separately and needs its own release.
    	wakeLock.acquire(); 
    	}
}
