/*
 * Walks a folder tree breadth-first and collects every file whose name ends in .txt, .html or .xml
 * in any letter case, as plain File objects. With skipHidden, folders are skipped when their exact
 * name starts with a dot; excluded folders are those under the path run() computes before
 * searching. The shared SearchRunner supplies the cancel flag checked around each folder and
 * entry, and the limit whose hit sets keepPartial.
 */
package app.search;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import filesearch.SearchRunner;
import filesearch.StoragePaths;
import org.test.flashtest.util.LogUtil;

public class TextFileSearch implements Runnable, SearchResultSource
{
	public ArrayList results = new ArrayList();

	private SearchRunner control;

	private File rootDir;
	private boolean skipHidden;
	private boolean excludeRoot;

	private String canonicalRoot;


	public TextFileSearch (SearchRunner control, File rootDir, boolean skipHidden, boolean excludeRoot)
	{
		this.control = control;

		this.rootDir = rootDir;
		this.skipHidden = skipHidden;
		this.excludeRoot = excludeRoot;
	}


	private void search (File dir)
	{
		if (this.control.cancelFlag.get()) return;

		LinkedList <File> queue = new LinkedList <File> ();
		boolean stopped = false;
		queue.add (dir);

		while (!queue.isEmpty())
		{
			if (this.control.cancelFlag.get() || stopped) break;

			File w = queue.poll ();
			if (w == null) continue;

			File[] files = w.listFiles ();
			if (files == null) continue;

			for (File iter : files)
			{
				if (iter.isDirectory())
				{
					// skip hidden and excluded folders
					if (this.skipHidden && iter.getName ().startsWith ("."))
						continue;
					else if (this.excludeRoot && iter.getAbsolutePath ().startsWith (this.canonicalRoot))
						continue;
					else
						queue.add (iter);
				}
				else if (iter.isFile())
				{
					// Lowercasing first makes the suffix test case-insensitive, so "NOTES.TXT"
					// matches.
					String fileName_lc = iter.getName().toLowerCase();
					if (fileName_lc.endsWith (".txt")
							|| fileName_lc.endsWith (".html")
							|| fileName_lc.endsWith (".xml"))
					{
						this.results.add (iter);
						if (this.results.size() >= this.control.limit)
						{
							stopped = true;
							this.control.keepPartial = true; break;
						}
					}
				}

				if (this.control.cancelFlag.get() || stopped) break;
			}
		}
	}

	
	
	public ArrayList getResults ()
	{
		return this.results;
	}


	public void run ()
	{
		// Any exception is logged and ends the run with the results gathered so far.
		try {
			// folders below this path are skipped when excludeRoot is set
			this.canonicalRoot = StoragePaths.getAndroidDataPathFor(this.rootDir);

			search (this.rootDir);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}
}
