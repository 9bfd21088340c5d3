/*
 * Lists recycle-bin entries kept under a folder's .RecycleBin area, reading the .directory and
 * .file subfolders and wrapping each child as a TrashItem. Folder paths go through
 * manager.canonicalPathOf, so legacy storage paths resolve the same way. A child whose TrashItem
 * construction throws a RuntimeException is skipped.
 */
package app.recyclebin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.trash.RecycleBin;
import app.trash.TrashItem;

public class RecycleBinScanner {

	private RecycleBin pathMapper;
	private RecycleBinManager manager;
	
	public RecycleBinScanner(RecycleBinManager manager, RecycleBin pathMapper) {
		this.manager = manager;
		this.pathMapper = pathMapper;
	}

	public TrashItem toEntry(File f, boolean dir) {
		try {
			return new TrashItem(f, dir);
		} catch(RuntimeException e) {
			return null;
		}
	}

    List listDirectoryEntries(File folder) {
        return listEntriesIn(new File(manager.canonicalPathOf(folder) + "/.RecycleBin/.directory"), true);
    }

    List listFileEntries(File folder) {
        return listEntriesIn(new File(manager.canonicalPathOf(folder) + "/.RecycleBin/.file"), false);
    }

    /**
     * Directory entries come before file entries in the returned list.
     */
    public List listAllEntries(File folder, TrashItem e) {
        List list = new ArrayList();
        list.addAll(listDirectoryEntries(folder));
        list.addAll(listFileEntries(folder));
        return list;
    }

	List listEntriesIn(File folder, boolean isDirectory) {
		List list = new ArrayList();
		// A missing or unreadable folder gives an empty list rather than null.
		File[] v = folder != null ? folder.listFiles() : null;
		if(v != null && v.length != 0) {
			for(File f : v) {
				TrashItem e = toEntry(f, isDirectory);
				if(e != null)
					list.add(e);
			}
		}
		return list;
	}

}
