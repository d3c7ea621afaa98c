package com.jalvirio.scan;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvirio.iriscananywhere3wifi.R;
import com.jalvirio.scan.util.CommonActivity;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

/**
 * Shows the info screen inside a left MenuDrawer whose menu view is a MenuScrollView with six
 * navigation items. Each item except info finishes this activity and starts its target with
 * FLAG_ACTIVITY_CLEAR_TOP, while the info item opens another Info on top. A long press on the
 * version text shows a string resource in a toast, and the home image toggles the menu.
 */
public class Info extends CommonActivity implements View.OnClickListener {

	private MenuDrawer mMenuDrawer;
	private TextView tv_ver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, since a window feature must be requested before any
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		mMenuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
		mMenuDrawer.setContentView(R.layout.info);
		mMenuDrawer.setMenuView(R.layout.menu_scrollview);
		
		MenuScrollView msv = (MenuScrollView) mMenuDrawer.getMenuView();
		msv.setOnScrollChangedListener(new MenuScrollView.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// Repaints the drawer on each scroll of the menu.
				mMenuDrawer.invalidate();
			}
		});
		
		findViewById(R.id.item_dashboard).setOnClickListener(this);
		findViewById(R.id.item_scandirect).setOnClickListener(this);
		findViewById(R.id.item_file).setOnClickListener(this);
		findViewById(R.id.item_tag).setOnClickListener(this);
		findViewById(R.id.item_setting).setOnClickListener(this);
		findViewById(R.id.item_info).setOnClickListener(this);
		
		tv_ver = (TextView) findViewById(R.id.tv_ver);
		tv_ver.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast toast = Toast.makeText(Info.this, Info.this.getString(net.simonvt.menudrawer.samples.R.style.MenuDrawerStyle), Toast.LENGTH_LONG);
    	    	toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
    	    	toast.show();
				// Returning false leaves the long press unconsumed, so the normal click can still
				// fire on release.
				return false;
			}
		});
		
		ImageView home = (ImageView) findViewById(R.id.imageView1);
		home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMenuDrawer.toggleMenu();
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		mMenuDrawer.setActiveView(v);
		Intent intent = null;
		// Each branch compares the clicked view with a fresh lookup of its menu item.
		if(v.equals(findViewById(R.id.item_dashboard))) {
			intent = new Intent(this, Dashboard.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Calling finish before startActivity still lets the new activity start; CLEAR_TOP
			// also removes any activities above an existing copy of the target.
			this.finish();
			startActivity(intent);
		} else if(v.equals(findViewById(R.id.item_scandirect))) {
			intent = new Intent(this, Scandirect.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.finish();
			startActivity(intent);
		} else if(v.equals(findViewById(R.id.item_file))) {
			intent = new Intent(this, Scan.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.finish();
			startActivity(intent);
		} else if(v.equals(findViewById(R.id.item_tag))) {
			intent = new Intent(this, Tag.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.finish();
			startActivity(intent);
		} else if(v.equals(findViewById(R.id.item_setting))) {
			intent = new Intent(this, Setting.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.finish();
			startActivity(intent);
		} else if(v.equals(findViewById(R.id.item_info))) {
			// No flags and no finish, so every tap on this item stacks one more Info.
			intent = new Intent(this, Info.class);
			startActivity(intent);
		}
		// Closes the menu after any click, whether or not a branch matched.
		mMenuDrawer.closeMenu();
	}

}
