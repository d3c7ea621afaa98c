/*
 * Polls the running tasks about once a second on a main-thread Handler and logs when this app
 * enters or leaves the foreground. onCreate starts the self-rescheduling runnable and onDestroy
 * removes it. status and lastStatus hold the current and previous 0/1 readings.
 */
package com.jalvirio.scan.util;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

public class MonitorService extends Service {

	private ActivityManager am;
	private List<ActivityManager.RunningTaskInfo> list;
	private int status = 0;
	int lastStatus = 0;
	Handler handler = new Handler();
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("service create...");
		handler.post(runnable);
	}

	@Override
	public void onDestroy() {
		// 服务结束时停止每秒的检查
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}

	// 每秒检查一次应用是否在前台，并记录状态变化
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			System.out.println("contentStatus===:" + getAppStatus()
					+ "    last status===:" + lastStatus);
			// Status is only ever 0 or 1, so a rise from 0 to 1 logs start and a fall from 1 to 0
			// logs stop.
			if (getAppStatus() != lastStatus && getAppStatus() > lastStatus) {
				System.out.println("program start ------->>>>>>>");
			} else if (getAppStatus() != lastStatus && getAppStatus() < lastStatus) {
				System.out.println("program stop ------->>>>>>>");
			}

			lastStatus = getAppStatus();
			handler.postDelayed(runnable, 1000);
		}
	};

	private int getAppStatus() {
		am = (ActivityManager) getApplication().getSystemService(
				Context.ACTIVITY_SERVICE);
		// Up to 100 tasks are checked; an empty list skips the loop and returns the previous
		// status unchanged.
		list = am.getRunningTasks(100);
		for (ActivityManager.RunningTaskInfo info : list) {
			if (info.topActivity.getPackageName().equals(getPackageName())
					&& info.baseActivity.getPackageName().equals(
							getPackageName())) {
				status = 1;
				break;
			} else {
				status = 0;
			}
		}
		return status;
	}

}
