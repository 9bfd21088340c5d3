/*
 * Sorts directories ahead of files. Two directories compare by name, through NaturalFileComparator
 * when natural is set or by sortKey strings swapped when reverse is set. Two files compare by
 * length, inverted by descending, with ties settled by ascending sortKey. naturalComparator exists
 * only when natural was true at construction, and it receives the reverse flag itself.
 */
package app.file.comparator;

import java.io.File;

import sort.FileComparator;
import sort.NaturalFileComparator;

public class FolderFirstNameSortComparator extends FileComparator {
  private NaturalFileComparator naturalComparator;
  private boolean reverse;
  private boolean natural;

  public FolderFirstNameSortComparator(boolean descending, boolean reverse, boolean natural) {
    super(descending);
    this.reverse = reverse;
    this.natural = natural;

    if( natural )
      naturalComparator = new NaturalFileComparator(reverse);
  }

  /**
   * 폴더가 앞쪽으로 파일이 뒤쪽으로.
   * 디렉토리는 순서대로 나오고 파일은 오름차순 내림차순 등이 적용된다.
   */
  public int compareFiles(File file1, File file2) {
    int result = 0;
    boolean isDir1 = file1.isDirectory();
    boolean isDir2 = file2.isDirectory();

    // A directory as file1 against a file gives 0 - 1 = -1, so the directory sorts first; a file
    // against a directory gives 1. Entries of the same kind give 0 and fall through.
    int val2_1 = (isDir2 ? 1 : 0) - (isDir1 ? 1 : 0);
    if (val2_1 != 0) {
      result = val2_1;
    }
    if (result != 0) {
      return result;
    }

    if( isDir1 && isDir2 ) {
      if( natural )
        result = naturalComparator.compareNatural(file1, file2);
      else {
        String str1, str2;
        if( reverse ) {
          str1 = sortKey(file2);
          str2 = sortKey(file1);
        }
        else {
          str1 = sortKey(file1);
          str2 = sortKey(file2);
        }
        result = str1.compareTo(str2);
      }
    }
    else {
      // Only two files reach this branch, since entries of the same kind that are not both
      // directories must both be files, so both sizes come from length().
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
