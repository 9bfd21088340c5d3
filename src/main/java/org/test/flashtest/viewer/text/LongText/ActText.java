package org.test.flashtest.viewer.text.LongText;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UnicodeReader;
import org.test.flashtest.viewer.text.LongText.control.ActTextListView;
import org.test.flashtest.viewer.text.album.TextAlbumActivity;
import org.test.flashtest.viewer.text.bookmark.TvBookMarkDialog;
import org.test.flashtest.viewer.text.bookmark.TvHistoryOpenDialog;

import app.dialog.DialogHelper2;
import app.store.Bookmark;
import app.store.BookmarkDao;
import app.store.History;
import app.store.HistoryDao;
import dialog.BiCallback;
import dialog.ResultCallback2;
import prefs.AppPrefs;
import settings.AppSettings;

/**
 * The text viewer. The file in the intent's data is split by SplitLoadTask into chunk files of
 * 1000 lines under TextStore's folder, and TextListAdapter shows one line a row from them, so
 * large files open at once. Extras: "encoding" (detected when absent), "codefile" (the data is
 * highlighted code with tag markers), "orgfile" (the path used for bookmarks, history and the last
 * position), "lno" (a 1-based line to go to). Without data the start dialog asks for a file.
 */
public class ActText extends MyAppCompatActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	public enum TextSource {
		File, Album
	}

	static final int REQUEST_ALBUM = 1;
	static final int REQUEST_SETTINGS = 2;
	private static final String POSITION_PREFS = "textviewer_last_position";

	/** What SplitLoadTask reads: the open reader and how far the split has got. */
	static class SplitLoader {
		final ActText activity;
		final BufferedReader reader;
		volatile int lineCount = 0;
		volatile boolean finished = false;

		SplitLoader(ActText activity, BufferedReader reader) {
			this.activity = activity;
			this.reader = reader;
		}
	}

	Intent intent;
	File cacheDir;
	final Handler handler = new Handler(Looper.getMainLooper());
	final AtomicBoolean loaded = new AtomicBoolean(false);
	volatile long lastLoadTime;

	public ActTextListView listView;
	public ImageView slideImageView;
	TextListAdapter adapter;
	View seekBarLayout;
	SeekBar scrollSeekBar;
	Handler hideHandler;
	Runnable hideRunnable;
	TextView lineInfoView;
	int jumpLine = 0;

	private BulkTextLoader source;
	private SplitLoader loader;
	private SplitLoadTask loadTask;
	private FontLoaderTask fontTask;
	private String filePath;
	private String encoding;
	private int pendingLine = 0;
	private String searchText = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_text);

		listView = (ActTextListView) findViewById(R.id.textList);
		slideImageView = (ImageView) findViewById(R.id.slideImage);
		seekBarLayout = findViewById(R.id.seekBarLayout);
		scrollSeekBar = (SeekBar) findViewById(R.id.scrollSeekBar);
		lineInfoView = (TextView) findViewById(R.id.lineInfoTv);

		cacheDir = TextStore.getInstance(this).getDir();
		source = new BulkTextLoader(cacheDir);
		adapter = new TextListAdapter(this, source);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		ActTextFacade.bindSeekBar(this);
		applySettings();

		intent = getIntent();
		if (intent != null && intent.getData() != null) {
			openText();
		} else {
			showStartDialog();
		}
	}

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		if (newIntent != null && newIntent.getData() != null) {
			setIntent(newIntent);
			savePosition();
			intent = newIntent;
			openText();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
	}

	@Override
	protected void onDestroy() {
		stopLoading();
		if (fontTask != null) {
			fontTask.stopTask();
		}
		ActTextFacade.cancelHideCallback(this);
		super.onDestroy();
	}

	/** The start dialog: open a file, pick one from the text album, or one from the history. */
	void showStartDialog() {
		ActTextFacade.showSourceDialog(this, new ResultCallback2<Object>() {
			@Override
			public void run(Object result) {
				if (result == TextSource.Album) {
					startActivityForResult(new Intent(ActText.this, TextAlbumActivity.class), REQUEST_ALBUM);
				} else if (result == TextSource.File) {
					showFileChooser();
				}
			}
		}, new ResultCallback2<Object>() {
			@Override
			public void run(Object result) {
				if (result != null) {
					openFile(new File(result.toString()));
				}
			}
		});
	}

	private void showFileChooser() {
		String initialPath = filePath != null ? new File(filePath).getParent() : null;
		if (initialPath == null) {
			initialPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		CmdBrowserDialog.createDialog(this, getString(R.string.open), initialPath, 6, "", false,
				new ResultCallback2<String[]>() {
					@Override
					public void run(String[] result) {
						if (result != null && result.length > 0 && result[0] != null) {
							File f = new File(result[0]);
							if (f.isFile()) {
								openFile(f);
							}
						}
					}
				});
	}

	/** Opens another file in this screen, the way Util starts the viewer. */
	void openFile(File file) {
		savePosition();
		Intent i = new Intent(this, ActText.class);
		i.setData(Uri.fromFile(file));
		i.putExtra("codefile", false);
		i.putExtra("orgfile", file.getAbsolutePath());
		setIntent(i);
		intent = i;
		openText();
	}

	private void stopLoading() {
		if (loadTask != null) {
			loadTask.cancel();
			loadTask = null;
		}
		if (loader != null) {
			try {
				loader.reader.close();
			} catch (Exception e) {
				LogUtil.e(e);
			}
			loader = null;
		}
	}

	private void clearChunks() {
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		cacheDir.mkdirs();
		source.clear();
	}

	/** Splits the intent's file into chunks on SplitLoadTask and shows lines as they arrive. */
	void openText() {
		stopLoading();
		clearChunks();
		adapter.reset();
		loaded.set(false);
		jumpLine = 0;

		Uri uri = intent.getData();
		filePath = intent.getStringExtra("orgfile");
		if (TextUtils.isEmpty(filePath)) {
			filePath = uri.getPath();
		}
		encoding = intent.getStringExtra("encoding");
		if (TextUtils.isEmpty(encoding) || "auto".equals(encoding)) {
			encoding = new CharsetUtils().getCharset(uri);
		}
		pendingLine = intent.getIntExtra("lno", 0);
		boolean codeFile = intent.getBooleanExtra("codefile", false);
		adapter.setTagsEnabled(codeFile);
		adapter.applyTheme(!ThemeUtil.isUsingLightTheme(this), codeFile && AppSettings.getInstance().syntaxHighlight);

		setTitle(new File(filePath).getName());
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			// a byte order mark names the encoding and is no text
			BufferedReader reader = new BufferedReader(new UnicodeReader(in, encoding), 64 * 1024);
			loader = new SplitLoader(this, reader);
			loadTask = new SplitLoadTask(loader);
			loadTask.start();
		} catch (Exception e) {
			LogUtil.e(e);
			showToast(getString(R.string.error_textviewer), false);
			return;
		}
		updateView();
		saveHistory(filePath);
	}

	private void saveHistory(final String path) {
		if (ImageViewerApp.textViewerDb == null) {
			return;
		}
		ImageViewerApp.getTaskQueue().execute(new Runnable() {
			@Override
			public void run() {
				try {
					HistoryDao dao = new HistoryDao(ImageViewerApp.textViewerDb);
					History h = dao.findHistory(path);
					if (h != null) {
						h.date = System.currentTimeMillis();
						dao.updateHistory(h);
					} else {
						dao.addHistory(new History(0, new File(path).getName(), path, System.currentTimeMillis(), ""));
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}

	/** Called by SplitLoadTask's runnables as chunks are written. */
	void showPage(int lineCount) {
		adapter.setCount(lineCount);
		updateView();
	}

	void onFileLoaded() {
		if (loader != null) {
			try {
				loader.reader.close();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
		if (pendingLine > 0) {
			new JumpToLineCallback(this).jumpToLine(new Integer[] { pendingLine });
			pendingLine = 0;
		}
		updateView();
	}

	/** Shows the current line and the number of lines loaded. */
	void updateView() {
		if (lineInfoView == null) {
			return;
		}
		int count = adapter.getCount();
		int line = jumpLine > 0 ? jumpLine : (count > 0 ? listView.getFirstVisiblePosition() + 1 : 0);
		String info = String.format(Locale.US, "%d / %d%s", line, count, loaded.get() ? "" : " …");
		if (!TextUtils.isEmpty(encoding)) {
			info += "  " + encoding;
		}
		lineInfoView.setText(info);
	}

	void showToast(final String text, final boolean longToast) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.show(ActText.this, text, longToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
			}
		});
	}

	private SharedPreferences positionPrefs() {
		return getSharedPreferences(POSITION_PREFS, Context.MODE_PRIVATE);
	}

	/** Fills position with {list index, top offset} saved for the open file, if any. */
	void loadLastPosition(int[] position) {
		if (filePath == null) {
			return;
		}
		String saved = positionPrefs().getString(filePath, null);
		if (saved == null) {
			return;
		}
		String[] parts = saved.split(",");
		try {
			position[0] = Integer.parseInt(parts[0]);
			position[1] = Integer.parseInt(parts[1]);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	private void savePosition() {
		if (filePath == null || listView == null || adapter.getCount() == 0) {
			return;
		}
		int index = listView.getFirstVisiblePosition();
		View first = listView.getChildAt(0);
		int top = first != null ? first.getTop() : 0;
		positionPrefs().edit().putString(filePath, index + "," + top).apply();
	}

	void applySettings() {
		AppSettings s = AppSettings.getInstance();
		int size = 14;
		try {
			size = Integer.parseInt(s.fontSize);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		adapter.setTextSize(size);
		adapter.setFontStyle(s.fontType);
		adapter.setTextColor(s.fontColor);
		adapter.setBackgroundColor(s.backColor);
		adapter.setHighlightColor(s.highlightColor);
		adapter.setBackgroundHighlight(s.useHighlighterColor);
		adapter.setUnderlineEnabled(s.useUnderline);
		adapter.setUnderlineColor(s.underlineColor);
		adapter.setLineNumbersEnabled(s.showLineNumber);
		listView.setBackgroundColor(s.backColor);
		listView.setFastScrollEnabled(s.fastScrollbar);

		adapter.setCustomTypeface(null);
		String fontPath = AppPrefs.getStringOr(this, "external_font_path", "");
		if (AppPrefs.getBooleanPref(this, "use_external_font") && !TextUtils.isEmpty(fontPath)) {
			if (fontTask != null) {
				fontTask.stopTask();
			}
			fontTask = new FontLoaderTask(this, fontPath, new ResultCallback2<Object>() {
				@Override
				public void run(Object result) {
					if (result instanceof Typeface) {
						adapter.setCustomTypeface((Typeface) result);
						refreshRows();
					}
				}
			});
			fontTask.startTask();
		}
		refreshRows();
	}

	/** Rows keep their looks once inflated, so new settings need the rows made again. */
	private void refreshRows() {
		int pos = listView.getFirstVisiblePosition();
		listView.setAdapter(adapter);
		listView.setSelection(pos);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		jumpLine = position + 1;
		ActTextFacade.showOverlay(this);
		updateView();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		addBookmark(position, view != null ? view.getTop() : 0);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.act_text, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_text_open) {
			showStartDialog();
		} else if (id == R.id.menu_text_goto) {
			showGotoLine();
		} else if (id == R.id.menu_text_search) {
			showSearch();
		} else if (id == R.id.menu_text_search_next) {
			searchFrom(currentLine() + 1);
		} else if (id == R.id.menu_text_encoding) {
			showEncodings();
		} else if (id == R.id.menu_text_bookmark_add) {
			View first = listView.getChildAt(0);
			addBookmark(listView.getFirstVisiblePosition(), first != null ? first.getTop() : 0);
		} else if (id == R.id.menu_text_bookmarks) {
			showBookmarks();
		} else if (id == R.id.menu_text_history) {
			showHistory();
		} else if (id == R.id.menu_text_settings) {
			startActivityForResult(new Intent(this, ActTextPreference.class), REQUEST_SETTINGS);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_ALBUM) {
			if (resultCode == RESULT_OK && data != null) {
				String path = data.getStringExtra("selected_file_path");
				if (!TextUtils.isEmpty(path)) {
					openFile(new File(path));
				}
			}
		} else if (requestCode == REQUEST_SETTINGS) {
			applySettings();
		}
	}

	private int currentLine() {
		return jumpLine > 0 ? jumpLine - 1 : listView.getFirstVisiblePosition();
	}

	void showGotoLine() {
		final int count = adapter.getCount();
		DialogHelper2.showInputDialog(this, getString(R.string.goto_line_title),
				getString(R.string.goto_line_message, String.valueOf(count)), "", new ResultCallback2<Object>() {
					@Override
					public void run(Object result) {
						if (result == null) {
							return;
						}
						int line;
						try {
							line = Integer.parseInt(result.toString().trim());
						} catch (NumberFormatException e) {
							line = 0;
						}
						if (line < 1 || line > count) {
							showToast(getString(R.string.goto_line_invalid), false);
							return;
						}
						new JumpToLineCallback(ActText.this).run(new Integer[] { line });
					}
				});
	}

	void showSearch() {
		DialogHelper2.showInputDialog(this, getString(R.string.search), "", searchText, new ResultCallback2<Object>() {
			@Override
			public void run(Object result) {
				if (result == null || result.toString().length() == 0) {
					return;
				}
				searchText = result.toString();
				searchFrom(currentLine());
			}
		});
	}

	/** Finds the next line from 'from' that holds searchText, reading the chunks off the UI thread. */
	void searchFrom(final int from) {
		if (TextUtils.isEmpty(searchText)) {
			showSearch();
			return;
		}
		final int count = adapter.getCount();
		final boolean caseSensitive = AppSettings.getInstance().searchCaseSensitive;
		final String needle = caseSensitive ? searchText : searchText.toLowerCase(Locale.getDefault());
		ImageViewerApp.getTaskQueue().execute(new Runnable() {
			@Override
			public void run() {
				int found = -1;
				BulkTextFile.TextSegment segment = new BulkTextFile.TextSegment();
				for (int i = Math.max(0, from); i < count; i++) {
					try {
						source.loadSegment(segment, i);
					} catch (Exception e) {
						LogUtil.e(e);
						break;
					}
					String line = segment.toString();
					if (!caseSensitive) {
						line = line.toLowerCase(Locale.getDefault());
					}
					if (line.contains(needle)) {
						found = i;
						break;
					}
				}
				final int hit = found;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (hit < 0) {
							showToast(getString(R.string.text_search_not_found, searchText), false);
						} else {
							new JumpToLineCallback(ActText.this).jumpToLine(new Integer[] { hit + 1 });
						}
					}
				});
			}
		});
	}

	void showEncodings() {
		final String[] captions = getResources().getStringArray(R.array.encoding_captions);
		final String[] values = getResources().getStringArray(R.array.encoding_values);
		int checked = -1;
		for (int i = 0; i < values.length; i++) {
			if (values[i].equalsIgnoreCase(encoding)) {
				checked = i;
			}
		}
		DialogHelper2.showSingleChoiceDialog(this, getString(R.string.text_encoding), captions, checked,
				new ResultCallback2<Object>() {
					@Override
					public void run(Object result) {
						int which = (Integer) result;
						if (which < 0 || which >= values.length || intent == null || intent.getData() == null) {
							return;
						}
						savePosition();
						intent.putExtra("encoding", values[which]);
						openText();
					}
				});
	}

	void addBookmark(final int line, final int top) {
		if (filePath == null || adapter.getCount() == 0) {
			return;
		}
		DialogHelper2.showBookmarkDialog(this, getString(R.string.title_bookmark), getString(R.string.text_line),
				String.valueOf(line + 1), "", "", new ResultCallback2<Object>() {
					@Override
					public void run(Object result) {
						if (!(result instanceof String[])) {
							return;
						}
						final String comment = ((String[]) result)[0];
						ImageViewerApp.getTaskQueue().execute(new Runnable() {
							@Override
							public void run() {
								BookmarkDao dao = new BookmarkDao(ImageViewerApp.textViewerDb);
								final boolean ok = dao.addBookmark(new Bookmark(0, filePath, comment, line, top, ""));
								if (ok) {
									showToast(getString(R.string.text_bookmark_added), false);
								}
							}
						});
					}
				}, new ResultCallback2<Object>() {
					@Override
					public void run(Object result) {
						copyLine(line);
					}
				}, new ResultCallback2<Object>() {
					@Override
					public void run(Object result) {
						copyLine(line);
					}
				});
	}

	private void copyLine(int line) {
		BulkTextFile.TextSegment segment = new BulkTextFile.TextSegment();
		try {
			source.loadSegment(segment, line);
			ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			cm.setPrimaryClip(ClipData.newPlainText("text", segment.toString()));
			showToast(getString(R.string.text_copied), false);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	void showBookmarks() {
		TvBookMarkDialog.create(this, ThemeUtil.isUsingLightTheme(this), getString(R.string.title_bookmark), filePath,
				new ResultCallback2<Object>() {
					@Override
					public void run(Object result) {
						if (!(result instanceof Integer[])) {
							return;
						}
						Integer[] pos = (Integer[]) result;
						if (pos[0] >= 0 && pos[0] < adapter.getCount()) {
							listView.setItemChecked(pos[0], true);
							listView.setSelectionFromTop(pos[0], pos[1]);
							jumpLine = pos[0] + 1;
							updateView();
						}
					}
				});
	}

	void showHistory() {
		TvHistoryOpenDialog.create(this, ThemeUtil.isUsingLightTheme(this), getString(R.string.history_list),
				new BiCallback<String, Boolean>() {
					@Override
					public void onResult(String path, Boolean clearAll) {
						if (Boolean.TRUE.equals(clearAll)) {
							ImageViewerApp.getTaskQueue().execute(new Runnable() {
								@Override
								public void run() {
									new HistoryDao(ImageViewerApp.textViewerDb).clearHistory();
								}
							});
						} else if (path != null) {
							File f = new File(path);
							if (f.isFile()) {
								openFile(f);
							} else {
								showToast(getString(R.string.error_textviewer), false);
							}
						}
					}
				});
	}
}
