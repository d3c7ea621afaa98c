package com.jalvirio.scan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the picture-crop broadcasts of the scan screen and logs them.
 */
public class PicCropReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("PicCrop->" + intent.getAction());
	}
}
