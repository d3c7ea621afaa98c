package com.jalvirio.scan.util;

import android.app.Activity;

/**
 * The Activity base of the app's screens (Main, Dashboard, Scandirect, Info, Tag).
 */
public class CommonActivity extends Activity {
}
