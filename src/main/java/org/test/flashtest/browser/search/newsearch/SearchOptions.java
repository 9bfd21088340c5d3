package org.test.flashtest.browser.search.newsearch;

import java.io.File;

/**
 * What a file search looks for and where: the name (matched at its start, anywhere or at its end),
 * the folder or all storages, subfolders, hidden files, files and/or folders, one media type
 * (-1 for all) and a size range in bytes (0 for no limit).
 */
public class SearchOptions {
    public String keyword;
    public boolean includeHidden;
    public int fileType;
    public boolean allStorages;
    public File rootFolder;
    public boolean searchSubfolders;
    public FileSearcher.MatchMode matchMode;
    public FileSearcher.SortOrder sortOrder;
    public boolean includeFiles;
    public boolean includeFolders;
    public long minSize;
    public long maxSize;
    /** True when the search stops at a number of hits; off unless set. */
    public boolean limitCount;

    public SearchOptions(String keyword, boolean includeHidden, int fileType, boolean allStorages, File rootFolder,
                         boolean searchSubfolders, FileSearcher.MatchMode matchMode, FileSearcher.SortOrder sortOrder,
                         boolean includeFiles, boolean includeFolders, long minSize, long maxSize) {
        this.keyword = keyword;
        this.includeHidden = includeHidden;
        this.fileType = fileType;
        this.allStorages = allStorages;
        this.rootFolder = rootFolder;
        this.searchSubfolders = searchSubfolders;
        this.matchMode = matchMode;
        this.sortOrder = sortOrder;
        this.includeFiles = includeFiles;
        this.includeFolders = includeFolders;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }
}
