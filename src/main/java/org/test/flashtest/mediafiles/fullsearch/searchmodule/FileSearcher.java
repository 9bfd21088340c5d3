/*
 * Searches storage for files and folders whose names match a word, collects them as FileItem
 * entries and reports progress while it runs. search picks the start folders: the target folder,
 * or every storage root when allStorage is set. It runs searchFolder on each start folder, using
 * one pool thread per root when there are several, and merges the per-root lists once all threads
 * end. searchFolder walks breadth-first, filters by type, name and size, and updates one shared
 * FileSearchProgress under that object's lock. postProgress hands that object to the service and
 * posts a copy to the main thread, throttled to one update per 1.5 seconds.
 */
package org.test.flashtest.mediafiles.fullsearch.searchmodule;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import settings.AppSettings;
import model.FileItem;
import app.sysinfo.StorageStats;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class FileSearcher {

	public static enum FileSearchPhase {
		Start, End, Update, OverFound
	}

	public static class FileSearchProgress {
		public FileSearchPhase phase;
		public int foundCount;
		public boolean overFound;
		public String searchWord;
		public boolean canceled;
	}

	private static final String TAG = "a";
	private FullSearchService.WorkInfo options;
	private String thumbnailsDir;
	private FullSearchService service;
	/**
	 * Time of the last posted progress, in milliseconds. Update posts are skipped until 1500 ms
	 * have passed since it: for example, a last post at 10,000 and a match at 11,200 gives 1,200,
	 * so nothing is posted.
	 */
	private long lastUpdateTime = 0;

	public FileSearcher(FullSearchService service, FullSearchService.WorkInfo options) {
		this.service = service;
		this.options = options;
	}

	/**
	 * The service gets the live object, while the bus gets a copy made now, because the posted
	 * Runnable runs later on the main thread and the search threads keep changing the original.
	 */
	private void postProgress(final FileSearchProgress progress) {
		service.handleSearchProgress(BusProvider.Purpose.FullLocalFileSearch, progress);

		final FileSearchProgress snapshot = copyOf(progress);
		ImageViewerApp.getInstance().mainHandler.post(new Runnable() {
			@Override
			public void run() {
				BusProvider.post(new BusProvider.MessageEvent(BusProvider.Purpose.FullLocalFileSearch, snapshot));
			}
		});
		lastUpdateTime = System.currentTimeMillis();
	}

	private static FileSearchProgress copyOf(FileSearchProgress src) {
		FileSearchProgress copy = new FileSearchProgress();
		// Locks on the same object that the search threads lock while changing the count and
		// phase, so the copy never mixes values from before and after one update.
		synchronized (src) {
			copy.phase = src.phase;
			copy.foundCount = src.foundCount;
			copy.overFound = src.overFound;
			copy.searchWord = src.searchWord;
			copy.canceled = src.canceled;
		}
		return copy;
	}

	/**
	 * Returns false when stopped early by a cancel, by an OutOfMemoryError while listing, or by
	 * reaching 1000 results in this list, and true once every queued folder was visited. With
	 * several roots each thread has its own list, so the 1000 limit applies per root.
	 */
	private boolean searchFolder(File startFolder, String searchWord, List<FileItem> results, FileSearchProgress progress) {
		Queue<File> folders = new LinkedList<File>();
		folders.add(startFolder);

		String thumbnailsDir = this.thumbnailsDir;
		if (options.allStorage) {
			// In all-storage mode each root skips the thumbnail folder under itself; otherwise the
			// field that search set from the matching storage root is used.
			thumbnailsDir = new File(startFolder, "DCIM/.thumbnails").getAbsolutePath();
		}

		while (!folders.isEmpty() && true) {
			if (options.cancelRequested) {
				return false;
			}

			File folder = folders.poll();
			if (folder != null) {
				LogUtil.d(TAG, "folder: " + folder.getAbsolutePath());
				// skip the thumbnail cache below the start folder
				if (startFolder != folder && StringUtils.isNotNull(thumbnailsDir) && folder.getAbsolutePath().contains(thumbnailsDir)) {
					// The reference comparison keeps the start folder itself from ever being
					// skipped. Any deeper folder whose absolute path contains the thumbnails path
					// is skipped along with everything under it, since its children are never
					// queued.
					continue;
				}

				File[] files = null;
				try {
					// listFiles gives null for a folder it cannot list, and the null check below
					// passes over that folder.
					files = folder.listFiles();
				} catch (SecurityException e) {
					LogUtil.e(e);
				} catch (OutOfMemoryError e) {
					LogUtil.e(e);
					return false;
				}

				if (options.cancelRequested) {
					return false;
				}

				if (files != null) {
					for (File file : files) {
						// Subfolders are queued before the type filter, so the walk still descends
						// into folders even when folders are excluded from the results.
						if (options.includeSubfolder && file.isDirectory()) {
							folders.add(file);
						}

						if (options.cancelRequested) {
							return false;
						}

						if (!options.includeFile || !options.includeFolder) {
							//filter by include file or folder
							if (file.isFile() && !options.includeFile || file.isDirectory() && !options.includeFolder) {
								continue;
							}
						}

						boolean isMatched = false;
						String fileName;
						if (options.ignoreCase) {
							fileName = file.getName().toLowerCase();
						} else {
							fileName = file.getName();
						}

						// When ignoreCase is set, search already lowercased the word, so both
						// sides are compared in the same case.
						switch (options.textPartMatch) {
							case BEGIN:
								isMatched = fileName.startsWith(searchWord);
								break;
							case CONTAINS:
								isMatched = fileName.contains(searchWord);
								break;
							case END:
								isMatched = fileName.endsWith(searchWord);
								break;
						}

						if (isMatched && file.isFile()) {
							// Only files are checked against size. With min 100 and max 50, max is
							// not above min, so only fs >= 100 applies; with min 0 and max 50,
							// only fs <= 50 applies.
							if (options.minFileSize > 0 || options.maxFileSize > 0) {
								long fs = file.length();
								if (options.minFileSize > 0 && options.maxFileSize > options.minFileSize) {
									isMatched = fs >= options.minFileSize && fs <= options.maxFileSize;
								} else if (options.minFileSize > 0) {
									isMatched = fs >= options.minFileSize;
								} else if (options.maxFileSize > 0) {
									isMatched = fs <= options.maxFileSize;
								}
							}
						}

						if (isMatched) {
							FileItem item = new FileItem(file);
							if (file.isDirectory()) {
								item.mediaType = 2;
							} else {
								item.mediaType = -1;
							}
							results.add(item);
							synchronized (progress) {
								progress.phase = FileSearchPhase.Update;
								progress.foundCount++;
								LogUtil.d(TAG, "    found ->" + file.getAbsolutePath());

								if (System.currentTimeMillis() - lastUpdateTime > 1500) {
									postProgress(progress);
									lastUpdateTime = System.currentTimeMillis();
								}
							}

							// Reached when this list holds 1000 items: OverFound is posted and
							// this root's walk ends, while threads for other roots go on.
							if (results.size() >= 1000) {
								synchronized (progress) {
									progress.phase = FileSearchPhase.OverFound;
									progress.overFound = true;
									postProgress(progress);
								}
								return false;
							}
						}
					}
				}
			}

		}
		return true;
	}

	public void search(Vector<FileItem> results) {
		if (FileUtil.isSDCardAvailable() == false) {
			return;
		}

		final FileSearchProgress progress = new FileSearchProgress();
		progress.phase = FileSearchPhase.Start;
		progress.searchWord = options.searchWord;
		progress.canceled = options.cancelRequested;
		postProgress(progress);

		//do search
		String searchWord = options.searchWord;
		// Lowercased once here so that searchFolder compares against it directly for every name.
		final String text = options.ignoreCase ? searchWord.toLowerCase() : searchWord;

		try {
			ArrayList<File> startFolders = new ArrayList<File>();

			StorageStats.refresh();

			if (options.allStorage == false) {
				for (File storage : AppSettings.storageRoots) {
					// Only when a single folder is searched does the thumbnails path come from
					// here, taken from the storage root equal to the target folder. If no root
					// matches, the path stays null and nothing is skipped.
					if (FileUtil.isEqualsFolder(storage, new File(options.targetFolder))) {
						thumbnailsDir = new File(storage, "DCIM/.thumbnails").getAbsolutePath();
						break;
					}
				}

				File folder = new File(options.targetFolder);
				if (folder.exists()) {
					startFolders.add(folder);
				}
			} else {
				for (File storage : AppSettings.storageRoots) {
					startFolders.add(storage);
				}
			}
			
			// Runs one thread per root, each filling its own list. The lists are registered in a
			// synchronized list because the threads add them concurrently. Merging waits for all
			// threads to finish. A canceled search discards every partial list.
			if (startFolders.size() > 1) {
				ExecutorService es = Executors.newFixedThreadPool(startFolders.size());
				
				final List<List<FileItem>> listSet = Collections.synchronizedList(new ArrayList<List<FileItem>>());
				for (final File folder : startFolders) {
					es.execute(new Runnable() {
						@Override
						public void run() {
							List<FileItem> result = new ArrayList<FileItem>();
							listSet.add(result);
							searchFolder(folder, text, result, progress);
						}
					});
				}
				es.shutdown();
				// Loops in 600-second waits until every root thread has finished, so listSet is
				// complete before the merge.
				while (!es.awaitTermination(600, TimeUnit.SECONDS)) {
					LogUtil.d(TAG, "waiting for search threads");
				}
				if (!options.cancelRequested) {
					for (List<FileItem> list : listSet) {
						results.addAll(list);
						list.clear();
					}
				}
				listSet.clear();
			} else if (startFolders.size() == 1) {
				searchFolder(startFolders.get(0), text, results, progress);
			}
		} catch (InterruptedException e) {
			LogUtil.e(e);
		} finally {
			// Runs on every exit after Start was posted, including an interrupt, so End follows
			// Start. It also clears thumbnailsDir so the next search does not inherit it.
			thumbnailsDir = null;
			progress.phase = FileSearchPhase.End;
			progress.canceled = options.cancelRequested;
			postProgress(progress);
		}
	}

}
