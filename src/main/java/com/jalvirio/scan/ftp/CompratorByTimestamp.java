/*
 * Orders FTP files newest first by comparing their timestamps in milliseconds.
 */
package com.jalvirio.scan.ftp;

import java.util.Comparator;

import org.apache.commons.net.ftp.FTPFile;

/**
 * 根据文件时间戳排序
 *
 */
class CompratorByTimestamp implements Comparator<FTPFile> {

	@Override
	public int compare(FTPFile o1, FTPFile o2) {
		long diff = o1.getTimestamp().getTime().getTime()
				- o2.getTimestamp().getTime().getTime();
		// The sign is reversed: a later o1 gives a positive diff and returns -1, so it sorts
		// first.
		return diff > 0 ? -1 : diff == 0 ? 0 : 1;
	}

}
