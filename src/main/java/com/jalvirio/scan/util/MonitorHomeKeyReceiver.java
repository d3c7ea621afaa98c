package com.jalvirio.scan.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 监听Home键：系统关闭对话框的广播里，reason为homekey时是按了Home键。
 */
public class MonitorHomeKeyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
			String reason = intent.getStringExtra("reason");
			if ("homekey".equals(reason))
				System.out.println("MonitorHomeKey->homekey");
		}
	}
}
