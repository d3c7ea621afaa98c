/*
 * Orders FTP files by ascending size, turning the size difference into -1, 0 or 1.
 */
package com.jalvirio.scan.ftp;

import java.util.Comparator;

import org.apache.commons.net.ftp.FTPFile;

/**
 * 根据文件大小排序
 *
 */
class CompratorBySize implements Comparator<FTPFile> {

	@Override
	public int compare(FTPFile o1, FTPFile o2) {
		long diff = o1.getSize() - o2.getSize();
		// For example, sizes 10 and 4 give a diff of 6, which returns 1.
		return diff > 0 ? 1 : diff == 0 ? 0 : -1;
	}

}
