/*
 * Runs a file search across several root paths in parallel and merges the per-path results into
 * the caller's list. Each search method opens a fixed pool with one thread per path and one task
 * per path, passing this runner to every task. It then shuts the pool down and waits up to 600
 * seconds. The shared cancel flag and keepPartial decide whether results are merged at the end.
 */
package app.filesearch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.util.LogUtil;
import search2.FilterSearchTask;
import search2.NameSearchTask;
import search2.TextSearchTask;

public class SearchRunner {

	/**
	 * This is the caller's AtomicBoolean, so a cancel set here on interrupt is visible to the
	 * caller.
	 */
	public AtomicBoolean cancelFlag;
	/**
	 * Each search method overwrites this with its maxResult; 20 applies only until one of them
	 * runs.
	 */
	public int limit = 20;
	
	/**
	 * When true, results are merged even after a cancel; otherwise a cancelled search adds
	 * nothing.
	 */
	public boolean keepPartial;

	public int searchByName(String searchString, List<File> paths, ArrayList list, int maxResult, boolean hideList, boolean hideFiles, AtomicBoolean canceled) {
		this.limit = maxResult;

		this.cancelFlag = canceled;
		ArrayList<NameSearchTask> searchResults = new ArrayList<NameSearchTask>();

		// paths must not be empty, because a pool of zero threads makes newFixedThreadPool throw
		// IllegalArgumentException before any task starts.
		ExecutorService threadPool = Executors.newFixedThreadPool(paths.size());
		try {
			for (File s : paths) {
				NameSearchTask task = new NameSearchTask(this, searchString, s, hideList, hideFiles);
				searchResults.add(task);
				threadPool.execute(task);
			}
			threadPool.shutdown();
			threadPool.awaitTermination(600, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			LogUtil.e(e);
			// An interrupt during the wait counts as a cancel. The interrupt status is restored so
			// that code further up still sees it.
			this.cancelFlag.set(true);
			Thread.currentThread().interrupt();
		} finally {

			if (keepPartial || this.cancelFlag.get()==false) { 
				for (NameSearchTask r : searchResults) {
					list.addAll(r.getResults());
				}
			}

		}

		// The count includes any entries the list already held before the call.
		return list.size();
	}

	public int collectFolders(List<File> paths, ArrayList list, int maxResult, boolean hideList, boolean hideFiles, AtomicBoolean canceled) {
		this.limit = maxResult;

		this.cancelFlag = canceled;
		ArrayList<TextSearchTask> searchResults = new ArrayList<TextSearchTask>();

		ExecutorService threadPool = Executors.newFixedThreadPool(paths.size());
		try {
			for (File s : paths) {
				TextSearchTask task = new TextSearchTask(this, s, hideList, hideFiles);
				searchResults.add(task);

				threadPool.execute(task);
			}
			
			threadPool.shutdown();
			threadPool.awaitTermination(600, TimeUnit.SECONDS);
			
		} catch (InterruptedException e) {
			LogUtil.e(e);
			this.cancelFlag.set(true);
			Thread.currentThread().interrupt();
		} finally {
			
			if (keepPartial || this.cancelFlag.get()==false) {
			
				for (TextSearchTask r : searchResults) {
					list.addAll(r.getResults());
					// After copying, this clears the list each task returned.
					r.getResults().clear();
				}
				
			}
			
		}

		return list.size();
	}

	public int searchContent(SearchOptions searchOptions, List<File> paths, List list, int maxResult, int page, boolean hideList, boolean hideFiles, AtomicBoolean canceled) {
		this.limit = maxResult;

		this.cancelFlag = canceled;
		ArrayList<FilterSearchTask> searchResults = new ArrayList<FilterSearchTask>();

		ExecutorService threadPool = Executors.newFixedThreadPool(paths.size());
		try {
			for (File s : paths) {
				// The same page number goes to every path's task.
				FilterSearchTask task = new FilterSearchTask(this, searchOptions, s, page, hideList, hideFiles);
				searchResults.add(task);
				threadPool.execute(task);
			}
			threadPool.shutdown();
			threadPool.awaitTermination(600, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			LogUtil.e(e);
			this.cancelFlag.set(true);
			Thread.currentThread().interrupt();
		} finally {
		
			if (keepPartial || this.cancelFlag.get()==false) {
			
				for (FilterSearchTask r : searchResults) {
					list.addAll(r.getResults());
				}
				
			}

		}

		return list.size();
	}

}
