package app.cache;

import java.util.Arrays;
import java.util.Comparator;

import app.dropbox.browser.FileEntry;

/**
 * The sort order of a cloud folder listing: the cloud browsers and the Drive tree sort each listed
 * array of entries with it before they build their items. Sort types: 32 name, 33 date, 34 size,
 * 35 type (extension); folders apart (first or last) when separate is set.
 */
public class FileItemCache implements Comparator<FileEntry> {
    private final int sortType;
    private final boolean separate;
    private final boolean folderUp;
    private final boolean ascending;
    private final boolean natural;
    private final boolean ignoreCase;

    private FileItemCache(int sortType, boolean separate, boolean folderUp, boolean ascending, boolean natural, boolean ignoreCase) {
        this.sortType = sortType;
        this.separate = separate;
        this.folderUp = folderUp;
        this.ascending = ascending;
        this.natural = natural;
        this.ignoreCase = ignoreCase;
    }

    public static FileItemCache create(int sortType, boolean separate, boolean folderUp, boolean ascending) {
        return new FileItemCache(sortType, separate, folderUp, ascending, false, true);
    }

    public static FileItemCache createNatural(int sortType, boolean separate, boolean folderUp, boolean ascending, boolean natural) {
        return new FileItemCache(sortType, separate, folderUp, ascending, natural, true);
    }

    public static FileItemCache createIgnoreCase(int sortType, boolean separate, boolean folderUp, boolean ascending, boolean ignoreCase) {
        return new FileItemCache(sortType, separate, folderUp, ascending, false, ignoreCase);
    }

    /** Sorts in place; the sort is stable. */
    public void sort(FileEntry[] entries) {
        if (entries != null) {
            Arrays.sort(entries, this);
        }
    }

    @Override
    public int compare(FileEntry a, FileEntry b) {
        if (separate && a.isFolder != b.isFolder) {
            return a.isFolder == folderUp ? -1 : 1;
        }
        int r;
        switch (sortType) {
            case 33:
                r = Long.compare(a.modifiedTime, b.modifiedTime);
                break;
            case 34:
                r = Long.compare(a.isFolder ? 0 : a.size, b.isFolder ? 0 : b.size);
                break;
            case 35:
                r = String.valueOf(a.extension == null ? "" : a.extension).compareToIgnoreCase(b.extension == null ? "" : b.extension);
                break;
            default:
                r = 0;
                break;
        }
        if (r == 0) {
            r = compareNames(a.name == null ? "" : a.name, b.name == null ? "" : b.name);
        }
        return ascending ? r : -r;
    }

    /** In natural order, runs of digits compare by their value ("a2" before "a10"). */
    private int compareNames(String s1, String s2) {
        if (!natural) {
            return ignoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
        }
        int i = 0, j = 0;
        while (i < s1.length() && j < s2.length()) {
            char c1 = s1.charAt(i), c2 = s2.charAt(j);
            if (Character.isDigit(c1) && Character.isDigit(c2)) {
                int ei = i, ej = j;
                while (ei < s1.length() && Character.isDigit(s1.charAt(ei))) ei++;
                while (ej < s2.length() && Character.isDigit(s2.charAt(ej))) ej++;
                String d1 = s1.substring(i, ei).replaceFirst("^0+(?=.)", ""), d2 = s2.substring(j, ej).replaceFirst("^0+(?=.)", "");
                int r = d1.length() != d2.length() ? d1.length() - d2.length() : d1.compareTo(d2);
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
        return (s1.length() - i) - (s2.length() - j);
    }
}
