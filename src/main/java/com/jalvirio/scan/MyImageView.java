package com.jalvirio.scan;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * 可缩放的图片：缩放比例 1 是原始大小，getScaleRate() 是刚好放进屏幕的比例。
 * 比屏幕小的一边居中，比屏幕大的一边不留空白。
 */
public class MyImageView extends ImageView {

	private static final long FRAME_MS = 16;

	private final int imageWidth;
	private final int imageHeight;
	private final float scaleRate;
	private final Matrix matrix = new Matrix();
	private final float[] values = new float[9];
	private final Handler handler = new Handler();

	public MyImageView(Context context, int imageWidth, int imageHeight) {
		super(context);
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
		setScaleType(ScaleType.MATRIX);
		scaleRate = Math.min(screenWidth() / (float) imageWidth, screenHeight() / (float) imageHeight);
	}

	/** The scale at which the whole picture fits the screen. */
	public float getScaleRate() {
		return scaleRate;
	}

	public float getScale() {
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	/** Scales to scale around (centerX, centerY), then puts the picture back in place. */
	public void zoomTo(float scale, float centerX, float centerY) {
		float factor = scale / getScale();
		matrix.postScale(factor, factor, centerX, centerY);
		fit();
	}

	/** The same, stepped over durationMs. */
	public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
		final float from = getScale();
		final long start = System.currentTimeMillis();
		handler.post(new Runnable() {
			public void run() {
				float t = Math.min(1f, (System.currentTimeMillis() - start) / durationMs);
				zoomTo(from + (scale - from) * t, centerX, centerY);
				if (t < 1f)
					handler.postDelayed(this, FRAME_MS);
			}
		});
	}

	public void postTranslate(float dx, float dy) {
		matrix.postTranslate(dx, dy);
		fit();
	}

	private void fit() {
		matrix.getValues(values);
		float width = imageWidth * values[Matrix.MSCALE_X];
		float height = imageHeight * values[Matrix.MSCALE_Y];
		float dx = place(values[Matrix.MTRANS_X], width, screenWidth());
		float dy = place(values[Matrix.MTRANS_Y], height, screenHeight());
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	/** The shift that centres a side smaller than the screen, or closes a gap at its edges. */
	private static float place(float offset, float size, float screen) {
		if (size <= screen)
			return (screen - size) / 2 - offset;
		if (offset > 0)
			return -offset;
		if (offset + size < screen)
			return screen - (offset + size);
		return 0;
	}

	private int screenWidth() {
		return GalleryShow.screenWidth > 0 ? GalleryShow.screenWidth : metrics().widthPixels;
	}

	private int screenHeight() {
		return GalleryShow.screenHeight > 0 ? GalleryShow.screenHeight : metrics().heightPixels;
	}

	private DisplayMetrics metrics() {
		return getResources().getDisplayMetrics();
	}
}
