/*
 * Accepts FTP files whose lower-cased name ends in "pdf", with or without a dot before it.
 */
package com.jalvirio.scan.ftp;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

/**
 * 文件过滤器，显示pdf文件。
 *
 */
class pdffilter implements FTPFileFilter {

	@Override
	public boolean accept(FTPFile ftpfile) {
		// Case is ignored, so "A.PDF" passes.
		return (ftpfile.getName().toLowerCase().endsWith("pdf"));
	}
}
