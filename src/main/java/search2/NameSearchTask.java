/*
 * Walks a directory tree breadth-first and collects directories whose lowercased name contains the
 * keyword. Files are ignored. It shares the cancel flag and result limit of the SearchRunner and
 * sets keepPartial when the limit is reached.
 */
package search2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.test.flashtest.util.LogUtil;
import app.filesearch.StoragePaths;
import app.filesearch.SearchRunner;

public class NameSearchTask implements Runnable, SearchResults
{
    private SearchRunner control;
    private String keyword;
    private File root;
    private boolean skipHidden, skipExcluded;
    private String rootPath;
    /**
     * Raw list of File objects for matching directories.
     */
    public ArrayList results = new ArrayList();

    public NameSearchTask(SearchRunner control, String keyword, File root, boolean skipHidden, boolean skipExcluded)
    {
        this.control = control;
        this.keyword = keyword;
        this.root = root;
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
            // Prefix that directories are compared with when skipExcluded is true. It is set
            // before scanning.
            this.rootPath = StoragePaths.getAndroidDataDir(this.root);
            this.scan(this.root, this.keyword);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
    }

    private void scan(File root, String keyword)
    {
        if (this.control.cancelFlag.get()) return;

        boolean shouldBreak = false;
        LinkedList q = new LinkedList();
        q.add(root);

        while (!q.isEmpty() && !this.control.cancelFlag.get() && !shouldBreak)
        {
            File f = (File)q.poll();
            if (f == null) continue;

            // Unreadable directories return null here and are skipped.
            File[] files = f.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    if (file.isDirectory())
                    {
                        String name = file.getName().toLowerCase();
                        if ((this.skipHidden && name.startsWith(".")) || (this.skipExcluded &&
                                file.getAbsolutePath().startsWith(this.rootPath)))
                        {
                            continue;
                        }

                        // Queued before matching, so a non-matching folder is still searched.
                        q.add(file);

                        // Only the folder name is lowercased, so an uppercase letter in keyword
                        // never matches.
                        if (name.contains(keyword))
                        {
                            this.results.add(file);

                            // For example, with a limit of 50 the fiftieth matching folder stops
                            // the search and marks the results as partial.
                            if (this.results.size() >= this.control.limit)
                            {
                                shouldBreak = true;
                                this.control.keepPartial = true;
                                break;
                            }
                        }
                    }

                    if (this.control.cancelFlag.get() || shouldBreak) return;
                }
            }
        }
    }
}
