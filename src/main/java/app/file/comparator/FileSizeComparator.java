package app.file.comparator;

import java.io.File;

import sort.FileComparator;

/**
 * Directories sort by name only: after the kind check both sides are directories and both sizes are 0.
 */
public class FileSizeComparator extends FileComparator {

  public FileSizeComparator(boolean descending) {
    super(descending);
  }

  /**
   * Files always come before directories.
   * Only files are compared by length; directories count as 0 and fall back to the name.
   */
  public int compareFiles(File file1, File file2) {
    int result = 0;
    boolean directory1 = file1.isDirectory();
    boolean directory2 = file2.isDirectory();
    if (!directory1 && directory2) {
      result = -1;
    } else if (directory1 && !directory2) {
      result = 1;
    }
    if (result != 0) {
      return result;
    }

    // Both sides are the same kind here, so two directories always tie at 0 and fall through to
    // the name.
    long size1 = directory1 ? 0 : file1.length();
    long size2 = directory2 ? 0 : file2.length();

    // Swapping reverses only the size order, e.g. lengths 4096 and 8192 put 8192 first; the name
    // tie-break stays ascending.
    if (descending) {
      long tmp = size1;
      size1 = size2;
      size2 = tmp;
    }

    if (size1 != size2) {
      if (size1 > size2)
        result = 1;
      else
        result = -1;
    } else {
      String str1 = sortKey(file1);
      String str2 = sortKey(file2);
      result = str1.compareTo(str2);
    }
    return result;
  }

  /**
   * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
   */
  @Override
  public int compare(Object object1, Object object2) {
    // Throws ClassCastException if either argument is not a File.
    File file1 = (File) object1;
    File file2 = (File) object2;

    return compareFiles(file1, file2);
  }
}
