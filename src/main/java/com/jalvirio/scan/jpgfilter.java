/*
 * Accepts local and FTP file names that don't start with a dot and end, ignoring case, in jpg,
 * gif, png, jpeg or bmp; FTP entries reuse the name check.
 */
package com.jalvirio.scan;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

public class  jpgfilter implements FilenameFilter, FTPFileFilter{
	public boolean accept(File dir, String name) {
		// 只保留图片文件，忽略以.开头的文件
		String str=name.toLowerCase();
		return !str.startsWith(".")&&(str.endsWith("jpg")|str.endsWith("gif")|str.endsWith("png")|str.endsWith("jpeg")|str.endsWith("bmp"));
	   }

	public boolean accept(FTPFile ftpfile) {
		return accept(null, ftpfile.getName());
	}
    }
