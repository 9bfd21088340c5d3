/*
 * Sorts directories ahead of files with the same kind test as the name-sorting variant, then
 * orders same-kind entries by length, with descending inverting the result. Two directories both
 * keep size 0, so they always tie and fall back to ascending sortKey order, which descending does
 * not change.
 */
package app.file.comparator;

import java.io.File;

import sort.FileComparator;

public class FolderFirstSizeComparator extends FileComparator {
  public FolderFirstSizeComparator(boolean descending) {
    super(descending);
  }

  /**
   * 폴더가 앞쪽으로 파일이 뒤쪽으로.
   * 디렉토리는 순서대로 나오고 파일은 오름차순 내림차순 등이 적용된다.
   */
  public int compareFiles(File file1, File file2) {
    int result = 0;
    boolean isDir1 = file1.isDirectory();
    boolean isDir2 = file2.isDirectory();

    // A directory as file1 against a file yields 0 - 1 = -1, which places the directory first.
    int val2_1 = (isDir2 ? 1 : 0) - (isDir1 ? 1 : 0);
    if (val2_1 != 0) {
      result = val2_1;
    }
    if (result != 0) {
      return result;
    }

    long size1 = 0;
    long size2 = 0;
    if (!isDir1) {
      //파일로 사이즈로 빠진다.
      size1 = file1.length();
    }
    if (!isDir2) {
      size2 = file2.length();
    }

    if (size1 != size2) {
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
