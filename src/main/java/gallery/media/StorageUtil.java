/*
 * Lists storage root paths and tests whether a path falls under one of the external roots.
 */
package gallery.media;

import android.os.Environment;

import java.util.List;

import app.sysinfo.StorageStats;

public abstract class StorageUtil {
  public static String[] getStoragePaths(String type) {
    // Only "internal" picks the system root and data directories; any other type, null included,
    // gets the StorageStats volume list.
    if ("internal".equals(type))
      return new String[] { Environment.getRootDirectory().getAbsolutePath(), Environment.getDataDirectory().getAbsolutePath() }; 
    List volumePaths = StorageStats.getStoragePaths(false);
    
    String[] paths = new String[volumePaths.size()];
    volumePaths.toArray(paths);
    return paths;
  }

  public static boolean isExternalPath(String path) {
    if (path == null)
      return false; 
    String[] paths = getStoragePaths("external");
    for (int i = 0; i < paths.length; i++) {
      if (path.startsWith(paths[i]))
        return true; 
    } 
    return false;
  }
}
