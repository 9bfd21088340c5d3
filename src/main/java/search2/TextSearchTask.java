/*
 * Collects, breadth-first, the files whose name ends in .txt, .html or .xml, without reading their
 * contents. Hidden and excluded directories are skipped as in the other search tasks, and the
 * search stops at the runner's limit or when the cancel flag is set.
 */
package search2;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import org.test.flashtest.util.LogUtil;
import app.filesearch.StoragePaths;
import app.filesearch.SearchRunner;

public class TextSearchTask implements Runnable, SearchResults
{
    private SearchRunner control;
    private File root;
    private boolean skipHidden, skipExcluded;
    private String rootPath;
    /**
     * Raw list of the File objects found, in breadth-first order.
     */
    public ArrayList results = new ArrayList();

    public TextSearchTask(SearchRunner control, File root, boolean skipHidden, boolean skipExcluded)
    {
        this.control = control;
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
            // The prefix must be set before scan, because the exclusion test reads it.
            this.rootPath = StoragePaths.getAndroidDataDir(this.root);
            this.scan(this.root);
        }
        catch (Exception e)
        {
            LogUtil.e(e);
        }
    }

    private void scan(File root)
    {
        if (this.control.cancelFlag.get()) return;

        boolean shouldBreak = false;
        LinkedList q = new LinkedList();
        q.add(root);

        while (!q.isEmpty() && !this.control.cancelFlag.get() && !shouldBreak)
        {
            File f = (File)q.poll();
            if (f == null) continue;

            File[] files = f.listFiles();
            if (files != null)
            {
                for (File file : files)
                {
                    if (file.isDirectory())
                    {
                        // Unlike the name search, the hidden test here uses the raw name. A
                        // leading dot is the same either way.
                        if ((this.skipHidden && file.getName().startsWith(".")) || (this.skipExcluded
                                && file.getAbsolutePath().startsWith(this.rootPath)))
                        {
                            continue;
                        }
                        else
                        {
                            q.add(file);
                        }
                    }
                    else if (file.isFile())
                    {
                        String name = file.getName().toLowerCase();
                        // The extension test is done on the lowercased name, so "NOTE.TXT" also
                        // matches.
                        if (name.endsWith(".txt") || name.endsWith(".html") || name.endsWith(".xml"))
                        {
                            this.results.add(file);

                            // Reaching the limit sets keepPartial and leaves the loop. The while
                            // condition then ends the scan.
                            if (this.results.size() >= this.control.limit)
                            {
                                this.control.keepPartial = true;
                                shouldBreak = true;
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
