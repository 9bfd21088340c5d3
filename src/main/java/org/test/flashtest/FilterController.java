/*
 * Drives a filter over the activity's drawer list. Tapping the filter icon toggles a text field,
 * and each changed text is debounced and handed to a background task that marks matching drawer
 * items and scrolls to the first one. Typed text goes from the TextWatcher into scheduleSearch,
 * which cancels any running task, stores the query and posts a delayed Runnable that starts a new
 * FilterSearchTask. Tapping the move layout asks the current task to jump to the next match. The
 * activity object is the lock shared by the UI thread and the background scan, and init must run
 * first because it assigns every view and the activity.
 */
package org.test.flashtest;

import config.AppConstants;
import settings.AppSettings;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

import app.dialog.DialogHelper2;

public class FilterController implements View.OnClickListener {
	private StartPageActivity activity;
	private ViewGroup filterMoveLayout;
	private EditText filterEditText;
	private FilterTextWatcher textWatcher;
	private ViewGroup filterLayout;
	private ImageView filterIcon;
	private int showIconRes;
	private int hideIconRes;
	private boolean isTop = false;
	protected int mode = AppConstants.defaultMode;

	// 디바운스 후 백그라운드에서 검색 (리스너 등록은 필터 패널이 열릴 때만)
	private static final int SCHEDULE_SEARCH_DELAY_MS = 100;
	/**
	 * Task for the latest scheduled query, which may already have finished; cancelSearch stops and
	 * clears it, and the move-layout click reads the matches it recorded.
	 */
	private FilterSearchTask searchTask;
	/**
	 * Last text seen by the watcher, so callbacks that carry unchanged text are skipped; it is
	 * reset when the panel closes so the next typed text always searches.
	 */
	private String lastQuery = "";
	/**
	 * Read by startSearchRunnable when the delay expires; scheduleSearch overwrites it, so only
	 * the newest text within the window is searched.
	 */
	private String pendingQuery = "";
	private AtomicBoolean searchPending = new AtomicBoolean(false);
	/**
	 * Runs on the UI thread after the delay and takes the activity lock, the same monitor used by
	 * the scan loop, stopTask and selectNextMatch, before creating the task.
	 */
	private Runnable startSearchRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (activity) {
				searchTask = new FilterSearchTask(pendingQuery);
				searchTask.startTask(new Void[]{null});
			}
		}
	};

	private synchronized void scheduleSearch(String filterText) {
		// Cancelling first removes any start still waiting to run, so typing "a", "ab", "abc"
		// within 100 ms starts only one task, for "abc".
		cancelSearch();
		pendingQuery = filterText;
		filterEditText.postDelayed(startSearchRunnable, SCHEDULE_SEARCH_DELAY_MS);
		searchPending.set(true);
	}

	private synchronized void cancelSearch() {
		filterEditText.removeCallbacks(startSearchRunnable);
		if (searchTask != null) {
			// Sets the task's stopped flag, so its scan loop and onPostExecute bail out at their
			// next check, and empties its match set.
			searchTask.stopTask();
			searchTask = null;
		}
		searchPending.set(false);
	}

	/**
	 * The edit field and move layout start hidden, and the watcher is created but attached only
	 * when the panel opens; isTop picks the icon variant and, later, a light or dark panel
	 * background.
	 */
	public void init(StartPageActivity activity, boolean isTop) {
		this.activity = activity;
		this.isTop = isTop;
		int iconcolor = isTop ? 2 : 0;
		this.showIconRes = DialogHelper2.getCancelFilterIcon(iconcolor);
		this.hideIconRes = DialogHelper2.getFilterIcon(iconcolor);
		this.filterLayout = (ViewGroup) activity.findViewById(R.id.filterLayout);
		this.filterIcon = (ImageView) activity.findViewById(R.id.filterIv);
		this.filterMoveLayout = (ViewGroup) activity.findViewById(R.id.filterMoveLayout);
		this.filterEditText = (EditText) activity.findViewById(R.id.filterEd);
		this.filterIcon.setOnClickListener(this);
		this.filterMoveLayout.setOnClickListener(this);
		this.filterEditText.setVisibility(View.GONE);
		this.filterMoveLayout.setVisibility(View.GONE);
		this.textWatcher = new FilterTextWatcher();
	}

	public void showFilter() {
		// Setting the state tag to false makes the toggle in onClick always open the panel, even
		// if it is already open.
		this.filterIcon.setTag(Boolean.FALSE);
		this.filterIcon.performClick();
	}

	private class FilterTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			String filterText = s.toString();
			// For example, setting the same text again produces an equal string and starts no
			// search.
			if (filterText.equals(lastQuery))
				return;
			lastQuery = filterText;
			scheduleSearch(filterText);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == filterIcon) {
			boolean showFilter;
			Object tag = filterIcon.getTag();
			// The tag holds the panel's current state; before the first click it is null, which
			// counts as closed.
			if (tag != null && tag instanceof Boolean) {
				showFilter = (Boolean) tag;
			} else {
				showFilter = false;
			}
			// toggle
			showFilter = !showFilter;
			if (showFilter) {
				filterIcon.setImageDrawable(activity.getResources().getDrawable(showIconRes));
				filterMoveLayout.setVisibility(View.VISIBLE);
				filterEditText.setVisibility(View.VISIBLE);
				// Removing before adding keeps exactly one watcher registered when the open branch
				// runs twice in a row, as showFilter can cause.
				filterEditText.removeTextChangedListener(textWatcher);
				filterEditText.addTextChangedListener(textWatcher);
				if (isTop) {
					filterLayout.setBackgroundColor(0x99FFFFFF);
				} else {
					filterLayout.setBackgroundColor(0x99242424);
				}
				KeyboardUtil.showKeyBoard(activity, filterEditText, true);
			} else {
				filterIcon.setImageDrawable(activity.getResources().getDrawable(hideIconRes));
				filterMoveLayout.setVisibility(View.GONE);
				filterEditText.setVisibility(View.GONE);
				// Detaching the watcher before setText("") keeps the clear from starting its own
				// search; the explicit scheduleSearch("") below then runs a clearing task that
				// unselects every item.
				filterEditText.removeTextChangedListener(textWatcher);
				lastQuery = "";
				filterEditText.setTag(null);
				filterEditText.setText("");
				filterLayout.setBackgroundColor(Color.TRANSPARENT);
				KeyboardUtil.hideKeyBoard(activity, filterEditText);
				scheduleSearch("");
			}
			filterIcon.setTag(showFilter);
		} else if (filterMoveLayout == v) {
			// Null after a cancel, in which case the tap does nothing.
			if (searchTask != null) {
				searchTask.selectNextMatch();
			}
		}
	}

	/**
	 * One scan per query: doInBackground sets each item's selected flag and records matching
	 * indices, onPostExecute refreshes the adapter and scrolls to the first match, and
	 * selectNextMatch cycles through them.
	 */
	private class FilterSearchTask extends CommonTask<Void, Void, Void> {
		private String query;
		/**
		 * TreeSet keeps indices unique and ascending, so first() is the topmost match and
		 * iteration follows list order.
		 */
		private SortedSet<Integer> matches = new TreeSet<Integer>();
		private int currentMatch = -1;
		private boolean stopped = false;

		public FilterSearchTask(String query) {
			// For example "  Abc " becomes "abc"; text made only of spaces becomes empty and takes
			// the clearing path in onPostExecute.
			this.query = query.toLowerCase().trim();
		}

		private boolean __isStop() {
			return stopped || isCancelled() || activity.isFinishing();
		}

		private void scrollTo(final int index) {
			// The selection is applied 100 ms later, and the activity and list are checked again
			// at that point because the activity may have finished meanwhile.
			activity.drawerListView.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (activity.isFinishing() == false && activity.drawerListView != null) {
						activity.drawerListView.setSelection(index);
					}
				}
			}, 100);
		}

		private boolean matchesQuery(String itemText, String query) {
			// The setting picks startsWith for 0, containsIgnoreCase for 1 and endsWith for 2; any
			// other value matches nothing, so every item ends up unselected.
			switch (AppSettings.getInstance().filterMatchMode) {
			case 0:
				return StringUtils.startsWith(itemText, query, true);
			case 1:
				return StringUtils.containsIgnoreCase(itemText, query);
			case 2:
				return StringUtils.endsWith(itemText, query, true);
			default:
				return false;
			}
		}

		/**
		 * With matches {2, 5, 9}, currentMatch 5 moves to 9, while 9 has no successor and wraps to
		 * 2; a value not in the set, such as the initial -1, also starts at 2.
		 */
		public void selectNextMatch() {
			synchronized (activity) {
				if (matches.size() > 0) {
					try {
						if (matches.contains(currentMatch)) {
							boolean isNext = false;
							for (Iterator<Integer> it = matches.iterator(); it.hasNext();) {
								int index = it.next();
								if (index == currentMatch) {
									if (it.hasNext()) {
										currentMatch = it.next();
										isNext = true;
									}
									break;
								}
							}
							if (!isNext) {
								currentMatch = matches.first();
							}
						} else {
							currentMatch = matches.first();
						}
						scrollTo(currentMatch);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		public void stopTask() {
			synchronized (activity) {
				// Repeated calls are no-ops; clearing matches under the lock means a later
				// selectNextMatch sees an empty set.
				if (stopped) {
					return; // already stopped
				}
				stopped = true;
				cancel(true);
				matches.clear();
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (__isStop())
				return null;
			try {
				if (StringUtils.isNotNull(query)) {
					// getCount is read on every pass and each item is handled under the lock, so
					// stopTask can run between items and the check inside the lock ends the scan
					// at the next item.
					for (int i = 0; i < activity.drawerAdapter.getCount(); i++) {
						synchronized (activity) {
							ListPopupTextIconAdapter.PopupItem item = (ListPopupTextIconAdapter.PopupItem) activity.drawerAdapter.getItem(i);
							if (__isStop())
								return null;
							if (matchesQuery(item.text, query)) {
								// Every item's flag is rewritten, so selections from the previous
								// query do not persist.
								item.selected = true;
								matches.add(i);
							} else {
								item.selected = false;
							}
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
			if (__isStop())
				return;
			// An empty query may skip the scan loop, so this pass clears every item's flag
			// explicitly.
			final boolean isClearing = TextUtils.isEmpty(query);
			try {
				if (isClearing) {
					synchronized (activity) {
						for (int i = 0; i < activity.drawerAdapter.getCount(); i++) {
							ListPopupTextIconAdapter.PopupItem item = (ListPopupTextIconAdapter.PopupItem) activity.drawerAdapter.getItem(i);
							item.selected = false;
						}
					}
				}

				synchronized (activity) {
					try {
						activity.drawerAdapter.notifyDataSetChanged();
						if (matches.size() > 0) {
							// With matches {3, 7}, the list scrolls to 3 and currentMatch becomes
							// 3, so the next move-layout tap goes to 7.
							currentMatch = matches.first();
							scrollTo(currentMatch);
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}	
}
