/*
 * Activity that shows one text file, of any size, as a list with one row per line, and scrolls to
 * the line given in the launching intent. It passes the file path to a LargeTextFileTask and waits
 * for that task to call showContent, which installs ContentAdapter. The adapter reads lines from
 * the task's cache, and when a row is not cached it asks the task for a new window near that row.
 * The scrolling and pendingRefresh flags are shared with the task's loader thread, so a refresh
 * that arrives mid-scroll is held until the list stops.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

import ha.ClipboardHelper;
import searchconfig.SearchConfigLoader;
import searchconfig.SearchSettings;

public class LargeTextFileViewer extends MyAppCompatActivity {
	private static final String TAG = "LargeTextFileViewer";

	private LargeTextFileTask task;
	private String path;
	private String query;
	private int targetLine;
	private ListView listView;
	private ProgressBar loadingBar;

	/**
	 * Stays null until showContent runs; the scroll and long-click handlers check for this.
	 */
	ContentAdapter adapter;
	/**
	 * Read from the task's loader thread to decide whether notifyDataSetChanged must wait until
	 * the scroll ends.
	 */
	AtomicBoolean scrolling = new AtomicBoolean(false);
	AtomicBoolean pendingRefresh = new AtomicBoolean(false);
	/**
	 * Centre of the last window requested; getView uses it to avoid asking again for rows that
	 * window already covers.
	 */
	private int lastRequestedLine = 0;
	private int bufferedLines = 0;
	private boolean forward = true;

	private SearchSettings settings;

	private int totalLines = 0;

	private void performItemAction(String item, boolean longPress) {
		if (longPress) {
			ClipboardHelper.copyText(item, this);
		} else {
			ClipboardHelper.putText(item, this);
		}
	}

	/**
	 * Must run after indexing, because the row count and the scroll target depend on the task's
	 * line count.
	 */
	public void showContent() {
		loadingBar.setVisibility(View.INVISIBLE);

		adapter = new ContentAdapter();
		// Without ignoreCase the pattern uses default flags; the query has already been escaped in
		// onCreate unless regular expressions are enabled.
		Pattern pattern = settings.ignoreCase ? Pattern.compile(query, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE) : Pattern.compile(query);
		// The two highlight colour settings go into the contextBefore and contextAfter slots that
		// getView passes to StringSearch.highlight.
		adapter.setSearchParams(pattern, settings.highlightTextColor, settings.highlightBackgroundColor, settings.textSize);
		listView.setAdapter(adapter);
		totalLines = task.getLineCount();
		int height = listView.getHeight();
		listView.setSelectionFromTop(targetLine - 1, height / 4);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		//cleanup
		if (task != null) {
			task.stopTask();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.string_search_textviewer2);

		listView = (ListView) findViewById(R.id.listView);
		loadingBar = (ProgressBar) findViewById(R.id.loadingBar);

		listView.setDrawSelectorOnTop(true);
		UIControlUtil.listViewSetSelector(listView, this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any state change counts as scrolling until the checks below clear it.
				scrolling.set(true);
				int m = view.getFirstVisiblePosition();
				int visibleItemCount = view.getChildCount();
				// Scrolling also counts as finished when the visible rows reach past the adapter's
				// count, for example first visible row 95 with 10 children and 100 lines.
				if (adapter != null && (scrollState == SCROLL_STATE_IDLE || (m + visibleItemCount > adapter.getCount()))) {
					scrolling.set(false);
					if (pendingRefresh.get()) {
						pendingRefresh.set(false);
						adapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onScroll(AbsListView abslistview, int l, int m, int n) {
			}
		});
		listView.setLongClickable(true);
		// A long press copies the row text through performItemAction unless the row is blank or
		// not yet loaded.
		listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				if (adapter != null) {
					String item = (String) adapter.getItem(position);
					if (item != null && StringUtils.isNotNull(item.trim())) {
						performItemAction(item, true);
					}
				}
				// The long press is always consumed, even when nothing is copied.
				return true;
			}
		});

		loadingBar.setVisibility(View.VISIBLE);

		Intent i = getIntent();
		if (i != null) {
			settings = SearchConfigLoader.load(getApplicationContext());
			Bundle data = i.getExtras();
			if (data != null) {
				path = data.getString("path");
				query = data.getString("query");
				targetLine = data.getInt("line");
				// A plain-text query is escaped so that characters such as '.' or '(' match
				// literally.
				if (!settings.useRegularExp) {
					query = StringSearch.escapeRegex(query);
				}

				// Long paths keep only their last 30 characters in the title, after "...".
				if (path.length() > 30) {
					setTitle("..." + path.substring(path.length() - 30));
				} else {
					setTitle(path);
				}

				File file = new File(path);

				task = new LargeTextFileTask(this, file.getAbsolutePath());
				task.startTask(new Void[]{null});
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (task != null) {
			task.stopTask();
		}
	}

	/**
	 * Row count comes from the task's line count, while row text comes only from its current cache
	 * window, so rows outside that window render blank until loaded.
	 */
	class ContentAdapter extends BaseAdapter {
		private int textSize;
		private Pattern pattern;
		private int contextBefore;
		private int contextAfter;

		public void setSearchParams(Pattern pattern, int contextBefore, int contextAfter, int textSize) {
			this.pattern = pattern;
			this.contextBefore = contextBefore;
			this.contextAfter = contextAfter;
			this.textSize = textSize;
		}

		@Override
		public int getCount() {
			return task.getLineCount();
		}

		@Override
		public Object getItem(int position) {
			return task.getLine(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView) convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = (TextView) vi.inflate(R.layout.string_search_textpreview_row, parent, false);
				v.setTextColor(Color.BLACK);
				v.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}
			String str = (String) getItem(position);
			if (str != null) {
				v.setText(StringSearch.highlight(str, pattern, contextBefore, contextAfter));
			} else {
				int loc = listView.getFirstVisiblePosition();
				LogUtil.d(TAG, "first=" + loc);
				LogUtil.d(TAG, "position=" + position);
				if (loc >= 0) {
					// This holds for any row past the point five rows above the first visible one,
					// so rows far above the screen trigger no request.
					if (position > loc || (position + 5) > loc) {
						// Direction comes from the last requested centre; the request aims 10 rows
						// further that way, clamped to the valid positions.
						forward = position >= lastRequestedLine;
						if (forward) {
							loc = (position + 10);
							if (loc >= totalLines) {
								loc = totalLines - 1;
							}
						} else {
							loc = (position - 10);
							if (loc < 0) {
								loc = 0;
							}
						}
						int min = lastRequestedLine - 250;
						int max = lastRequestedLine + 250;
						// A request is sent only when the target lies outside the open range of
						// 250 rows on each side of the last centre; with centre 0, row 300 asks
						// for 310.
						if (!(loc > min && loc < max)) {
							lastRequestedLine = loc;
							LogUtil.d(TAG, "** mLastReqLoc=" + lastRequestedLine);
							task.requestLine(loc);
						}
					}
				}
				// A row that is not loaded shows empty text until the task's refresh rebinds it.
				v.setText("");
			}

			return v;
		}
	}
}
