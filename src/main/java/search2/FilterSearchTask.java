/*
 * Searches a directory tree breadth-first for files and folders whose lowercased name matches a
 * keyword, using begin, end or contains matching. It applies an optional file size range and an
 * optional media category. Matches become FileItem entries in results. The shared SearchRunner
 * supplies the cancel flag and the result limit, and keepPartial is set on it when the limit stops
 * the walk. run() must be called before the results are read.
 */
package search2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import model.FileItem;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import app.filesearch.StoragePaths;
import app.filesearch.SearchRunner;

public class FilterSearchTask implements Runnable, SearchResults
{
    private SearchRunner control;
    private SearchOptions options;
    private File root;
    private int mediaType;
    private boolean skipHidden, skipExcluded;
    private String rootPath;
    /**
     * Raw list of FileItem, filled during run and returned as-is by getResults.
     */
    public ArrayList results = new ArrayList();

    public FilterSearchTask(SearchRunner control, SearchOptions options, File root, int mediaType, boolean skipHidden, boolean skipExcluded)
    {
        this.control = control;
        this.options = options;
        this.root = root;
        this.mediaType = mediaType;
        this.skipHidden = skipHidden;
        this.skipExcluded = skipExcluded;
    }

    @Override
    public ArrayList getResults()
    {
        return this.results;
    }

    @Override
    public void run()
    {
        try
        {
            // Sets the path prefix that excluded directories are compared with. It must be set
            // before scan when skipExcluded is true.
            this.rootPath = StoragePaths.getAndroidDataDir(this.root);
            this.scan(this.root, this.options);
        }
        catch (Exception e)
        {
            // A failure is only logged, and results keep whatever was collected before it.
            LogUtil.e(e);
        }
    }

    private void scan(File root, SearchOptions options)
    {
        // Checks cancellation before and during the walk. The flag is tested at each queue pop and
        // after each directory entry.
        if (this.control.cancelFlag.get()) return;

        boolean shouldBreak = false;
        boolean matchSelection = false;

        // The FIFO queue gives breadth-first order, so shallow matches are found before deep ones,
        // and with a limit the shallow ones are kept.
        LinkedList q = new LinkedList();
        q.add(root);

        while (!q.isEmpty() && !this.control.cancelFlag.get() && !shouldBreak)
        {
            File f = (File)q.poll();
            if (f == null) continue;

            // listFiles returns null for unreadable folders, and those folders are simply skipped.
            File[] files = f.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    boolean matchName = false;

                    if (file.isDirectory())
                    {
                        String name = file.getName().toLowerCase();
                        // Hidden or excluded directories are neither descended into nor matched.
                        // Files are not filtered by this rule.
                        if ((this.skipHidden && name.startsWith(".")) || (this.skipExcluded &&
                                file.getAbsolutePath().startsWith(this.rootPath)))
                        {
                            continue;
                        }
                        else
                        {
                            // Each directory that passes is queued before name matching, so it is
                            // searched even when its own name doesn't match.
                            q.add(file);
                            if (options.includeFolders)
                            {
                                switch (options.matchMode)
                                {
                                    // The name is lowercased but the keyword is used as given, so
                                    // matching ignores case only when the keyword is lowercase.
                                    case BEGIN:
                                        matchName = (name.startsWith(options.keyword));
                                        break;
                                    case END:
                                        matchName = (name.endsWith(options.keyword));
                                        break;
                                    default:
                                        matchName = (name.contains(options.keyword));
                                        break;
                                }
                            }
                        }
                    }
                    else if (options.includeFiles && file.isFile())
                    {
                        String name = file.getName().toLowerCase();
                        switch (options.matchMode)
                        {
                            case BEGIN:
                                matchName = (name.startsWith(options.keyword));
                                break;
                            case END:
                                matchName = (name.endsWith(options.keyword));
                                break;
                            default:
                                matchName = (name.contains(options.keyword));
                                break;
                        }

                        // The size filter applies only to files, and only when a size bound is
                        // positive.
                        if (matchName && (options.minSize > 0 || options.maxSize > 0))
                        {
                            long fileLength = file.length();
                            // Both bounds apply only when max is above min. For example, min 100
                            // and max 50 fall through to the next branch, which keeps files of at
                            // least 100 bytes.
                            if (options.minSize > 0 && options.maxSize > options.minSize)
                            {
                                matchName = (fileLength >= options.minSize && fileLength <= options.maxSize);
                            }
                            else if (options.minSize > 0)
                            {
                                matchName = (fileLength >= options.minSize);
                            }
                            else if (options.maxSize > 0)
                            {
                                matchName = (fileLength <= options.maxSize);
                            }
                        }
                    }

                    if (matchName)
                    {
                        FileItem fi = new FileItem(null, file, file.getName(), file.getAbsolutePath(), "");

                        matchSelection = false;

                        // Directories get type 2 and are always kept, whatever the media filter
                        // is.
                        if (file.isDirectory())
                        {
                            fi.type = 2;
                            matchSelection = true;
                        }
                        else if (this.mediaType != -1)
                        {
                            fi.type = FileUtil.getMediaTypeOfFile(fi.file);

                            // the upper nibble of the media type holds its category
                            switch (this.mediaType)
                            {
                                case 0:
                                    // Compares only the upper nibble. For example, a type of 0x31
                                    // masks to 0x30, which is 48 and passes modes 2 and 102.
                                    matchSelection = (fi.type & 0xf0) == 96;
                                    break;

                                case 1:
                                    matchSelection = (fi.type & 0xf0) == 16;
                                    break;

                                case 2:
                                case 102:
                                    matchSelection = (fi.type & 0xf0) == 48;
                                    break;

                                case 3:
                                case 103:
                                    matchSelection = (fi.type & 0xf0) == 64;
                                    break;

                                // Mode 100 accepts any of the three categories 16, 48 or 64. A
                                // mediaType not listed here leaves matchSelection false, so no
                                // files are kept.
                                case 100:
                                    int px = fi.type & 0xf0;
                                    switch (px)
                                    {
                                        case 16:
                                        case 48:
                                        case 64:
                                            matchSelection = true;
                                            break;
                                        default:
                                            matchSelection = false;
                                    }
                                    break;
                            }
                        }
                        else
                        {
                            fi.type = -1;
                            matchSelection = true;
                        }

                        if (matchSelection)
                        {
                            this.results.add(fi);
                        }

                        // Checked after every name match, even one the media filter dropped. With
                        // a limit of 3, the third added item stops the walk and marks the results
                        // as partial.
                        if (this.results.size() >= this.control.limit)
                        {
                            this.control.keepPartial = true;
                            shouldBreak = true;
                            // Leaves the for loop. The while condition then sees shouldBreak and
                            // ends the scan.
                            break;
                        }
                    }

                    if (this.control.cancelFlag.get() || shouldBreak) return;
                }
            }
        }
    }
}
