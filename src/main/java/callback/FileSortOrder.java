package callback;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The order of a file listing, as the sort dialog sets it: the key (32 name, 33 date, 34 size,
 * 35 extension), the direction, whether folders stand apart from files and above or below them,
 * natural name order (2 before 10), and an own name order for the folders. It travels with the
 * "file_sort" extra to the viewers, so it is Serializable.
 */
public class FileSortOrder implements Comparator<File>, Serializable {
    private static final long serialVersionUID = 1L;

    private final int sortType;
    private final boolean separate;
    private final boolean folderUp;
    private final boolean ascending;
    private final boolean natural;
    private final boolean useFolderSort;
    private final boolean folderNameAscending;
    private final boolean folderNatural;

    private FileSortOrder(int sortType, boolean separate, boolean folderUp, boolean ascending, boolean natural,
                          boolean useFolderSort, boolean folderNameAscending, boolean folderNatural) {
        this.sortType = sortType;
        this.separate = separate;
        this.folderUp = folderUp;
        this.ascending = ascending;
        this.natural = natural;
        this.useFolderSort = useFolderSort;
        this.folderNameAscending = folderNameAscending;
        this.folderNatural = folderNatural;
    }

    public static FileSortOrder create(int sortType, boolean separate, boolean folderUp, boolean ascending) {
        return create(sortType, separate, folderUp, ascending, false);
    }

    public static FileSortOrder create(int sortType, boolean separate, boolean folderUp, boolean ascending, boolean natural) {
        return create(sortType, separate, folderUp, ascending, natural, false, false, false);
    }

    public static FileSortOrder create(int sortType, boolean separate, boolean folderUp, boolean ascending, boolean natural,
                                       boolean useFolderSort, boolean folderNameAscending, boolean folderNatural) {
        return new FileSortOrder(sortType, separate, folderUp, ascending, natural, useFolderSort, folderNameAscending,
                folderNatural);
    }

    /** Sorts in place; the sort is stable, so equal entries keep their order. */
    public void sort(File[] files) {
        if (files != null) {
            Arrays.sort(files, this);
        }
    }

    @Override
    public int compare(File a, File b) {
        boolean dirA = a.isDirectory();
        boolean dirB = b.isDirectory();
        if (separate && dirA != dirB) {
            return dirA == folderUp ? -1 : 1;
        }
        if (separate && dirA && useFolderSort) {
            int r = compareNames(a.getName(), b.getName(), folderNatural);
            return folderNameAscending ? r : -r;
        }
        int r;
        switch (sortType) {
            case 33:
                r = Long.compare(a.lastModified(), b.lastModified());
                break;
            case 34:
                r = Long.compare(dirA ? 0 : a.length(), dirB ? 0 : b.length());
                break;
            case 35:
                r = extensionOf(a).compareTo(extensionOf(b));
                break;
            default:
                r = 0;
                break;
        }
        if (r == 0) {
            r = compareNames(a.getName(), b.getName(), natural);
        }
        return ascending ? r : -r;
    }

    private static String extensionOf(File f) {
        if (f.isDirectory()) {
            return "";
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /** Case-insensitive; in natural order runs of digits compare by their value. */
    static int compareNames(String s1, String s2, boolean natural) {
        if (!natural) {
            return s1.compareToIgnoreCase(s2);
        }
        int i = 0, j = 0;
        int n1 = s1.length(), n2 = s2.length();
        while (i < n1 && j < n2) {
            char c1 = s1.charAt(i), c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int si = i, sj = j;
                while (si < n1 && s1.charAt(si) == '0') si++;
                while (sj < n2 && s2.charAt(sj) == '0') sj++;
                int ei = si, ej = sj;
                while (ei < n1 && Character.isDigit(s1.charAt(ei))) ei++;
                while (ej < n2 && Character.isDigit(s2.charAt(ej))) ej++;
                if (ei - si != ej - sj) {
                    return (ei - si) - (ej - sj);
                }
                int r = s1.substring(si, ei).compareTo(s2.substring(sj, ej));
                if (r != 0) {
                    return r;
                }
                i = ei;
                j = ej;
            } else {
                int r = Character.compare(Character.toLowerCase(c1), Character.toLowerCase(c2));
                if (r != 0) {
                    return r;
                }
                i++;
                j++;
            }
        }
        return (n1 - i) - (n2 - j);
    }

    /** Sorts a list in place, as sort(File[]) does an array. */
    public void sort(java.util.List<File> files) {
        if (files != null) {
            files.sort(this);
        }
    }
}
