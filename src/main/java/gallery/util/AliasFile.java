/*
 * Presents a path as a File whose path, absolute path and parent come from its own fields and
 * which reports itself as an existing regular file without checking the disk. Names passed to the
 * three-argument constructor go into a static map keyed by the MD5 of the path, so getName on any
 * later AliasFile with that path returns that name.
 */
package gallery.util;

import java.io.File;
import java.util.HashMap;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MD5Checksum;
import org.test.flashtest.util.StringUtils;

// A file entry that always exists and whose display name may be overridden per path.
public class AliasFile extends File {
  /**
   * Shared by all instances and never cleared; the last name given for a path wins.
   */
  private static HashMap nameCache = new HashMap();
  private File parentFile;
  private String path;
  
  public AliasFile(File parent, String path) {
    super(path);
    this.parentFile = parent;
    this.path = path;
  }
  
  public AliasFile(File parent, String path, String name) {
    super(path);
    this.parentFile = parent;
    this.path = path;
    try {
      if (StringUtils.isNotNull(path) && StringUtils.isNotNull(name)) {
        String key = MD5Checksum.md5(path);
        if (StringUtils.isNotNull(key))
          nameCache.put(key, name); 
      } 
    } catch (Exception exception) {
      LogUtil.e(exception);
    } 
  }
  
  public boolean exists() {
    return true;
  }
  
  public String getAbsolutePath() {
    return this.path;
  }
  
  public String getName() {
    if (StringUtils.isNotNull(this.path)) {
      try {
        String str = MD5Checksum.md5(this.path);
        str = (String)nameCache.get(str);
        if (StringUtils.isNotNull(str))
          return str; 
      } catch (Exception exception) {
        LogUtil.e(exception);
      } 
      return super.getName();
    } 
    return super.getName();
  }
  
  public String getParent() {
    // Needs a non-null parent.
    return this.parentFile.getPath();
  }
  
  public File getParentFile() {
    return this.parentFile;
  }
  
  public String getPath() {
    return this.path;
  }
  
  public boolean isFile() {
    return true;
  }
}
