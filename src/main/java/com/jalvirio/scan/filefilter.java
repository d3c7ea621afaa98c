/*
 * Accepts every file name that does not start with a dot.
 */
package com.jalvirio.scan;

import java.io.File;
import java.io.FilenameFilter;

class  filefilter implements FilenameFilter{
	public boolean accept(File dir, String name) {
		 return !name.startsWith(".");
	   }
    }
