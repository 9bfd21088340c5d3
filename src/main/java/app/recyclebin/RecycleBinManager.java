/*
 * Builds recycle-bin or hidden-zone move targets for files. Each path is first canonicalized and
 * then mapped to its storage root through the RecycleBin singleton. The class owns a
 * LineChunkWriter that supplies aliases and a RecycleBinScanner that calls back into
 * canonicalPathOf. It also queues media-scan updates for files that were moved or removed.
 */
package app.recyclebin;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

import app.hiddenzone.HiddenZoneFile;
import app.storage.Storage;
import app.trash.MoveTarget;
import app.trash.RecycleBin;
import app.trash.RecycleBinFile;
import gallery.media.MediaScanQueue;

public class RecycleBinManager {
	
	private RecycleBin pathMapper = RecycleBin.getInstance();
    private LineChunkWriter nameResolver = new LineChunkWriter(this);
    private RecycleBinScanner scanner = new RecycleBinScanner(this, pathMapper);

	
	public MoveTarget createEntry(Storage.Location trash, File file, MoveTarget prev) {

		String path = canonicalPathOf(file);
		File f = new File(path);
		String root = mapPath(path);

		// RECYCLE_BIN reuses prev when one is given, otherwise it prefers an alias from
		// nameResolver. HIDDEN_ZONE uses prev only if it is a HiddenZoneFile. Any other location
		// yields null.
		switch(trash) {

		case RECYCLE_BIN:
			if(prev != null) return new RecycleBinFile(f, prev);

			String alias = nameResolver.findAlias(f, root);
			if(alias != null) return new RecycleBinFile(f, root, alias);

			return new RecycleBinFile(f, root);

		case HIDDEN_ZONE:
			if(prev != null && prev instanceof HiddenZoneFile)
				return new HiddenZoneFile(f, (HiddenZoneFile) prev);
			else
				return new HiddenZoneFile(f, root);

		default:
			return null;
		}
	}
	
	public String canonicalPathOf(File file) {
		String result;
		try {
			// On IOException it falls back to the raw path, so callers always get a string.
			result = StorageFileUtils.resolvePath(file);
		} catch(IOException e) {
			result = file.getPath();
		}
		return result;
	}
	
	public LineChunkWriter getNameResolver() {
		return nameResolver;
	}
	
	public RecycleBinScanner getScanner() {
		return scanner;
	}
	
	public String mapPath(String path) {
		return pathMapper.getRootFor(path);
	}
	
	public boolean isInExternalStorage(String s) {
		return s.startsWith(Environment.getExternalStorageDirectory().getPath());
	}
	
	public void deleteFile(File f) {
		// A file that no longer exists is removed from the media queue; a directory is queued as a
		// folder, anything else as a single file.
		if(!f.exists()) {
			MediaScanQueue.deleteFile(f);
		} else if(f.isDirectory()) {
			MediaScanQueue.addFolder(f);
		} else {
			MediaScanQueue.addFile(f);
		}
	}

}
