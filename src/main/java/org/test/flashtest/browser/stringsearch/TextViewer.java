/*
 * Shows a text file as a scrolling list of lines with the search query highlighted, scrolled to a
 * requested line. onCreate reads path, query and line from the intent extras and passes the query
 * through StringSearch.escapeRegex unless the search settings enable regular expressions. It then
 * starts FileLoadTask, which detects the charset and reads the file into the shared lines list on
 * a worker thread. If loading succeeds and was not stopped, showResult wraps the lines in a
 * TextPreview.HighlightAdapter with the compiled query and scrolls to the line. Back stops the
 * load, and the menu can hand the file to another app for viewing.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import searchconfig.SearchConfigLoader;
import searchconfig.SearchSettings;

@Deprecated
public class TextViewer extends MyActivity {

	private String path;

	private String query;

	/**
	 * Requested line, treated as 1-based because showResult scrolls to position line - 1;
	 * Bundle.getInt yields 0 when the extra is absent.
	 */
	private int line;

	/**
	 * The running loader; onBackPressed clears it after stopping it, and showResult clears it once
	 * the lines are shown.
	 */
	private FileLoadTask loadTask;

	private TextPreview previewView;

	private SearchSettings settings;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Stopping only sets a flag: the reading loop ends at its next line, and showResult then
		// skips building the adapter.
		if (loadTask != null) {
			loadTask.stopTask();
			loadTask = null;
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
		settings = SearchConfigLoader.load(getApplicationContext());

		setContentView(R.layout.string_search_textviewer);
		previewView = (TextPreview) findViewById(R.id.TextPreview);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				path = extras.getString("path");
				query = extras.getString("query");
				line = extras.getInt("line");

				if (!settings.useRegularExp) {
					query = StringSearch.escapeRegex(query);
				}

				setTitle(path);

				// The path is the task's only parameter, and loadLines reads it as paths[0].
				loadTask = new FileLoadTask();
				loadTask.startTask(new String[]{path});
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.string_search_mainmenu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.menu_viewer) {
			try {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://" + path), "text/plain");
				startActivity(intent);
				return true;
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * The worker thread fills this list in loadLines, and showResult hands it to the adapter and
	 * then sets it to null, so the list serves a single load.
	 */
	ArrayList lines = new ArrayList();

	class FileLoadTask extends CommonTask {

		int lastLine = -1;

		/**
		 * stopTask sets this on the UI thread; the reading loop and showResult both read it.
		 */
		boolean stopped = false;
		/**
		 * Any exception or OutOfMemoryError during loading sets hasError. errorMessage keeps the
		 * throwable's message when there is one, and showResult shows a toast only if the message
		 * is non-empty.
		 */
		boolean hasError = false;
		String errorMessage = "";

		@Override
		protected Boolean doInBackground(Object... params) {
			return loadLines((String[]) params);
		}

		protected Boolean loadLines(String... paths) {
			boolean ret = false;
			// A missing file is not treated as an error: loadLines returns false with hasError
			// unset, so showResult shows nothing.
			File chk = new File(paths[0]);
			if (chk.exists()) {
				BufferedReader reader = null;
				InputStream is = null;
				try {
					is = new BufferedInputStream(new FileInputStream(chk), 65536);// 64k
					// The mark lets the charset detector read ahead, and reset rewinds the stream
					// so the reader starts at the first byte. If detection reads past the
					// 65536-byte mark limit, reset can throw, and the outer catch records the
					// error.
					is.mark(65536);
					String charset = new CharsetUtils().getCharset(is, false);
					is.reset();
					try {
						// When no charset is detected, the reader falls back to the platform
						// default.
						if (charset != null)
							reader = new BufferedReader(new InputStreamReader(is, charset), 8192);
						else
							reader = new BufferedReader(new InputStreamReader(is), 8192);

						String line;
						// stopped is checked after each readLine. A stop keeps the lines read so
						// far and still sets ret to true, but the stopped check in showResult
						// keeps them from being shown.
						while ((line = reader.readLine()) != null && !stopped) {
							lines.add(line);
						}
						ret = true;
					} catch (Exception e) {
						LogUtil.e(e);
						hasError = true;
						if (e.getMessage() != null)
							errorMessage = e.getMessage();
					} catch (OutOfMemoryError e) {
						LogUtil.e(e);
						hasError = true;
						if (e.getMessage() != null)
							errorMessage = e.getMessage();
					} finally {
						if (reader != null)
							reader.close();
					}
					is.close();
				} catch (Exception e) {
					LogUtil.e(e);
					hasError = true;
					if (e.getMessage() != null)
						errorMessage = e.getMessage();
				}
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected void showResult(Boolean result) {
			if (hasError && !TextUtils.isEmpty(errorMessage)) {
				ToastUtil.show(TextViewer.this, errorMessage, Toast.LENGTH_SHORT);
			}

			// result is false when the file is missing or loading failed, so no adapter is set in
			// that case.
			if (result && !stopped) {
				TextPreview.HighlightAdapter adapter = new TextPreview.HighlightAdapter(getApplicationContext(), R.layout.string_search_textpreview_row, R.id.TextPreview, lines);
				lines = null;
				// With ignoreCase, the pattern also gets CASE_INSENSITIVE and UNICODE_CASE, so
				// case folding covers non-ASCII letters as well. The same colors and text size
				// apply either way.
				if (settings.ignoreCase) {
					adapter.setHighlight(Pattern.compile(query, Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE), settings.highlightTextColor, settings.highlightBackgroundColor, settings.textSize);
				} else {
					adapter.setHighlight(Pattern.compile(query), settings.highlightTextColor, settings.highlightBackgroundColor, settings.textSize);
				}
				previewView.setAdapter(adapter);

				int h = previewView.getHeight();
				previewView.setSelectionFromTop(line - 1, h / 4);
				// Both references are dropped after one use, so showResult must not run again:
				// previewView would then be null.
				previewView = null;
				loadTask = null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((Boolean) result);
		}

		public void stopTask() {
			stopped = true;
		}

	}

}
