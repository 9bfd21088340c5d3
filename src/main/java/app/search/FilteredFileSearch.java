/*
 * Walks a folder tree breadth-first and collects ThumbnailItem entries for folders and files whose
 * lowercased names match the request's pattern at the start, the end or anywhere, with an optional
 * size range for files. Matched files are then kept or dropped by mode, a type-group selector,
 * while matched folders are always kept. The SearchRunner is shared with the caller: cancelFlag is
 * polled before each folder and after each entry, and reaching limit sets keepPartial and stops.
 * run() sets the excluded path before searching.
 */
package app.search;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import app.filedata.ThumbnailItem;
import filesearch.SearchRunner;
import filesearch.StoragePaths;
import org.test.flashtest.browser.search.newsearch.SearchRequest;
import org.test.flashtest.util.FileNameUtil;
import org.test.flashtest.util.LogUtil;

public class FilteredFileSearch implements Runnable, SearchResultSource
{
	public ArrayList results = new ArrayList();

	private SearchRunner control;
	private SearchRequest filter;

	private File rootDir;
	private int mode;
	private boolean skipHidden;
	private boolean excludeRoot;

	private String canonicalRoot;


	public FilteredFileSearch (SearchRunner control, SearchRequest filter, File rootDir, int mode, boolean skipHidden, boolean excludeRoot)
	{
		this.control = control;
		this.filter = filter;

		this.rootDir = rootDir;
		this.mode = mode;
		this.skipHidden = skipHidden;
		this.excludeRoot = excludeRoot;
	}


	private void search (File dir, SearchRequest filter)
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
				boolean matches = false;

				if (iter.isDirectory())
				{
					String dirName = iter.getName().toLowerCase();

					// skip hidden and excluded folders
					if (this.skipHidden && dirName.startsWith("."))
						continue;
					else if (this.excludeRoot && iter.getAbsolutePath().startsWith(this.canonicalRoot))
						continue;
					else
						queue.add (iter);

					// Hidden and excluded folders are left out of both the queue and matching; any
					// other folder is queued whether or not its name matches.
					if (filter.matchDirectories)
					{
						// apply the name filter.
						switch (filter.matchMode)
						{
						case BEGIN:
							matches = dirName.startsWith (filter.pattern); break;

						case END:
							matches = dirName.endsWith (filter.pattern); break;

						default:
							// CONTAINS
							matches = dirName.contains (filter.pattern); break;
						}
					}
				}
				else if (iter.isFile() && filter.matchFiles)
				{
					// apply the name and size filters
					String fileName = iter.getName().toLowerCase();

					// name filter
					switch (filter.matchMode)
					{
					case BEGIN:
						matches = fileName.startsWith (filter.pattern); break;

					case END:
						matches = fileName.endsWith (filter.pattern); break;

					default:
						matches = fileName.contains (filter.pattern); break;
					}

					// Sizes of zero or less mean no bound. With min 100 and max 50 the range
					// branch is skipped and only size >= 100 is required; with min 0 and max 50,
					// size <= 50.
					if (matches && (filter.minSize > 0 || filter.maxSize > 0))
					{
						// apply the additional size filter if any
						long actualSize = iter.length ();

						if (filter.minSize > 0 && filter.maxSize > filter.minSize)
							matches = actualSize >= filter.minSize && actualSize <= filter.maxSize;
						else if (filter.minSize > 0)
							matches = actualSize >= filter.minSize;
						else if (filter.maxSize > 0)
							matches = actualSize <= filter.maxSize;
					}
				}
				else
					matches = false;

				if (matches)
				{
					// for appending to the result
					ThumbnailItem tni = new ThumbnailItem(null, iter, iter.getName(), iter.getAbsolutePath(), "");

					// filter files by types
					if (iter.isDirectory()) {
						// just include
						tni.index = 2;
						this.results.add (tni);
					}
					else if(this.mode != -1) {
						// Any mode not listed below adds nothing, since the switch has no default.
						// For example, type 0x13 masks to 16, which modes 1 and 100 keep and mode
						// 0 drops.
						int type = FileNameUtil.getFileType(tni.sourceFile);
						tni.index = type;
						// the type group sits in the high nibble of the type
						switch (this.mode) {
						case 0:
							if((type & 0xf0) == 96) {
								this.results.add(tni);
							}
							break;
						case 1:
							if((type & 0xf0) == 16) {
								this.results.add(tni);
							}
							break;
						case 2:
						case 102:
							if((type & 0xf0) == 48) {
								this.results.add(tni);
							}
							break;
						case 3:
						case 103:
							if((type & 0xf0) == 64) {
								this.results.add(tni);
							}
							break;
						case 100:
							// Mode 100 accepts the union of the groups that modes 1, 2 and 3
							// accept.
							int maskType = (type & 0xf0);
							if((maskType == 16) || (maskType == 48) || (maskType == 64)) {
								this.results.add(tni);
							}
							break;
						}
					}
					else {
						// no type filtering
						tni.index = -1;
						this.results.add(tni);
					}

					// check limit.
					if (this.results.size() >= this.control.limit) {
						stopped = true;
						// This break leaves only the for loop; the stopped flag then ends the
						// while loop.
						this.control.keepPartial = true; break;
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
		// Exceptions are logged and end the run, keeping whatever results were already collected.
		try {
			// folders below this path are skipped when excludeRoot is set
			this.canonicalRoot = StoragePaths.getAndroidDataPathFor(this.rootDir);

			search (this.rootDir, this.filter);
		} catch (Exception e) {
			LogUtil.logException(e);
		}
	}
}
