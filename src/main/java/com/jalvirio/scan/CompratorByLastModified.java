package com.jalvirio.scan;

import java.io.File;
import java.util.Comparator;

/**
 * 按文件修改时间排序的比较器，新的在前。
 */
class CompratorByLastModified implements Comparator<File> {

	@Override
	public int compare(File file1, File file2) {
		long diff = file1.lastModified() - file2.lastModified();
		return diff > 0 ? -1 : (diff == 0 ? 0 : 1);
	}
}
