package com.jalvirio.scan;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.jalvirio.iriscananywhere3wifi.R;

/**
 * 帮助页面：七页说明依次显示，下方圆点标出当前页。点一下翻到下一页，最后一页后关闭。
 */
public class Tutorial extends Activity {

	private static final int[] PAGES = { R.layout.help_one, R.layout.help_two, R.layout.help_three,
			R.layout.help_four, R.layout.help_five, R.layout.help_six, R.layout.help_seven };

	private ViewFlipper guidePages;
	private ImageView[] dots = new ImageView[PAGES.length];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		guidePages = (ViewFlipper) findViewById(R.id.guidePages);
		LinearLayout viewGroup = (LinearLayout) findViewById(R.id.viewGroup);
		LayoutInflater inflater = getLayoutInflater();
		for (int i = 0; i < PAGES.length; i++) {
			View page = inflater.inflate(PAGES[i], guidePages, false);
			page.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					nextPage();
				}
			});
			guidePages.addView(page);
			dots[i] = new ImageView(this);
			dots[i].setPadding(8, 8, 8, 8);
			viewGroup.addView(dots[i]);
		}
		showDots();
	}

	private void nextPage() {
		if (guidePages.getDisplayedChild() == PAGES.length - 1) {
			finish();
			return;
		}
		guidePages.showNext();
		showDots();
	}

	private void showDots() {
		for (int i = 0; i < dots.length; i++)
			dots[i].setImageResource(i == guidePages.getDisplayedChild() ? R.drawable.page_now : R.drawable.page);
	}
}
