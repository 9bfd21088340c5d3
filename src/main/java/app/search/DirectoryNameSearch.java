/*
 * Walks a folder tree breadth-first and collects every subfolder whose lowercased name contains
 * the fragment. The SearchRunner is shared state: its cancelFlag is polled before each folder and
 * after each entry, its limit caps the results, and keepPartial is set when that cap stops the
 * walk. run() must resolve the excluded path before search() starts, and results are read through
 * getResults() afterwards.
 */
package app.search;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import filesearch.SearchRunner;
import filesearch.StoragePaths;
import org.test.flashtest.util.LogUtil;

public class DirectoryNameSearch implements Runnable, SearchResultSource
{
	public ArrayList results = new ArrayList();

	private SearchRunner control;
	private String nameFragment;

	private File rootDir;
	private boolean skipHidden;
	private boolean excludeRoot;

	private String canonicalRoot;


	public DirectoryNameSearch(SearchRunner control, String nameFragment, File rootDir, boolean skipHidden, boolean excludeRoot)
	{
		this.control = control;
		this.nameFragment = nameFragment;

		this.rootDir = rootDir;
		this.skipHidden = skipHidden;
		this.excludeRoot = excludeRoot;
	}


	private void search(File dir, String nameFragment)
	{
		if(this.control.cancelFlag.get()) return;

		LinkedList<File> queue = new LinkedList<File>();
		boolean stopped = false;
		queue.add(dir);

		while(!queue.isEmpty()) {
			if(this.control.cancelFlag.get() || stopped) break;

			File w = queue.poll();
			if(w == null) continue;

			// listFiles returns null for unreadable folders, which are skipped rather than ending
			// the search.
			File[] files = w.listFiles();
			if(files == null) continue;

			for(File iter : files) {
				if(iter.isDirectory()) {
					// skip hidden and excluded folders
					String dirName = iter.getName().toLowerCase();
					if(this.skipHidden && dirName.startsWith(".")) {
						continue;
					}
					if(this.excludeRoot && iter.getAbsolutePath().startsWith(this.canonicalRoot)) {
						continue;
					}

					// A folder is queued before its name is tested, so a non-matching folder's
					// subfolders are still searched.
					queue.add(iter);

					if(dirName.contains(nameFragment)) {
						this.results.add(iter);
						if(this.results.size() >= this.control.limit) {
							stopped = true;
							this.control.keepPartial = true; break;
						}
					}
				}

				if(this.control.cancelFlag.get() || stopped) break;
			}
		}
	}



	public ArrayList getResults()
	{
		return this.results;
	}



	public void run()
	{
		try {
			// folders below this path are skipped when excludeRoot is set
			this.canonicalRoot = StoragePaths.getAndroidDataPathFor(this.rootDir);

			search(this.rootDir, this.nameFragment);
		} catch(Exception e) {
			LogUtil.logException(e);
		}
	}
}
