package com.jalvirio.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalvirio.scan.util.Util;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Composes up to twenty images into an off-screen 2560x3200 buffer, saves that buffer as a JPEG,
 * then shows it at one fifth of its size.
 */
public class DrawView extends View {

	/**
	 * With ARGB_8888 (4 bytes per pixel), this buffer takes 2560*3200*4 = 32,768,000 bytes for the
	 * life of the view.
	 */
	final int VIEW_WIDTH = 2560;
	final int VIEW_HEIGHT = 3200;
	
	Bitmap cacheBitmap = null;// 定义一个内存中的图片，该图片将作为缓冲区
	Canvas cacheCanvas = null;// 定义cacheBitmap上的Canvas对象
	
	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 初始化cacheBitmap对象
		cacheBitmap = Bitmap.createBitmap(VIEW_WIDTH, VIEW_HEIGHT, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas();
		// 设置cacheCanvas将会绘制到内存中的cacheBitmap上
		cacheCanvas.setBitmap(cacheBitmap);
	}
	
	/** 该方法为view的绘图方法，系统会调用该方法来绘制界面 **/
	@Override
	public void onDraw(Canvas canvas) {
		System.out.println("onDraw");
		Paint bmpPaint = new Paint();// 定义画笔
		String[] fns = {"/mnt/sdcard/IRIScan/YCBCR1.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR2.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR3.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR4.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR5.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR6.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR7.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR8.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR9.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR10.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR11.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR12.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR13.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR14.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR15.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR16.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR17.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR18.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR19.JPG",
            			"/mnt/sdcard/IRIScan/YCBCR20.JPG"};
		try {
			// This runs on every onDraw, so every file is decoded and redrawn each time the view
			// draws.
			for (int i = 0; i < fns.length; i++) {
				File of = new File(fns[i]);
				if (of.exists()) {
					Bitmap mBitmap = BitmapFactory.decodeFile(fns[i]);
					// Image i goes at x=0, y=i*160, so the first is at y=0 and the twentieth at
					// y=3040, filling the buffer. Later images cover earlier ones where they overlap.
					cacheCanvas.drawBitmap(mBitmap, 0, i * 160, bmpPaint); // 画入图片
			 	} else {
				 	System.out.println(fns[i] + "->file is not exists!");
				 	// One missing file ends the whole pass: nothing is saved and nothing is drawn
				 	// to the screen. Images already drawn stay in cacheBitmap.
				 	return;
				}
			}
		} catch (Exception e) {
			// A file that cannot be decoded ends the pass too: a partial composite is not saved.
			e.printStackTrace();
			return;
		}
		
		saveBitmap(cacheBitmap);
		
		Matrix matrix = new Matrix();
		// A scale of 0.2 turns the 2560x3200 buffer into 512x640.
		matrix.postScale(0.2f, 0.2f); // 长和宽放大缩小的比例
		Bitmap bmpBig = Bitmap.createBitmap(cacheBitmap, 0, 0, cacheBitmap.getWidth(), cacheBitmap.getHeight(), matrix, true);
		
		canvas.drawBitmap(bmpBig, 0, 0, bmpPaint);// 将内存中cacheBitmap上的涂鸦绘制到canvas上
	}
	
	public void saveBitmap(Bitmap newBitmap) {
		File filePic;  
	    String fname = "/sdcard/IRIScan/Scanner.jpg";
	    filePic = new File(fname);
	    
	    FileOutputStream fos = null;
	    try {
	        fos = new FileOutputStream(filePic);
	        // flush happens only when compress returns true; the stream is closed in any case.
	        if(newBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos)) {
	            fos.flush();  
	            }
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        Util.close(fos);
	    }
	}
}
