package sortdialog;

/**
 * One folder's own sort settings, as SortDialog saves them and FileListLoader stores them.
 */
public class FolderInfo {
    public String path;
    public int sortType;
    public boolean ascending;
    public boolean separate;
    public boolean folderUp;
    public boolean naturalSort;
    public boolean folderSortOpt;
    public boolean folderNameAscending;
    public boolean folderNaturalSort;
}
