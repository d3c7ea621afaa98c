package com.jalvirio.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 菜单的ScrollView：滚动时通知监听者（Info 据此重绘抽屉）。
 */
public class MenuScrollView extends ScrollView {

	public interface OnScrollChangedListener {
		void onScrollChanged();
	}

	private OnScrollChangedListener mOnScrollChangedListener;

	public MenuScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedListener(OnScrollChangedListener listener) {
		mOnScrollChangedListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedListener != null)
			mOnScrollChangedListener.onScrollChanged();
	}
}
