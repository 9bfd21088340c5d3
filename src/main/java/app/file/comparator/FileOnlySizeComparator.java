/*
 * Orders entries by byte length, counting anything that is not a regular file as size 0. When
 * sizes are equal, it compares sortKey strings in ascending order whatever the descending flag is.
 */
package app.file.comparator;

import java.io.File;

import sort.FileComparator;

public class FileOnlySizeComparator extends FileComparator {
  public FileOnlySizeComparator(boolean descending) {
    super(descending);
  }

  /**
   * 순수하게 파일만 사이즈로 정렬한다.
   */
  public int compareFiles(File file1, File file2) {
    int result = 0;
    // isDir1 and isDir2 hold isFile(), so they are true for regular files, and only those entries
    // have their length read.
    boolean isDir1 = file1.isFile();
    boolean isDir2 = file2.isFile();

    long size1 = 0;
    long size2 = 0;
    if (isDir1) {
      //파일로 사이즈로 빠진다.
      size1 = file1.length();
    }
    if (isDir2) {
      size2 = file2.length();
    }

    if (size1 != size2) {
      // descending only inverts the size result; for example, sizes 10 and 20 give 1 when
      // descending and -1 otherwise.
      if (descending) {
        if (size1 > size2)
          result = -1;
        else
          result = 1;
      } else {
        if (size1 > size2)
          result = 1;
        else
          result = -1;
      }
    } else {
      String str1 = sortKey(file1);
      String str2 = sortKey(file2);
      result = str1.compareTo(str2);
    }
    return result;
  }

  @Override
  public int compare(Object object1, Object object2) {
    File file1 = (File) object1;
    File file2 = (File) object2;

    return compareFiles(file1, file2);
  }

}
