/*
 * Maps font names to absolute file paths by reading every file in three fixed font folders with
 * FontNameReader, and returns null instead of an empty map.
 */
package app.font;

import java.io.File;
import java.util.HashMap;

public abstract class FontFileMapper {

  public static HashMap scanFontFiles() {
    String[] paths = new String[3];
    paths[0] = "/system/fonts";
    paths[1] = "/system/font";
    paths[2] = "/data/fonts";

    HashMap map = new HashMap();
    FontNameReader reader = new FontNameReader();
    String path;
    for (int j = 0; j < paths.length; j++) {
      path = paths[j];
      File folder = new File(path);
      if (folder.exists()) {
        File[] files = folder.listFiles();
        if (files != null) {
          for (File file : files) {
            path = reader.readFontName(file.getAbsolutePath());
            // Files whose name can't be read are skipped, and a repeated name keeps the path seen
            // last, so later folders win.
            if (path != null)
              map.put(path, file.getAbsolutePath());
          }
        }
      }
    }
    if (map.isEmpty())
      map = null;
    return map;
  }
}
