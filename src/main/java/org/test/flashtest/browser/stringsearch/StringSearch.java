/*
 * Activity that greps text files for the query of a search intent and lists the matching lines.
 * onCreate reads the search settings, compiles the query into a Pattern and starts SearchTask,
 * which walks the target folders in the background, reads each file with an accepted extension
 * line by line and publishes SearchResult batches that the UI thread appends to the results list
 * behind the GrepView adapter. Tapping a row opens LargeTextFileViewer for that match; a long
 * press offers a details entry that runs FileInfoLoader on the task queue. A wake lock is held
 * while the search runs.
 */
package org.test.flashtest.browser.stringsearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

import searchconfig.SearchConfigLoader;
import app.filelist4.SearchResult;
import searchconfig.SearchSettings;

@Deprecated
public class StringSearch extends MyAppCompatActivity implements GrepView.ItemCallback {

	final public String wakeLockTag = "zipper:StringSearch";
	/**
	 * When true acquireWakeLock asks for FULL_WAKE_LOCK, otherwise PARTIAL_WAKE_LOCK.
	 */
	private boolean useFullWakeLock = true;
	private PowerManager.WakeLock wakeLock;

	//views
	private GrepView grepView;
	/**
	 * Backing list of the grep adapter and also the lock shared by the background search, which
	 * updates matchCount under it, and the UI-thread code that appends and sorts.
	 */
	private ArrayList results;
	private GrepView.GrepAdapter grepAdapter;
	private ContextMenuDialog contextMenu;

	//configs
	private SearchSettings searchSettings;
	private Pattern pattern;
	private String query;
	private String charset = "";
	/**
	 * Target folders and lowercased extensions copied from the settings in onCreate and read by
	 * the background search.
	 */
	public ArrayList targetDirs = new ArrayList();
	public ArrayList targetExtensions = new ArrayList();

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (contextMenu != null) {
			contextMenu.reset();
			contextMenu = null;
		}
	}

	@Override
	public boolean onItemLongClicked(final int position) {
		try {
			SearchResult r = (SearchResult) grepView.getAdapter().getItem(position);
			if (r != null) {
				showItemMenu(r);
			}
			return true;
		} catch (Exception e) {
			LogUtil.e(e);
			return false;
		}
	}

	/**
	 * Does nothing for a file that no longer exists; the menu holds a single details entry, so
	 * item 0 is the only case handled.
	 */
	private void showItemMenu(final SearchResult result) {
		if (!result.file.exists()) {
			return;
		}

		final CharSequence[] items;
		items = new CharSequence[] { getString(R.string.popup_menitem_detail) };

		AlertDialog.Builder builder = new RoundCornerAlertBuilder(this);
		builder.setTitle(result.file.getName());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
				case 0:
					showFileInfo(result);
					break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Shows the full path and opens the file in LargeTextFileViewer
	 */
	@Override
	public void onItemClicked(final int position) {
		try {
			SearchResult r = (SearchResult) grepView.getAdapter().getItem(position);
			if (r != null) {
				ToastUtil.show(this, r.file.getAbsolutePath(), Toast.LENGTH_SHORT);
				Intent intent = new Intent(StringSearch.this, LargeTextFileViewer.class);
				intent.putExtra("path", r.file.getAbsolutePath());
				intent.putExtra("query", query);
				intent.putExtra("line", r.index);
				startActivity(intent);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		searchSettings = SearchConfigLoader.load(this);
		setContentView(R.layout.string_search_result);
		this.setTitle(R.string.string_search);

		// Without a target folder or an extension there is nothing to search, so the activity
		// closes with a message.
		if (searchSettings.targetDirs.size() == 0) {
			ToastUtil.show(getApplicationContext(), R.string.search_no_target_dir, Toast.LENGTH_LONG);
			finish();
			return;
		}

		if (searchSettings.extensions.size() == 0) {
			ToastUtil.show(getApplicationContext(), R.string.search_no_target_ext, Toast.LENGTH_LONG);
			finish();
			return;
		}

		// Lowercased here because searchFile compares them with the lowercased file name.
		for (String ext : searchSettings.extensions) {
			targetExtensions.add(ext.toLowerCase());
		}
		targetDirs.addAll(searchSettings.targetDirs);

		grepView = (GrepView) findViewById(R.id.DicView01);
		UIControlUtil.listViewSetSelector(grepView, this);
		results = new ArrayList();
		grepAdapter = new GrepView.GrepAdapter(this.getApplicationContext(), R.layout.string_search_list_row, R.id.DicView01, results);
		grepView.setAdapter(grepAdapter);
		grepView.setCallback(this);

		Intent intent = getIntent();

		// Only a search intent starts work; any other intent leaves the activity open with an
		// empty list.
		if (intent != null && Intent.ACTION_SEARCH.equals(intent.getAction())) {
			Bundle bundle = intent.getExtras();
			query = bundle.getString(SearchManager.QUERY);
			charset = bundle.getString("extra_character_set");
			if (query != null && query.length() > 0) {
				StringBuilder buf = new StringBuilder();
				buf.append("\"").append(query).append("\"");
				this.setTitle(buf.toString() + " - " + getString(R.string.string_search));
				String pat = query;

				// Unless regular expressions are enabled, every metacharacter is escaped so the
				// query matches literally.
				if (!searchSettings.useRegularExp) {
					pat = escapeRegex(pat);
				}

				// If compiling fails, escapeWildcards brackets the quantifiers * + ? and the
				// compile is retried once; when the retry also fails and the exception has a
				// message, that message is shown and the activity closes.
				if (searchSettings.ignoreCase) {
					try {
						pattern = Pattern.compile(pat, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
					} catch (PatternSyntaxException e) {
						LogUtil.e(e);
						pat = escapeWildcards(pat);
						try {
							pattern = Pattern.compile(pat, Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
						} catch (PatternSyntaxException ex) {
							LogUtil.e(ex);
							if (ex.getMessage() != null) {
								ToastUtil.show(this, ex.getMessage(), Toast.LENGTH_SHORT);
								finish();
								return;
							}
						}
					}
				} else {
					try {
						pattern = Pattern.compile(pat);
					} catch (PatternSyntaxException e) {
						LogUtil.e(e);
						pat = escapeWildcards(pat);
						try {
							pattern = Pattern.compile(pat);
						} catch (PatternSyntaxException ex) {
							LogUtil.e(ex);
							if (ex.getMessage() != null) {
								ToastUtil.show(this, ex.getMessage(), Toast.LENGTH_SHORT);
								finish();
								return;
							}
						}
					}
				}

				// The search starts only while external storage is mounted; otherwise the activity
				// closes.
				if ((Environment.MEDIA_MOUNTED).equals(Environment.getExternalStorageState())) {
					// removeAll on the list itself empties it before a new search.
					results.removeAll(results);
					grepAdapter.setSearchParams(pattern, searchSettings.highlightTextColor, searchSettings.highlightBackgroundColor, searchSettings.textSize);
					searchTask = new SearchTask();
					searchTask.startTask(new String[] { query });
				} else {
					finish();
				}

			} else {
				finish();
				return;
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Util.changeLanguage(this);
	}

	private SearchTask searchTask;

	@Override
	public void onBackPressed() {
		try {
			if (searchTask != null) {
				// stopTask only raises the flag that the line loop in searchFile checks; the
				// folder walk itself tests isCancelled().
				searchTask.stopTask();
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}

		try {
			super.onBackPressed();
		} catch (Exception e) {
			LogUtil.e(e);
			finish();
		}
	}

	/**
	 * Background search; its overridden callbacks route progress to onSearchProgress and both
	 * normal and cancelled completion to onSearchFinished.
	 */
	class SearchTask extends CommonTask {
		private ProgressDialog dialog;
		/**
		 * Set by the dialog's cancel listener or by stopTask; only the read loop in searchFile
		 * tests it, while the folder walk tests isCancelled().
		 */
		private boolean cancelled = false;

		/**
		 * fileCount counts files that passed the extension filter and were opened; matchCount
		 * counts matching lines across all files. Both feed the progress message.
		 */
		private int fileCount = 0;
		private int matchCount = 0;

		@Override
		protected Object doInBackground(Object[] params) {
			return runSearch((String[]) params);
		}

		protected Boolean runSearch(String[] params) {
			return searchAll(params[0]);
		}

		@Override
		protected void onPreExecute() {
			cancelled = false;
			dialog = ProgressDialogX.createProgressDialog(StringSearch.this);
			dialog.setTitle(R.string.searching);
			dialog.setMessage(query);
			dialog.setIndeterminate(true);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			// Cancelling the dialog raises the flag, calls cancel(false) and releases the wake
			// lock at once rather than waiting for onSearchFinished.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelled = true;
					try {
						cancel(false);
					} catch (Exception e) {
						LogUtil.e(e);
					} catch (OutOfMemoryError e) {
						LogUtil.e(e);
						DeviceUtil.SystemGc();
					}
					releaseWakeLock();
				}
			});
			dialog.show();
			acquireWakeLock();
		}

		public void stopTask() {
			cancelled = true;
		}

		@Override
		protected void onPostExecute(Object result) {
			onSearchFinished((Boolean) result);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			onSearchFinished(false);
		}

		@Override
		protected void onProgressUpdate(Object[] progress) {
			onSearchProgress((SearchResult[]) progress);
		}

		protected void onSearchFinished(Boolean b) {
			// Released first so the lock is let go even when the activity is already finishing and
			// the rest is skipped.
			releaseWakeLock();
			if (StringSearch.this.isFinishing()) {
				return;
			}

			try {
				dialog.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				dialog = null;
			}

			// Sorted under the results lock with a SearchResult instance as comparator, then the
			// list jumps back to the top.
			synchronized (results) {
				Collections.sort(results, new SearchResult());
				grepAdapter.notifyDataSetChanged();
			}
			grepView.setSelection(0);
			// More than 1000 matches means searchFile stopped reading early, so the limit message
			// replaces the finished or canceled toast.
			if (matchCount > 1000) {
				ToastUtil.show(StringSearch.this, "Search Results limited to " + 1000, Toast.LENGTH_SHORT);
			} else {
				ToastUtil.show(StringSearch.this, (b ? R.string.finished : R.string.canceled), Toast.LENGTH_LONG);
			}
		}

		/**
		 * A null batch only refreshes the counters in the progress message; a non-null batch is
		 * appended and the list scrolls to its last row.
		 */
		protected void onSearchProgress(SearchResult[] result) {
			if (isCancelled()) {
				return;
			}

			dialog.setMessage(getString(R.string.search_progress, query, matchCount, fileCount));
			if (result != null) {
				synchronized (results) {
					for (SearchResult s : result) {
						results.add(s);
					}
					grepAdapter.notifyDataSetChanged();
					grepView.setSelection(results.size() - 1);
				}
			}
		}

		/**
		 * Folders are searched in order; a false from searchDirectory (a cancel) skips the rest
		 * and returns false. An exception or OutOfMemoryError is logged and the search still
		 * reports true.
		 */
		boolean searchAll(String query) {
			try {
				for (String dir : (ArrayList<String>) targetDirs) {
					final File d = new File(dir);
					boolean ret = searchDirectory(d);
					if (ret == false) {
						return false;
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			}
			return true;
		}

		boolean searchDirectory(final File root) {
			if (isCancelled()) {
				return false;
			}

			if (root == null) {
				return false;
			}

			// add appends and poll takes the head, so folders are visited breadth-first: all files
			// of one folder are searched before anything inside its subfolders. Subfolders are
			// queued only when includeSubFolder is set.
			LinkedList<File> stack = new LinkedList<File>();
			stack.add(root);

			while (!stack.isEmpty() && !isCancelled()) {
				File d = stack.poll();
				if (d == null) {
					continue;
				}

				// listFiles gives null for an unreadable path or one that is not a directory; such
				// entries are skipped.
				File[] files = d.listFiles();
				if (files == null) {
					continue;
				}
				for (final File child : files) {
					if (child.isDirectory()) {
						if (searchSettings.includeSubFolder) {
							stack.add(child);
						}
					} else if (child.isFile()) {
						boolean ret = searchFile(child);
						if (ret == false) {
							return false;
						}
					}
				}
			}

			// A cancel during the walk is reported as false so searchAll stops.
			if (isCancelled()) {
				return false;
			}
			return true;
		}

		/**
		 * Returns false only on cancel or a null file; a skipped or unreadable file returns true
		 * so the walk goes on.
		 */
		boolean searchFile(File f) {
			if (isCancelled()) {
				return false;
			}

			if (f == null) {
				return false;
			}

			// "*" accepts every file, "?" accepts names without a dot, and any other entry must
			// match the lowercased name's ending after a dot: "Notes.TXT" passes with "txt", while
			// "README" passes only with "?" or "*".
			boolean checkExt = false;
			for (String ext : (ArrayList<String>) targetExtensions) {
				if (ext.equals("*")) {
					checkExt = true;
				} else if (ext.equals("?")) {
					if (f.getName().indexOf('.') == -1) {
						checkExt = true;
					}
				} else if (f.getName().toLowerCase().endsWith("." + ext)) {
					checkExt = true;
				}
				if (checkExt) {
					break;
				}
			}
			if (checkExt == false) {
				return true;
			}

			InputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(f), 65536);
				// The 65536-byte buffer and mark let reset rewind to the start after charset
				// detection, which holds as long as detection reads at most 65536 bytes; a charset
				// given in the intent skips detection.
				String cs = null;
				if (TextUtils.isEmpty(charset)) {
					is.mark(65536);
					cs = new CharsetUtils().getCharset(is, false);
					is.reset();
				} else {
					cs = charset;
				}
				try {
					BufferedReader reader = null;
					// A null charset falls back to InputStreamReader's platform default.
					if (cs != null) {
						reader = new BufferedReader(new InputStreamReader(is, cs), 8192);
					} else {
						reader = new BufferedReader(new InputStreamReader(is), 8192);
					}

					int line_no = 0;

					String line;
					// set once any line of this file matches
					boolean matched = false;
					Pattern p = pattern;
					// One Matcher is created on the first line and reset for each later line.
					Matcher m = null;
					ArrayList rets = null;

					fileCount++;

					while ((line = reader.readLine()) != null) {
						if (cancelled)
							break;
						line_no++;

						if (m == null)
							m = p.matcher(line);
						else
							m.reset(line);
						if (m.find()) {
							matched = true;
							final ArrayList r = results;
							// matchCount and the pending batch are changed under the results lock
							// that onSearchProgress also takes.
							synchronized (r) {
								matchCount++;

								if (rets == null)
									rets = new ArrayList();
								rets.add(new SearchResult(f, line_no, line));

								// The first nine matches of the search are published one at a time
								// so results appear at once; from the tenth on they collect in
								// rets and go out as one batch after the file is read. A first
								// file with 15 matches thus publishes 9 single results, then one
								// batch of 6.
								if (matchCount < 10) {
									SearchResult[] result = new SearchResult[rets.size()];
									rets.toArray(result);
									publishProgress(result);
									rets = null;
								}

								// Past 1000 matches the rest of this file is not read;
								// onSearchFinished then shows the limit message.
								if (matchCount > 1000) {
									break;
								}
							}
							if (cancelled)
								break;
						}
					}
					reader.close();
					is.close();

					if (rets != null) {
						SearchResult[] result = new SearchResult[rets.size()];
						rets.toArray(result);
						publishProgress(result);
					}

					// Files without a match publish nothing, so every tenth counted file sends a
					// null batch to keep the progress message current.
					if (matched == false) {
						if ((fileCount % 10) == 0) {
							publishProgress((SearchResult[]) null);
						}
					}

				} catch (IOException e) {
					LogUtil.e(e);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogUtil.e(e);
					}
				}
			}
			return true;
		}
	}

	/**
	 * Backslash-escapes . ^ $ [ ] { } * + ? | ( ) and \, e.g. "1+1" becomes "1\+1".
	 */
	public static String escapeRegex(String word) {
		final String wildcards = ".^$[]{}*+?|()\\";
		StringBuilder buf = new StringBuilder();
		int len = word.length();
		for (int i = 0; i < len; ++i) {
			char ch = word.charAt(i);
			if (wildcards.indexOf(ch) >= 0)
				buf.append('\\');
			buf.append(ch);
		}
		return buf.toString();
	}

	/**
	 * Wraps each * + and ? in brackets so it is matched literally as a character class, e.g. "a*b"
	 * becomes "a[*]b"; every other character, other metacharacters included, is copied unchanged.
	 */
	public static String escapeWildcards(String word) {
		final String wildcards = "*+?";
		StringBuilder buf = new StringBuilder();
		int len = word.length();
		for (int i = 0; i < len; ++i) {
			char c = word.charAt(i);
			if (wildcards.indexOf(c) >= 0) {
				buf.append('[');
				buf.append(c);
				buf.append(']');
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Colors every non-empty match of p in text. Each find starts at the previous match's end; an
	 * empty match moves the start on by one character, or stops at the end of text, so the loop
	 * cannot stall. With "a*" on "bab", the empty matches at 0 and 2 are passed over and only
	 * index 1 to 2 is colored.
	 */
	public static SpannableString highlight(CharSequence text, Pattern p, int foregroundColor, int backgroundColor) {
		SpannableString ss = new SpannableString(text);
		Matcher m = p.matcher(text);
		int s;
		int e = 0;
		try {
			while (m.find(e)) {
				s = m.start();
				e = m.end();
				if (s == e) {
					if (e >= text.length())
						break;
					e++;
					continue;
				}
				ss.setSpan(new BackgroundColorSpan(backgroundColor), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ss.setSpan(new ForegroundColorSpan(foregroundColor), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} catch (Exception ex) {
			LogUtil.e(ex);
		}
		return ss;
	}

	private void showFileInfo(final SearchResult result) {
		// progressDialog doubles as a busy flag: while it is set further requests are ignored, and
		// dismissProgressDialog, called by FileInfoShower on the UI thread, clears it.
		if (progressDialog == null) {
			progressDialog = ProgressDialogX.createProgressDialog(StringSearch.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(getString(R.string.reading_a_file));
			progressDialog.setCancelable(false);
			progressDialog.show();

			ImageViewerApp.getTaskQueue().execute(new FileInfoLoader(this, result));
		}
	}

	private ProgressDialog progressDialog = null;

	final void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	private void acquireWakeLock() {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
			if (useFullWakeLock) {
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, wakeLockTag);
			} else {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
			}
			// Not reference counted, so the single release in releaseWakeLock undoes any number of
			// acquire calls on the reused lock.
			wakeLock.setReferenceCounted(false);
		}
		wakeLock.acquire();
	}

}
