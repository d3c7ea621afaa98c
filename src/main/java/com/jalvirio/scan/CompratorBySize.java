/*
 * Orders files by byte length, smallest first, returning -1, 0 or 1.
 */
package com.jalvirio.scan;

import java.io.File;
import java.util.Comparator;

/**
 * 按文件大小排序的比较器
 */

class CompratorBySize implements Comparator<File> {
	@Override
	public int compare(File file1, File file2) {
		// 比较两个文件的大小

		long diff =file1.length()-file2.length();
		return diff > 0 ? 1 : (diff == 0 ? 0 : -1);
	}
}
