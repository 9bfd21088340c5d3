/*
 * Marks the items of the visible list or grid whose names match a keyword and scrolls to the
 * matches. doInBackground walks the adapter chosen by viewMode, sets each item's selected flag
 * through matchesFilter and records matched positions in a sorted set. onPostExecute refreshes the
 * adapter and jumps to the first match; selectNextMatch later steps through the set cyclically.
 * stopTask and __isStop end the work early, and every add to or clear of the set happens under its
 * lock.
 */
package org.test.flashtest.browser.filebrowser;

import settings.AppSettings;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import model.FileItem;

public class FilterOfListContentAscTask extends CommonTask<Void, Void, Void> {
	private final FileBrowserActivity activity;
	private boolean stopped = false;
	/**
	 * Sorted, so first() is the top-most match and iteration runs down the list.
	 */
	private SortedSet<Integer> matchedPositions = new TreeSet<Integer>();
	/**
	 * -1 until a match is chosen, so the first selectNextMatch call takes first().
	 */
	private int currentMatch = -1;
	private String keyword;

	public FilterOfListContentAscTask(FileBrowserActivity activity, String keyword) {
		this.activity = activity;
		this.keyword = keyword.toLowerCase();
	}

	private boolean __isStop() {
		return stopped || isCancelled() || activity.isFinishing();
	}

	private void scrollToPosition(final int position) {
		if (activity.viewMode == 0) {
			// Selection is posted with a 100 ms delay and skipped if the activity is finishing by
			// then.
			activity.listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing() && activity.listView!=null) {
						activity.listView.setSelection(position);
					}
				}
			}, 100L);
		} else {
			activity.gridView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!activity.isFinishing() && activity.gridView!=null) {
						activity.gridView.setSelection(position);
					}
				}
			}, 100L);
		}
	}

	private boolean matchesFilter(final String name, final String filter) {
		// Mode comes from AppSettings; any value other than 0, 1 or 2 matches nothing.
		switch (AppSettings.getInstance().listFilterMode) {
			case 0: // start with...
				return StringUtils.startsWith(name, filter, true);
			case 1: // contains...
				return StringUtils.containsIgnoreCase(name, filter);
			case 2: // end with...
				return StringUtils.endsWith(name, filter, true);
			default:
				return false;
		}
	}

	public void selectNextMatch() {
		if (matchedPositions.size()>0) {
			try {
				// Example: with matches {2, 5, 9}, current 5 moves to 9 and current 9 wraps to 2.
				// A current value not in the set, such as the initial -1, takes the first match.
				if (matchedPositions.contains(currentMatch)) {
					// move to the match after the current one, wrapping to the first
					Iterator<Integer> iterator = matchedPositions.iterator();
					do {
						if (!iterator.hasNext()) {
							scrollToPosition(currentMatch);
							return;
						}
					} while (iterator.next() != currentMatch);
					if (iterator.hasNext()) {
						currentMatch = iterator.next();
					} else {
						currentMatch = matchedPositions.first();
					}
				} else {
					currentMatch = matchedPositions.first();
				}
				scrollToPosition(currentMatch);
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	public void stopTask() {
		if (!stopped) {
			stopped = true;
			this.cancel(true);
			// Cleared under the lock, and the scan checks stopped under the same lock, so no
			// position is added after the clear.
			synchronized (matchedPositions) {
				matchedPositions.clear();
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (__isStop()) return null;
		try {
			if (StringUtils.isNotNull(keyword)) {
				if (activity.viewMode == 0) {
					int position = 0;
					for (FileItem item : activity.listAdapter.items) {
						if (__isStop()) return null;
						if (matchesFilter(item.name, keyword)) {
							item.selected = true;
							synchronized (matchedPositions) {
								if (!stopped) matchedPositions.add(position);
							}
						} else {
							item.selected = false;
						}
						position++;
					}
				} else {
					int position = 0;
					for (FileItem item : activity.gridAdapter.items) {
						if (__isStop()) return null;
						if (matchesFilter(item.name, keyword)) {
							item.selected = true;
							synchronized (matchedPositions) {
								if (!stopped) matchedPositions.add(position);
							}
						} else {
							item.selected = false;
						}
						position++;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (__isStop()) return;

		// An empty keyword deselects every item instead of leaving earlier marks.
		if (TextUtils.isEmpty(keyword)) {
			try {
				if (activity.viewMode == 0) {
					for (FileItem item : activity.listAdapter.items) {
						item.selected = false;
					}
				} else {
					for (FileItem item : activity.gridAdapter.items) {
						item.selected = false;
					}
				}
			} catch (NullPointerException e) {
				LogUtil.e(e);
			}
		}

		synchronized (activity) {
			try {
				if (activity.viewMode == 0) {
					activity.listAdapter.notifyDataSetChanged();
				} else {
					activity.gridAdapter.notifyDataSetChanged();
				}
				// Each finished run restarts at the first match.
				if (matchedPositions.size()>0) {
					currentMatch = matchedPositions.first();
					scrollToPosition(currentMatch);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

}
