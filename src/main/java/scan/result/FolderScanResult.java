/*
 * Holds a completed folder scan result with its size and entries, ordered by size ascending.
 */
package scan.result;

import task.Task;

import java.io.File;
import java.util.List;

public class FolderScanResult extends Task implements Comparable {
	public File file;
	public long size;
	public List entries;
	
	public FolderScanResult(File file, long size, List entries) {
		this.file = file;
		this.size = size;
		this.entries = entries;
		state = Status.COMPLETED;
	}
	
	public int compareSize(FolderScanResult other) {
		if(size > other.size) {
			return 1;
		} else if(size < other.size) {
			return -1;
		} else {
			return 0;
		}
	};

	@Override
	public int compareTo(Object another) {
		// Any other type throws ClassCastException.
		FolderScanResult b = (FolderScanResult)another;
		return compareSize(b);
	}	
}
