/*
 * On each broadcast, deletes the entries whose names start with "." directly inside a directory
 * whose path comes from a string resource. Subfolders are not searched.
 */
package com.jalvirio.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import net.simonvt.menudrawer.samples.R;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("Run Clean !");
	    File file = new File(context.getString(R.style.MenuDrawer));
	    Clean(file);
	}
	
    // deletes the hidden files in the given directory
    public void Clean(File file){
 	   	File[] files = file.listFiles();
 	   	// listFiles gives null when the path is not a readable directory; nothing is deleted then.
 	   	if(files == null)
 	   		return;
 	   	for(File nFile : files)
 	   		if(nFile.getName().startsWith(".")){
 	   			nFile.delete();
 	   		}
    }
}
