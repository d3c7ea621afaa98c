/*
 * Supplies the pages of a gallery that shows image files one per screen, wrapping around when
 * there is more than one. The constructor used picks the mode: with pdftype set, images are read
 * from the base directory plus path; otherwise a name is used only if it resolves directly inside
 * the base directory, and the file may first be fetched through FTP.javadownload. Each image is
 * decoded twice, once for its bounds and once scaled down against the screen area kept in
 * GalleryShow. The result goes into a new MyImageView, and an image that cannot be had gives a
 * blank screen-sized view.
 */
package com.jalvirio.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import com.jalvirio.scan.ftp.FTP;
import com.jalvirio.scan.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import net.simonvt.menudrawer.samples.R;

public class GalleryAdapter extends BaseAdapter {
      private Context context;
      private ArrayList<String> images = new ArrayList<String>();
      private ArrayList<String> times = new ArrayList<String>();
      private ArrayList<String> sizes = new ArrayList<String>();
      private String pdftype,path;
      private MyImageView view = null;
      
      /**
       * One soft reference is appended for every decode attempt in getView, so this grows with
       * each page built; a soft reference lets the collector free the bitmap under memory
       * pressure.
       */
      private ArrayList<SoftReference<Bitmap>> SRefs = new ArrayList<SoftReference<Bitmap>>();

      @Override
      public void notifyDataSetChanged() {
           super.notifyDataSetChanged();
      }

      public GalleryAdapter(Context context, ArrayList<String> imgList) {
           this.context = context;
           this.images = imgList;
      }

      public GalleryAdapter(Context context, ArrayList<String> imgList, String pdftype, String path) {
           this.context = context;
           this.images = imgList;
           this.pdftype = pdftype;
           this.path = path;
      }
      
      public GalleryAdapter(Context context, ArrayList<String> imgList, ArrayList<String> timeList, ArrayList<String> sizeList) {
           this.context = context;
           this.images = imgList;
           this.times = timeList;
           this.sizes = sizeList;
      }
	  
      @Override
      public int getCount() {
           // an empty list shows nothing and a single image is shown once; otherwise the list
           // wraps around endlessly
           return images.size() > 1 ? Integer.MAX_VALUE : images.size();
      }

      @Override
      public Object getItem(int position) {
           // Returns the raw position, which can run far past the list size because the count is
           // endless; getView folds it with position % images.size().
           return position;
      }

      @Override
      public long getItemId(int position) {
           return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
           Bitmap bmp = null;
           
           // One options object serves both decodes: the first, with inJustDecodeBounds, only
           // fills outWidth and outHeight, and the flag must be cleared before the second or no
           // bitmap comes back.
           BitmapFactory.Options opts = new BitmapFactory.Options();  
           opts.inJustDecodeBounds = true;  
           
           if(pdftype!=null && images.size()>0) {
	           BitmapFactory.decodeFile(context.getString(R.style.MenuDrawer)+"/"+path+"/"+images.get(position % images.size()),opts);  
	           opts.inJustDecodeBounds=false;
	           opts.inInputShareable=true;
	           opts.inPreferredConfig = Bitmap.Config.RGB_565;
	           // The sample size comes from the measured bounds and the screen pixel count; a
	           // value of 4 keeps one pixel of each 4 by 4 block, so a 2000 by 3000 page decodes
	           // to 500 by 750.
	           opts.inSampleSize=Util.computeSampleSize(opts, -1, GalleryShow.screenHeight*GalleryShow.screenWidth); 
	           System.out.println("GalleryAdapter-opts.inSampleSize-->>"+opts.inSampleSize);
	           opts.inPurgeable = true;
	           try {
	        	   bmp = BitmapFactory.decodeFile(context.getString(R.style.MenuDrawer)+"/"+path+"/"+images.get(position % images.size()), opts);
	        	   SRefs.add(new SoftReference<Bitmap>(bmp));
	           } catch (OutOfMemoryError e) {
	           e.printStackTrace();
	           } 
           } else {
        	   // Only names that isDirectChild accepts are downloaded or decoded; ../x.jpg or
        	   // sub/x.jpg gets a blank page.
        	   if(pdftype==null && images.size()>0 && isDirectChild(context.getString(R.style.MenuDrawer), images.get(position % images.size()))) {
	           File f = new File(context.getString(R.style.MenuDrawer)+"/"+images.get(position % images.size()));
	           System.out.println("f.name->"+f.getName());
	           String sip = Util.getScannerip();
		       FTP tc = new FTP(sip, context.getString(R.style.Widget), context.getString(R.style.Widget_MenuDrawer));
	           if (f.exists()) {
	    		   System.out.println("fname->"+f.getName());
	    		   // With a size list, an existing file is fetched again only when
	    		   // autoRenameIfExist returns true for it and its listed size; with no sizes an
	    		   // existing file is shown as it is.
	    		   if(sizes.size() !=0) 
	    		   if(tc.autoRenameIfExist(f, Long.parseLong(sizes.get(position % images.size())))) {
		    		   try {
							// The second argument drops one leading dot, turning .a.jpg into
							// a.jpg; GalleryShow adds that dot to every FTP name, and the matching
							// time entry is parsed as a long.
							tc.javadownload(images.get(position % images.size()), (images.get(position % images.size()).startsWith(".")?images.get(position % images.size()).substring(1):images.get(position % images.size())), Long.parseLong(times.get(position % images.size())));
					   } catch (Exception e) {
							e.printStackTrace();
					   }
	    		   }
				}
	           else {
	           	try {
						// A missing local file gets a download attempt before decoding; a failure
						// is only printed, and the decode below then yields no bitmap and a blank
						// page.
						tc.javadownload(images.get(position % images.size()), (images.get(position % images.size()).startsWith(".")?images.get(position % images.size()).substring(1):images.get(position % images.size())), Long.parseLong(times.get(position % images.size())));
				} catch (Exception e) {
						e.printStackTrace();
				}
	           }
	           
	           BitmapFactory.decodeFile(context.getString(R.style.MenuDrawer)+"/"+images.get(position % images.size()), opts);
	           opts.inJustDecodeBounds=false;
	           opts.inPurgeable=true;
	           opts.inInputShareable=true;
	           opts.inPreferredConfig = Bitmap.Config.RGB_565;
	           opts.inSampleSize=Util.computeSampleSize(opts, -1, GalleryShow.screenHeight*GalleryShow.screenWidth); 
	           
	           try {
	        	   bmp = BitmapFactory.decodeFile(context.getString(R.style.MenuDrawer)+"/"+images.get(position % images.size()), opts);
	        	   SRefs.add(new SoftReference<Bitmap>(bmp));
	           } catch (OutOfMemoryError e) {
	           e.printStackTrace();
	           }
           }
        	   }
          if (bmp != null) {
               // Each call builds a fresh view sized to the decoded bitmap instead of reusing
               // convertView; the shared view field just holds the latest one.
               view = new MyImageView(context, bmp.getWidth(), bmp.getHeight());// 确定每个view所需要的堆空间
               view.setDrawingCacheEnabled(true);
               view.buildDrawingCache(true);
               view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                         ViewGroup.LayoutParams.FILL_PARENT));
               view.setImageBitmap(bmp);
               
               view.zoomTo(view.getScaleRate(), GalleryShow.screenWidth/2, GalleryShow.screenHeight/2, 200f);
          } else {
               // a picture that could not be had shows as an empty page of its own
               view = new MyImageView(context, GalleryShow.screenWidth, GalleryShow.screenHeight);
               view.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                         ViewGroup.LayoutParams.FILL_PARENT));
          }
          
          return view;
      }

      /**
       * Canonical paths resolve dot segments and links, so this holds only when name lands
       * directly inside base: a.jpg passes, sub/a.jpg and ../a.jpg fail, and an I/O error counts
       * as a failure.
       */
      private static boolean isDirectChild(String base, String name) {
           try {
                File dir = new File(base).getCanonicalFile();
                File target = new File(dir, name).getCanonicalFile();
                return dir.equals(target.getParentFile());
           } catch (IOException e) {
                return false;
           }
      }
 }
