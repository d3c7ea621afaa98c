/*
 * Accepts names not starting with a dot that end in pdf, ignoring case.
 */
package com.jalvirio.scan;

import java.io.File;
import java.io.FilenameFilter;

class  pdffilter implements FilenameFilter{
	public boolean accept(File dir, String name) {
		// 只保留pdf文件，忽略以.开头的文件
		String str=name.toLowerCase();
		return !str.startsWith(".")&&(str.endsWith("pdf"));
	   }
    }
