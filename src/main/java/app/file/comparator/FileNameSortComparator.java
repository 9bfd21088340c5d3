package app.file.comparator;

import java.io.File;

import sort.FileComparator;
import sort.NaturalFileComparator;

/**
 * Files come before directories and sort by length, with descending applied; directories sort by
 * name.
 */
public class FileNameSortComparator extends FileComparator {
  private NaturalFileComparator naturalComparator;
  private boolean reverse;
  private boolean natural;

  public FileNameSortComparator(boolean descending, boolean reverse, boolean natural) {
    super(descending);
    this.reverse = reverse;
    this.natural = natural;

    // naturalComparator is only created when natural is true, and it is used only on that path.
    if( natural )
      naturalComparator = new NaturalFileComparator(reverse);
  }

  /**
   * Files always come before directories.
   * Two directories are ordered by name, naturally or reversed when configured.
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

    if( directory1 && directory2 ) {
      // Natural order gets the reverse flag through its constructor instead of swapped arguments.
      if( natural )
        result = naturalComparator.compareNatural(file1, file2);
      else {
        String str1, str2;
        // Swapping the arguments inverts the name order.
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
      // Reached only when both entries are files, so both sizes come from length(); equal sizes
      // fall back to ascending name order.
      long size1 = directory1 ? 0 : file1.length();
      long size2 = directory2 ? 0 : file2.length();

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
