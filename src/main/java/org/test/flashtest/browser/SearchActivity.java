/*
 * Runs a three-page search screen: a ViewFlipper holds a file-name search list (index 0), a media
 * search page (index 1) and a text search page (index 2), and the tab buttons switch between them.
 * Typing in the search field schedules MSG_START_SEARCH 750 ms after the last edit. SearchHandler
 * then stops the running task and starts a FastLocalFileSearchTask with the shared searchOptions.
 * When the task finishes, its listener fills pendingResults and posts MSG_SEARCH_RESULT, and the
 * handler copies those entries into results, the list that backs DataAdapter. Context menus, the
 * multi-select popup and the sort dialog all work on that same results Vector. Multi-select is
 * requested through the hosting ScrollMain tab activity, while toggleMultiSelect holds the flag
 * and selection state.
 */
package org.test.flashtest.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import org.dalvero.zipperplus7v2.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import callback.FileSortOrder;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.browser.custom.SearchTabSelectorLayout;
import org.test.flashtest.browser.dialog.ContextMenuDialog;
import org.test.flashtest.browser.search.newsearch.FastLocalFileSearchTask;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.browser.search.newsearch.SearchOptions;
import org.test.flashtest.browser.search.ui.IcsSpinnerAdapter;
import org.test.flashtest.browser.search.ui.SearchMediaFilePage;
import org.test.flashtest.browser.task.DetailFileTask;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.browser.task.ExeFileExecuteTask;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.tab.ScrollableTabActivity;
import org.test.flashtest.util.CommonUtil;
import org.test.flashtest.util.FileThumbNail;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NotificationUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.crouton.CroutonHelper;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import app.browser.helpers.FileOperationLauncher;

import app.image.DisplayOptions;
import app.image.ImageLoader;

import imageoptions.DisplayOptionsFactory;

import dialog.ResultCallback2;

import app.dialog.MenuItem2;
import app.dialog.DialogHelper2;
import app.dialog.RenameDialog;
import app.dialog.FileSendDialog;

import settings.AppSettings;
import model.FileItem;

import media.DeleteConfirmDialog;

import app.filesearch.SearchListener;
import app.filesearch.SearchNotifier;

import prefs.AppPrefs;

import sorter.ListSorter;

import textsearch.ui.TextSearchPanel;

public class SearchActivity extends GalaxyMenuAppCompatActivity implements View.OnClickListener {

	/**
	 * Labels for the type spinner in the settings dialog, filled in onCreate. Their order is the
	 * spinner index used by spinnerIndexToType: 0 manual, 1 image, 2 music, 3 video, 4 text.
	 */
	public String[] searchTypeNames;

	/**
	 * One shared options object. loadSearchOptions builds it, the settings dialog edits it in
	 * place, and the text watcher writes each new keyword into it before posting it with
	 * MSG_START_SEARCH.
	 */
	SearchOptions searchOptions;
	/**
	 * State behind menu item 52: it picks the "select all" or "deselect all" label, flips after
	 * each use, and is reset to false when multi-select is turned off.
	 */
	boolean allSelected;

	/**
	 * Changed only by toggleMultiSelect. While it is on, tapping a file toggles its selected flag
	 * instead of opening it, and rows draw a check mark.
	 */
	public boolean multiSelectMode;

	/**
	 * Current sort choice. onCreate sets the defaults (type 32, by name and by size), the sort
	 * dialog both shows and updates them, and they are rebuilt into listSorter and sortComparator.
	 */
	private int sortType;
	private boolean sortByName;
	private boolean sortByDate;
	private boolean sortBySize;
	private boolean sortByType;
	private ListSorter listSorter;
	/**
	 * Passed to the image viewer by openFile, so the viewer receives the list's current sort
	 * settings.
	 */
	private FileSortOrder sortComparator;

	/**
	 * Created in onCreate. onPause and onDestroy remove all of its messages, so a search still
	 * waiting out its 750 ms delay is dropped when the activity pauses.
	 */
	private SearchHandler handler;

	/**
	 * Holds only the latest search. stopSearchTask asks it to stop but keeps the reference, and
	 * startFileSearch replaces it.
	 */
	private FastLocalFileSearchTask searchTask;

	private DetailFileTask detailTask;

	private ExeFileExecuteTask execTask;

	// View
	private View emptyView;
	private ProgressBar progressBar;
	public Button settingButton;
	private ImageView sortButton;
	private ImageView searchCancelButton;
	private EditText searchInput;
	private TextView foundCountView;
	private ImageButton popupMenuButton;

	private ViewFlipper viewFlipper;

	private SearchTabSelectorLayout tabSelector;

	private TextSearchPanel fileSearchPage;
	private ViewGroup fileSearchButton;
	private TextView fileSearchLabel;
	private ViewGroup textSearchButton;
	private TextView textSearchLabel;
	public ListView listView;
	public DataAdapter adapter;

	private ViewGroup mediaSearchButton;
	private TextView mediaSearchLabel;
	private SearchMediaFilePage mediaFilePage;

	private Toolbar toolbar;
	private ContextMenuDialog contextMenu;
	private ResultCallback2 contextMenuListener;

	private DisplayOptions imageOptions;
	private DisplayOptions videoOptions;
	private DisplayOptions audioOptions;

	private EncodingCheckerTask encodingTask;
	private boolean backPressedOnce;
	private long lastBackPressTime;

	final String seeMediaExplainKey = "see_media_search_explain_key";
	final String lastSelectedTabKey = "last_selected_tab";
	private boolean lightTheme = false;
	private boolean skipNotificationCheck;

	private LayoutInflater inflater;

	/**
	 * Backing list of DataAdapter (initListView passes it to the constructor), so code changes it
	 * directly and then calls notifyDataSetChanged. Items are FileItem.
	 */
	private Vector results = new Vector();
	/**
	 * Filled by the search listener's onFinished and copied into results only when SearchHandler
	 * handles MSG_SEARCH_RESULT, so results changes only where the handler runs.
	 */
	private Vector pendingResults = new Vector();


	private ProgressDialog progressDialog = null;
	/**
	 * The summary notice appears on the first search after start-up and after each use of the
	 * settings dialog, which sets this back to false.
	 */
	private boolean summaryShown = false;
	/**
	 * Shared loader that the adapter reaches through its weak activity reference for image, audio,
	 * video and APK thumbnails.
	 */
	private ImageLoader thumbnailLoader = ImageLoader.getInstance();

	/**
	 * The progress bar is hidden even when no task exists. The task reference stays set after
	 * stopping.
	 */
	private void stopSearchTask() {
		progressBar.setVisibility(View.INVISIBLE);
		if (searchTask != null) {
			searchTask.stopTask();
		}
	}

	/**
	 * In multi-select mode the title counts the selected entries out of all results. For example,
	 * 3 of 10 selected gives "(3/10) " plus the app name. With an empty list, or outside
	 * multi-select, only the app name is used. The title goes to the ScrollMain host, and nothing
	 * happens without one.
	 */
	private void updateTitle() {
		String title = null;
		if (multiSelectMode) {
			int totalCnt = 0;
			int selectCnt = 0;
			if (adapter != null) {
				for (Iterator iter = results.iterator(); iter.hasNext(); ) {
					FileItem item = (FileItem) iter.next();
					if (item.selected) {
						selectCnt++;
					}
					totalCnt++;
				}
			}
			if (totalCnt > 0) {
				title = "(" + selectCnt + "/" + totalCnt + ") " + getString(com.dalvero.myedit.R.string.app_name);
			} else {
				title = getString(com.dalvero.myedit.R.string.app_name);
			}
		} else {
			title = getString(com.dalvero.myedit.R.string.app_name);
		}

		Activity parent = getScrollMain();
		if (parent != null) {
			parent.setTitle(title);
		}
	}

	/**
	 * Resets bold text and the selected state on all three tab buttons, then marks only the
	 * requested one. The mapping is file button to page 0, media button to page 1, text button to
	 * page 2. Passing true to showTab saves the index. Leaving for the file page first lets an
	 * existing text page save its options. Unknown ids leave every tab unselected.
	 */
	private void selectTab(int tabId) {

		fileSearchLabel.setTypeface(null, Typeface.NORMAL);
		mediaSearchLabel.setTypeface(null, Typeface.NORMAL);
		textSearchLabel.setTypeface(null, Typeface.NORMAL);
		fileSearchButton.setSelected(false);
		textSearchButton.setSelected(false);
		mediaSearchButton.setSelected(false);
		switch (tabId) {
			case R.id.fileSearchSelButton:
				fileSearchButton.setSelected(true);
				if (fileSearchPage != null) {
					fileSearchPage.saveOptions();
				}
				showTab(0, true);
				fileSearchLabel.setTypeface(null, Typeface.BOLD);
				tabSelector.setSelectedIndex(0);
				break;
			case R.id.textSearchSelButton:
				textSearchButton.setSelected(true);
				showTab(2, true);
				textSearchLabel.setTypeface(null, Typeface.BOLD);
				tabSelector.setSelectedIndex(2);
				break;
			case R.id.mediaSearchSelButton:
				mediaSearchButton.setSelected(true);
				showTab(1, true);
				mediaSearchLabel.setTypeface(null, Typeface.BOLD);
				tabSelector.setSelectedIndex(1);
				break;
			default:
				break;
		}
	}

	/**
	 * "Open as" submenu for one item. Ids 64 to 67 fall in the 0x40 group of the shared
	 * context-menu listener, which opens the tagged item with the text, image, audio or video
	 * viewer. dismissContextMenu runs first because it recreates the dialog.
	 */
	private void showMediaTypeMenu(FileItem item) {

		dismissContextMenu();

		ArrayList menuList = new ArrayList();
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_text), 64, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_image), 65, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_audio), 66, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_video), 67, null, null));

		contextMenu.setTitleBarShown(false);
		contextMenu.setItems(menuList);
		contextMenu.setTag(item);
		contextMenu.scrollToTop();
		contextMenu.show();
	}


	/**
	 * Page 0 shows the sort button and the count only when results exist, and shows the popup
	 * button only in multi-select. Pages 1 and 2 build and attach their page objects on first
	 * visit and reuse them after that. Page 2 hides all three toolbar controls, while page 1
	 * leaves them as they are. With save set, the index is stored under lastSelectedTabKey.
	 */
	private void showTab(int tab, boolean save) {
		switch (tab) {
			case 0:
				if (results.size() > 0) {
					sortButton.setVisibility(View.VISIBLE);
					foundCountView.setVisibility(View.VISIBLE);
					if (multiSelectMode) {
						popupMenuButton.setVisibility(View.VISIBLE);
					} else {
						popupMenuButton.setVisibility(View.GONE);
					}
				}
				viewFlipper.setDisplayedChild(0);
				searchInput.requestFocus();
				break;
			case 1:
				viewFlipper.setDisplayedChild(1);
				if (mediaFilePage == null) {
					mediaFilePage = new SearchMediaFilePage();
					mediaFilePage.attach(this);
				}
				mediaFilePage.focusSearchField();
				break;
			case 2:
				sortButton.setVisibility(View.GONE);
				foundCountView.setVisibility(View.GONE);
				popupMenuButton.setVisibility(View.GONE);
				viewFlipper.setDisplayedChild(2);
				if (fileSearchPage == null) {
					fileSearchPage = new TextSearchPanel();
					fileSearchPage.bind(this);
				}
				fileSearchPage.focusKeywordInput();
				break;
		}
		if (save) {
			AppPrefs.setIntPref(this, lastSelectedTabKey, tab);
		}
	}

	/**
	 * Stops thumbnail loading before the list empties, drops each item's thumbnail, clears results
	 * and notifies the adapter. setNeedsRefresh makes the next getCount notify once more. If there
	 * were entries, MSG_SEARCH_COUNT with arg1 -1 is posted, which the handler turns into an empty
	 * count label. Any exception is only logged.
	 */
	private void clearResults() {
		if (adapter != null) {
			adapter.pauseThumbnails();
		}
		try {
			listView.setWillNotDraw(true);
			int len = results.size();
			for (int i = 0; i < len; i++) {
				FileItem fi = (FileItem) results.get(i);
				if (fi != null) {
					if (fi.thumbnail != null) {
						fi.thumbnail = null;
					}

				}
			}
			listView.setWillNotDraw(false);
			results.clear();
			adapter.notifyDataSetChanged();
			adapter.setNeedsRefresh(true);
			if (len > 0) {
				Message msg = handler.obtainMessage(SearchHandler.MSG_SEARCH_COUNT, -1, 0);
				handler.sendMessage(msg);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Guarded by imageOptions so the three option sets are built once. Image options cache in
	 * memory and on disk, and video and audio options come from DisplayOptionsFactory. getView
	 * reads these fields through the activity and skips video frames while videoOptions is null.
	 */
	private void initImageOptions() {
		if (imageOptions == null) {
			imageOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk(true).build();

			videoOptions = DisplayOptionsFactory.createVideoOptions();
			audioOptions = DisplayOptionsFactory.createAudioOptions();
		}
	}

	/**
	 * Child views of one list row, stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		ImageView checkView;
		View folderMarkView;


	}


	/**
	 * Renders FileItem rows for the results list. The activity is held through a WeakReference, so
	 * every use of its loader or option fields first checks that activityRef.get() is not null.
	 */
	public static class DataAdapter extends ArrayAdapter<FileItem> {
		LayoutInflater inflater;

		/**
		 * Default drawables per file type. showItemMenu also uses them for the menu logo.
		 */
		public FileThumbNail thumbnails;

		/**
		 * US-locale formatter for folder entry counts, so 1234 becomes "1,234". It stays null if
		 * creation throws, and getView checks for that.
		 */
		private NumberFormat numberFormat;

		WeakReference activityRef;
		/**
		 * One-shot flag. setNeedsRefresh sets it, and the next getCount clears it and calls
		 * notifyDataSetChanged once more.
		 */
		AtomicBoolean loading = new AtomicBoolean(false);

		public DataAdapter(SearchActivity context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			activityRef = new WeakReference(context);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			thumbnails = FileThumbNail.create(context);
			try {
				numberFormat = NumberFormat.getNumberInstance(Locale.US);

			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		/**
		 * Stops the shared thumbnail loader before the list is cleared. It does nothing once the
		 * activity is gone.
		 */
		public void pauseThumbnails() {
			if (activityRef.get() != null) {
				((SearchActivity) activityRef.get()).thumbnailLoader.stop();
			}
		}

		/**
		 * Called from onDestroy. It stops the same shared loader, and only while the activity is
		 * still reachable.
		 */
		public void releaseThumbnails() {
			if (activityRef.get() != null) {
				((SearchActivity) activityRef.get()).thumbnailLoader.stop();
			}
		}

		public void setNeedsRefresh(boolean refresh) {
			loading.set(refresh);
		}

		/**
		 * The flag is cleared before notifyDataSetChanged, so the getCount call that the
		 * notification triggers does not notify again. The count returned is the plain list size.
		 */
		@Override
		public int getCount() {
			if (loading.get()) {
				loading.set(false);
				notifyDataSetChanged();
			}
			return super.getCount();
		}

		/**
		 * A new row uses the compact layout when listRowType is 0 and the full-name layout
		 * otherwise, and a recycled convertView is reused with its holder. The item is read only
		 * when the position is below the current count. When there is no item, the row is returned
		 * without rebinding.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout layout = null;
			ViewHolder holder;

			final int viewLayout = AppSettings.getInstance().listRowType;

			if (convertView == null) {
				if (viewLayout == 0) {
					layout = (RelativeLayout) inflater.inflate(R.layout.search_list_row, parent, false);
				} else {
					layout = (RelativeLayout) inflater.inflate(R.layout.search_list_row_fullname, parent, false);
				}
				holder = new ViewHolder();
				holder.iconView = (ImageView) layout.findViewById(R.id.file_icon);
				holder.nameView = (TextView) layout.findViewById(R.id.file_name);
				holder.pathView = (TextView) layout.findViewById(R.id.file_path);
				holder.sizeView = (TextView) layout.findViewById(R.id.file_size);
				holder.checkView = (ImageView) layout.findViewById(R.id.file_selchk);
				holder.folderMarkView = layout.findViewById(R.id.folder_mark_iv);
				layout.setTag(holder);
			} else {
				layout = (RelativeLayout) convertView;
				holder = (ViewHolder) layout.getTag();
			}
			FileItem fi = null;
			try {
				if (position < super.getCount()) {
					fi = getItem(position);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				LogUtil.e(e);
			}
			if (fi != null) {
				// The row position is recorded on the item and twice on the icon view, the second
				// time under the loader's own tag key.
				fi.position = position;
				holder.iconView.setTag(Integer.valueOf(position));
				holder.iconView.setTag(R.id.thumbImageUniversalLoader, Integer.valueOf(position));
				// Type 2 entries show the folder mark and choose an icon from the high nibble of
				// mediaType: 16 image, 48 audio, 64 video, anything else the folder icon. For
				// example, mediaType 0x13 masks to 0x10, which is 16, so an image thumbnail is
				// loaded from mediaFile.
				if (fi.type == 2) {
					holder.folderMarkView.setVisibility(View.VISIBLE);
					final int mediaType = fi.mediaType & 0xf0;
					if (mediaType == 16) {
						holder.iconView.setImageDrawable(thumbnails.mImgFileDrawable);
						Uri uri = Uri.fromFile(fi.mediaFile);
						if (activityRef.get() != null) {
							((SearchActivity) activityRef.get()).thumbnailLoader.displayImage(uri.toString(),
								holder.iconView, ((SearchActivity) activityRef.get()).imageOptions, position, null);
						}
					} else if (mediaType == 48) {
						holder.iconView.setImageDrawable(thumbnails.mAudioFileDrawable);
						Uri uri = Uri.fromFile(fi.mediaFile);
						if (activityRef.get() != null) {
							((SearchActivity) activityRef.get()).thumbnailLoader.displayAudio(uri.toString(),
								holder.iconView, ((SearchActivity) activityRef.get()).audioOptions, position, null);
						}
					} else if (mediaType == 64) {
						holder.iconView.setImageDrawable(thumbnails.mVideoFileDrawable);
						if (activityRef.get() != null && ((SearchActivity) activityRef.get()).videoOptions != null) {
							Uri uri = Uri.fromFile(fi.mediaFile);
							((SearchActivity) activityRef.get()).thumbnailLoader.displayVideoFrame(uri.toString(),
								holder.iconView, ((SearchActivity) activityRef.get()).videoOptions, position, null);
						}
					} else {
						holder.iconView.setImageDrawable(thumbnails.mFolderDrawable);
					}

					// For these entries the size column holds the formatted count, and only when
					// count is above zero. A count of 0 leaves the text empty.
					if (TextUtils.isEmpty(fi.sizeText)) {
						if (fi.count > 0 && numberFormat != null) {
							fi.sizeText = numberFormat.format(fi.count);
						}
					}
				} else {
					holder.folderMarkView.setVisibility(View.GONE);
					// Type -1 means not yet classified. The extension after the last dot is looked
					// up in the lowercased name. For "Photo.JPG", pos is 5 and ext is "jpg". A
					// name with no dot, or ending in one, gets type 0. The result is written back,
					// so each item is classified once.
					if (fi.type == -1) {
						int pos = fi.name.lastIndexOf('.');
						if (pos >= 0 && pos < (fi.name.length() - 1)) {
							String fileName = fi.name.toLowerCase();
							String ext = fileName.substring(pos + 1);
							fi.type = FileUtil.getMediaTypeFromExtension(ext, fileName);
						} else {
							fi.type = 0;
						}
					}
					// File sizes are formatted once from the file length and cached in sizeText.
					if (TextUtils.isEmpty(fi.sizeText)) {
						fi.sizeText = Formatter.formatFileSize(getContext(), fi.file.length());
					}
					// Image types (high nibble 16) use the cached bitmap while the item still
					// holds it. Otherwise the placeholder is shown and the loader is asked. For
					// example, a 2,000,000-byte type-16 file keeps the placeholder, while other
					// image subtypes load at any size.
					if ((fi.type & 0xf0) == 16) {
						if (fi.thumbnailRef != null && fi.thumbnailRef.get() != null) {
							holder.iconView.setImageBitmap(fi.thumbnailRef.get());
						} else {
							holder.iconView.setImageDrawable(thumbnails.mImgFileDrawable);

							// large plain images (type 16) over 1 MB get no thumbnail
							if (fi.type != 16 || fi.file.length() <= 1048576L) {
								Uri uri = Uri.fromFile(fi.file);
								if (activityRef.get() != null) {
									((SearchActivity) activityRef.get()).thumbnailLoader.displayImage(uri.toString(),
										holder.iconView, ((SearchActivity) activityRef.get()).imageOptions, position, null);
								}
							}

						}
					} else if ((fi.type & 0xf0) == 48) {
						if (fi.thumbnailRef != null && fi.thumbnailRef.get() != null) {
							holder.iconView.setImageBitmap(fi.thumbnailRef.get());
						} else {
							holder.iconView.setImageDrawable(thumbnails.mAudioFileDrawable);
							Uri uri = Uri.fromFile(fi.file);
							if (activityRef.get() != null) {
								((SearchActivity) activityRef.get()).thumbnailLoader.displayAudio(uri.toString(),
									holder.iconView, ((SearchActivity) activityRef.get()).audioOptions, position, null);
							}
						}
					} else if ((fi.type & 0xf0) == 64) {
						holder.iconView.setImageDrawable(thumbnails.mVideoFileDrawable);
						Uri uri = Uri.fromFile(fi.file);
						if (activityRef.get() != null && ((SearchActivity) activityRef.get()).videoOptions != null) {
							((SearchActivity) activityRef.get()).thumbnailLoader.displayVideoFrame(uri.toString(),
								holder.iconView, ((SearchActivity) activityRef.get()).videoOptions, position, null);
						}
					} else if (fi.type == 35) {
						if (fi.apkIcon != null) {
							holder.iconView.setImageDrawable(fi.apkIcon);
						} else {
							holder.iconView.setImageDrawable(thumbnails.mApkFileDrawable);
							if (activityRef.get() != null) {
								((SearchActivity) activityRef.get()).thumbnailLoader.displayApkIcon(null,
									((SearchActivity) activityRef.get()).getPackageManager(), fi.path, holder.iconView, ((SearchActivity) activityRef.get()).imageOptions, position, null);
							}
						}

					} else {
						// All other types get the drawable that FileThumbNail maps to the type.
						thumbnails.setImageDrawable(holder.iconView, fi.type);
					}
				}


				// The full-name layout shortens names longer than fileNameDisplayMaxLen. With a
				// limit of 20, a 25-character name becomes its first 20 characters plus "...". A
				// limit of 0 or less turns shortening off.
				if (viewLayout == 1) {
					String fname = fi.name;
					if (AppSettings.getInstance().fileNameDisplayMaxLen > 0) {
						if (fname != null && fname.length() > AppSettings.getInstance().fileNameDisplayMaxLen) {
							fname = fname.substring(0, AppSettings.getInstance().fileNameDisplayMaxLen) + "...";
						}
					}
					holder.nameView.setText(fname);
				} else {
					holder.nameView.setText(fi.name);
				}

				holder.sizeView.setText(fi.sizeText);
				holder.pathView.setText(fi.path);
				holder.pathView.setSelected(true);
				// Selected rows in multi-select show the check mark, and on API 23 and later also
				// a colored foreground overlay, since View.setForeground exists from that level.
				// Other rows clear both, so a recycled row never keeps a stale overlay.
				if (activityRef.get() != null && ((SearchActivity) activityRef.get()).multiSelectMode && fi.selected) {
					holder.checkView.setVisibility(View.VISIBLE);
					final int itemSelectedColor = ContextCompat.getColor((Context) activityRef.get(), R.color.file_selected_overlay);
					if (Build.VERSION.SDK_INT >= 23) {
						layout.setForeground(new ColorDrawable(itemSelectedColor));
					}
				} else {
					holder.checkView.setVisibility(View.GONE);
					if (Build.VERSION.SDK_INT >= 23) {
						layout.setForeground(null);
					}
				}

			}
			return layout;
		}
	}

	/**
	 * Builds the settings dialog from the current searchOptions. OK writes the choices back into
	 * that object and persists them on the task queue. The dialog starts no search, so the new
	 * settings apply to the next one. summaryShown is reset so the next search shows the summary
	 * again.
	 */
	private void showSearchSettings() {
		hideKeyboard(searchInput);
		backPressedOnce = false;
		String title = getString(R.string.search_search_setting);
		ScrollView panel = (ScrollView) inflater.inflate(R.layout.search_dialog, null, false);

		final LinearLayout linear = (LinearLayout) panel.findViewById(R.id.search_dlg_linear);
		final AlertDialog.Builder builder = new RoundCornerAlertBuilder(SearchActivity.this);
		builder.setTitle(title);

		// Type
		final int initialType = typeToSpinnerIndex(searchOptions.fileType);
		final Spinner typeSpinner = (Spinner) linear.findViewById(R.id.selectMediaTypeSpn);
		IcsSpinnerAdapter spinnerAdapter = new IcsSpinnerAdapter(this, android.R.layout.simple_spinner_item, searchTypeNames);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
		spinnerAdapter.setDarkTheme(lightTheme);
		typeSpinner.setAdapter(spinnerAdapter);
		typeSpinner.setSelection(initialType);
		typeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		// Folder
		final TextView folderTextView = (TextView) linear.findViewById(R.id.selectFolderTv);
		// rootFolder must be set here, because its path fills the folder field.
		folderTextView.setText(searchOptions.rootFolder.getAbsolutePath());
		folderTextView.setSelected(true);

		// Begin, contains, end
		final RadioGroup textPartGroup = (RadioGroup) linear.findViewById(R.id.searchTextPartRG);
		switch (searchOptions.matchMode) {
			case BEGIN:
				textPartGroup.check(R.id.beginRB);
				break;
			case CONTAINS:
				textPartGroup.check(R.id.containsRB);
				break;
			case END:
				textPartGroup.check(R.id.endRB);
				break;
			default:
				break;
		}

		final CheckBox includeSubFolderBox = (CheckBox) linear.findViewById(R.id.includeSubFolderCk);
		includeSubFolderBox.setChecked(searchOptions.searchSubfolders);

		// Files and folders
		final RadioGroup targetGroup = (RadioGroup) linear.findViewById(R.id.targetRG);
		// If neither flag is set, no radio button is checked, and OK then leaves both flags as
		// they were.
		if (searchOptions.includeFiles && searchOptions.includeFolders) {
			targetGroup.check(R.id.allRB);
		} else if (searchOptions.includeFiles) {
			targetGroup.check(R.id.fileRB);
		} else if (searchOptions.includeFolders) {
			targetGroup.check(R.id.folderRB);
		}

		final CheckBox fileSizeLimitBox = (CheckBox) linear.findViewById(R.id.fileSizeLimitChk);
		final EditText minSizeEdit = (EditText) linear.findViewById(R.id.minFileSizeEd);
		final EditText maxSizeEdit = (EditText) linear.findViewById(R.id.maxFileSizeEd);

		// Size limits are stored in KB. A negative stored value leaves its field empty, and both
		// fields stay disabled while the checkbox is off.
		boolean useSizeLimit = AppPrefs.getBooleanOr(this, "SEARCH_USE_FILESIZE_LIMIT_KEY", false);
		int minSize = AppPrefs.getIntOr(this, "SEARCH_FILESIZE_MIN_SIZE_KEY", 0);
		int maxSize = AppPrefs.getIntOr(this, "SEARCH_FILESIZE_MAX_SIZE_KEY", 0);
		if (useSizeLimit) {
			fileSizeLimitBox.setChecked(true);
			minSizeEdit.setEnabled(true);
			maxSizeEdit.setEnabled(true);
			if (minSize >= 0) {
				minSizeEdit.setText(String.valueOf(minSize));
			}
			if (maxSize >= 0) {
				maxSizeEdit.setText(String.valueOf(maxSize));
			}
		} else {
			fileSizeLimitBox.setChecked(false);
			minSizeEdit.setEnabled(false);
			maxSizeEdit.setEnabled(false);
		}

		fileSizeLimitBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (fileSizeLimitBox.isChecked()) {
					minSizeEdit.setEnabled(true);
					maxSizeEdit.setEnabled(true);
				} else {
					minSizeEdit.setEnabled(false);
					maxSizeEdit.setEnabled(false);
				}
			}
		});

		final Button folderSelBtn = (Button) linear.findViewById(R.id.selectFolderBtn);
		folderSelBtn.setOnClickListener(new SearchActivity.SelectFolderListener(SearchActivity.this, folderTextView));

		// Only the positive button does work; the negative button just lets the dialog close.
		DialogInterface.OnClickListener dlgBtnClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						// The folder text is taken as typed or as returned by the folder chooser,
						// with no existence check here.
						searchOptions.rootFolder = new File(folderTextView.getText().toString());
						searchOptions.searchSubfolders = includeSubFolderBox.isChecked();
						int selectedTarget = targetGroup.getCheckedRadioButtonId();
						switch (selectedTarget) {
							case R.id.allRB:
								searchOptions.includeFiles = true;
								searchOptions.includeFolders = true;
								break;
							case R.id.fileRB:
								searchOptions.includeFiles = true;
								searchOptions.includeFolders = false;
								break;
							case R.id.folderRB:
								searchOptions.includeFiles = false;
								searchOptions.includeFolders = true;
								break;
						}
						// If no match radio is checked, the previous match mode stays.
						int activeId = textPartGroup.getCheckedRadioButtonId();
						switch (activeId) {
							case R.id.beginRB:
								searchOptions.matchMode = FileSearcher.MatchMode.BEGIN;
								break;
							case R.id.containsRB:
								searchOptions.matchMode = FileSearcher.MatchMode.CONTAINS;
								break;
							case R.id.endRB:
								searchOptions.matchMode = FileSearcher.MatchMode.END;
								break;
						}
						final boolean checked = fileSizeLimitBox.isChecked();
						int minSize = 0;
						int maxSize = 0;
						// Blank or unparsable entries count as 0. KB become bytes, so min 100 and
						// max 500 give 102400 and 512000. A max that is not above the min, such as
						// 100 and 100, sets both to 0, which disables the filter. The raw typed
						// numbers are what get saved, and loadSearchOptions applies the same rule
						// again.
						if (checked) {
							String strMin = minSizeEdit.getText().toString().trim();
							if (strMin.length() > 0) {
								try {
									minSize = Integer.parseInt(strMin);
								} catch (Exception e) {
									LogUtil.e(e);
									minSize = 0;
								}
							}
							String strMax = maxSizeEdit.getText().toString().trim();
							if (strMax.length() > 0) {
								try {
									maxSize = Integer.parseInt(strMax);
								} catch (Exception e) {
									LogUtil.e(e);
									maxSize = 0;
								}
							}
							if (minSize > 0) {
								searchOptions.minSize = minSize * 1024L;
							} else {
								searchOptions.minSize = 0;
							}
							if (maxSize > 0) {
								if (maxSize > minSize) {
									searchOptions.maxSize = maxSize * 1024L;
								} else {
									searchOptions.maxSize = 0;
									searchOptions.minSize = 0;
								}
							} else {
								searchOptions.maxSize = 0;
							}
						} else {
							searchOptions.minSize = 0;
							searchOptions.maxSize = 0;
						}
						// Spinner row 0 (manual) maps to type -1.
						if (typeSpinner.getSelectedItemPosition() != -1) {
							searchOptions.fileType = spinnerIndexToType(typeSpinner.getSelectedItemPosition());
						}
						final int fmin = minSize;
						final int fmax = maxSize;
						// The preferences are written off the UI thread on the shared task queue,
						// and the values are read from searchOptions when the job runs. Scope is
						// stored as 0 for both, 2 for files only and 1 for folders only, which
						// loadSearchOptions decodes. The match mode is stored by ordinal.
						ImageViewerApp.getTaskQueue().execute(new Runnable() {
							@Override
							public void run() {
								if (isFinishing()) {
									return;
								}
								AppPrefs prefs = AppPrefs.getInstance();
								prefs.setSearchSubfolder(SearchActivity.this, searchOptions.searchSubfolders);
								prefs.setSearchFolder(SearchActivity.this, searchOptions.rootFolder.getAbsolutePath());
								int searchScope = 0;
								if (searchOptions.includeFiles && searchOptions.includeFolders) {
									searchScope = 0;
								} else if (searchOptions.includeFiles) {
									searchScope = 2;
								} else if (searchOptions.includeFolders) {
									searchScope = 1;
								}
								AppPrefs.setIntPref(SearchActivity.this, "SEARCH_FILENAME_OPTION", searchOptions.matchMode.ordinal());
								AppPrefs.getInstance().setSearchScope(SearchActivity.this, searchScope);
								AppPrefs.setBooleanPref(SearchActivity.this, "SEARCH_USE_FILESIZE_LIMIT_KEY", checked);
								AppPrefs.setIntPref(SearchActivity.this, "SEARCH_FILESIZE_MIN_SIZE_KEY", fmin);
								AppPrefs.setIntPref(SearchActivity.this, "SEARCH_FILESIZE_MAX_SIZE_KEY", fmax);
								// The type is stored as its spinner index, and loadSearchOptions
								// converts it back with spinnerIndexToType.
								AppPrefs.getInstance().setSearchType(SearchActivity.this, typeToSpinnerIndex(searchOptions.fileType));
							}
						});

						break;
				}
			}
		};
		builder.setPositiveButton(R.string.ok, dlgBtnClick);
		builder.setNegativeButton(R.string.cancel, dlgBtnClick);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});

		builder.setView(panel);
		if (lightTheme) {
			builder.setIcon(DialogHelper2.getInfoIcon(2));
		} else {
			builder.setIcon(DialogHelper2.getInfoIcon(0));
		}
		builder.show();
		summaryShown = false;
	}


	/**
	 * Entries that no longer exist get no menu. Files get multi-select (92) and the open, send and
	 * locate actions. Delete and rename appear only when the path is both readable and writable.
	 * Ids 16 to 27 fall in the listener's 0x10 single-item group, and 80 and 92 fall in the 0x50
	 * group. The logo comes from the adapter's default drawables.
	 */
	private void showItemMenu(FileItem item, int position) {
		dismissContextMenu();
		File f = new File(item.path);
		if (!f.exists()) {
			return;
		}

		ArrayList menuList = new ArrayList();
		if (f.isFile()) {
			menuList.add(new MenuItem2(getString(R.string.menu_item_multisel), 92, (BitmapDrawable) ContextCompat.getDrawable(this, R.drawable.ic_select_mode), null));
		}
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_copy), 16, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_move), 17, null, null));
		if (f.canRead() && f.canWrite()) {
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_delete), 19, null, null));
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_rename), 20, null, null));
		}
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_detail), 21, null, null));

		if (f.isFile()) {
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_openas), 22, null, null));

			menuList.add(new MenuItem2(getString(R.string.popup_menitem_sendto), 23, null, null));
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_sendto_all), 80, null, null));
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_openfilepos), 27, null, null));
		}

		contextMenu.setTitleText(f.getName());
		BitmapDrawable drawable = null;
		if (f.isFile()) {
			drawable = adapter.thumbnails.mDefaultFileDrawable;
		} else if (f.isDirectory()) {
			drawable = adapter.thumbnails.mFolderDrawable;
		} else {
			drawable = adapter.thumbnails.mUnknownDrawable;
		}
		contextMenu.setLogo(drawable);
		if (f.isFile()) {
			contextMenu.setFile(item.file);
		}
		// Nothing is shown while the activity is finishing, and a failure in show is only logged.
		if (!isFinishing()) {
			contextMenu.setTitleBarShown(true);

			contextMenu.setItems(menuList);
			contextMenu.setTag(item);
			contextMenu.scrollToTop();
			try {
				contextMenu.show();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

	}

	/**
	 * Builds a multi-line summary of folder, subfolder flag, type, match rule with keyword, and
	 * size range. Type -1 adds no type line. With only a minimum of 102400 bytes, the size line
	 * ends in " ~ " with nothing after it. Pending croutons are cancelled so this notice shows at
	 * once. Errors are logged and no notice appears.
	 */
	private void showSearchSummary() {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("· " + getString(R.string.search_folder) + " " + searchOptions.rootFolder.getAbsolutePath());
			if (searchOptions.searchSubfolders) {
				sb.append("\n");
				sb.append("(" + getString(R.string.search_include_sub_folder) + ")");
			}
			sb.append("\n");
			switch (searchOptions.fileType) {
				case 1:
					sb.append("· " + getString(R.string.search_search_type));
					sb.append(getString(R.string.search_type_image));
					sb.append("\n");
					break;
				case 2:
					sb.append("· " + getString(R.string.search_search_type));
					sb.append(getString(R.string.search_type_music));
					sb.append("\n");
					break;
				case 3:
					sb.append("· " + getString(R.string.search_search_type));
					sb.append(getString(R.string.search_type_video));
					sb.append("\n");
					break;
				case 0:
					sb.append("· " + getString(R.string.search_search_type));
					sb.append(getString(R.string.search_type_text));
					sb.append("\n");
					break;
			}
			switch (searchOptions.matchMode) {
				case BEGIN:
					sb.append("· " + getString(R.string.search_begin_with) + " " + searchOptions.keyword);
					break;
				case CONTAINS:
					sb.append("· " + getString(R.string.search_contains_with) + " " + searchOptions.keyword);
					break;
				case END:
					sb.append("· " + getString(R.string.search_end_with) + " " + searchOptions.keyword);
					break;
				default:
					break;
			}
			if (searchOptions.minSize > 0 || searchOptions.maxSize > 0) {
				StringBuilder sb2 = new StringBuilder();
				sb2.append(getString(R.string.file_size) + ": ");
				if (searchOptions.minSize > 0) {
					sb2.append(Formatter.formatFileSize(this, searchOptions.minSize));
				}
				sb2.append(" ~ ");
				if (searchOptions.maxSize > 0) {
					sb2.append(Formatter.formatFileSize(this, searchOptions.maxSize));
				}
				sb.append("\n");
				sb.append("· " + sb2.toString());
			}

			Crouton.cancelAllCroutons();
			CroutonHelper.INSTANCE.show(this, sb.toString());
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}


	/**
	 * Any earlier execution task is stopped first. A non-null result is opened either in the file
	 * browser after confirmation (when zipped) or in the relative viewer. A null result does
	 * nothing.
	 */
	private void executeFile(FileItem item) {
		if (execTask != null) {
			execTask.stopTask();
		}

		execTask = new ExeFileExecuteTask(item, new ExeFileExecuteTask.ExecuteListener() {

			@Override
			public void onShow() {
			}

			@Override
			public void onResult(boolean zipped, Object result) {
				if (result != null) {
					FileItem fi = (FileItem) result;
					try {
						if (zipped) {
							openFolder(fi.file);
						} else {
							Util.startRelativeViewer(SearchActivity.this, fi.file, false);
						}
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}

			@Override
			public void onHide() {
			}
		});
		execTask.startTask(new Void[]{null});
	}

	/**
	 * Rebuilds searchOptions from preferences. The defaults are CONTAINS matching, files and
	 * folders, spinner row 0 (type -1), the external storage root, and subfolders included. A
	 * stored match ordinal that is neither BEGIN nor END falls back to CONTAINS, and an unknown
	 * scope means both. The keyword starts empty and the sort order is NAME_ASC.
	 */
	private void loadSearchOptions() {
		String folderPath;
		String name;
		FileSearcher.SortOrder sortOrder;
		boolean includeSubfolder;
		boolean includeFile;
		boolean includeFolder;
		int searcheType;
		int inputFilerOption;

		name = "";
		sortOrder = FileSearcher.SortOrder.NAME_ASC;
		inputFilerOption = AppPrefs.getIntOr(this, "SEARCH_FILENAME_OPTION", FileSearcher.MatchMode.CONTAINS.ordinal());
		FileSearcher.MatchMode filerOption;
		if (inputFilerOption == FileSearcher.MatchMode.BEGIN.ordinal()) {
			filerOption = FileSearcher.MatchMode.BEGIN;
		} else if (inputFilerOption == FileSearcher.MatchMode.END.ordinal()) {
			filerOption = FileSearcher.MatchMode.END;
		} else {
			filerOption = FileSearcher.MatchMode.CONTAINS;
		}

		int searchScope = AppPrefs.getInstance().getSearchScope(this, 0);
		switch (searchScope) {
			case 0:
				includeFile = true;
				includeFolder = true;
				break;
			case 1:
				includeFile = false;
				includeFolder = true;
				break;
			case 2:
				includeFile = true;
				includeFolder = false;
				break;
			default:
				includeFile = true;
				includeFolder = true;
				break;
		}
		searcheType = spinnerIndexToType(AppPrefs.getInstance().getSearchType(this, 0));
		folderPath = AppPrefs.getInstance().getSearchFolder(this, Environment.getExternalStorageDirectory().getAbsolutePath());
		File srcFile = new File(folderPath);

		boolean useFilesizeFilter = AppPrefs.getBooleanOr(this, "SEARCH_USE_FILESIZE_LIMIT_KEY", false);
		int minSizeKb = AppPrefs.getIntOr(this, "SEARCH_FILESIZE_MIN_SIZE_KEY", 0);
		int maxSizeKb = AppPrefs.getIntOr(this, "SEARCH_FILESIZE_MAX_SIZE_KEY", 0);
		long minFilesize = 0;
		long maxFilesize = 0;
		// Same KB rule as the settings dialog: for example, min 100 and max 50 give 0 and 0, so
		// there is no size filter.
		if (useFilesizeFilter) {
			if (minSizeKb > 0) {
				minFilesize = minSizeKb * 1024L;
			}
			if (maxSizeKb > 0) {
				if (maxSizeKb > minSizeKb) {
					maxFilesize = maxSizeKb * 1024L;
				} else {
					minFilesize = 0;
					maxFilesize = 0;
				}
			}
		}

		includeSubfolder = AppPrefs.getInstance().getSearchSubfolder(this, true);
		searchOptions = new SearchOptions(name, false, searcheType, false, srcFile,
				includeSubfolder, filerOption, sortOrder, includeFile, includeFolder, minFilesize, maxFilesize);
	}

	/**
	 * Created in onCreate, so it runs on the main thread's looper. Messages are ignored once the
	 * activity has been collected or is finishing, and any exception while handling one is logged.
	 */
	static class SearchHandler extends Handler {

		public static final int MSG_SEARCH_RESULT = 11;
		public static final int MSG_SEARCH_COUNT = 12;

		public static final int MSG_START_SEARCH = 100;
		WeakReference activityRef;

		SearchHandler(SearchActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			SearchActivity context = (SearchActivity) activityRef.get();
			if (context == null || context.isFinishing()) {
				return;
			}
			try {
				switch (msg.what) {
					// Replaces results with the finished pending list and notifies the adapter.
					// The count label changes only for a non-empty result. When 1000 or more
					// entries arrive, a toast says the result is limited to 1000. The sort button
					// is shown even for an empty result.
					case MSG_SEARCH_RESULT:
						synchronized (this) {
							context.results.clear();
							context.results.addAll(context.pendingResults);
							context.adapter.notifyDataSetChanged();
							context.adapter.setNeedsRefresh(true);
						}
						if (context.results.size() > 0) {
							int countFound = context.results.size();
							context.foundCountView.setText(String.valueOf(countFound));
						}
						msg.getData().getInt("Search_Result");

						if (context.pendingResults.size() >= 1000) {
							ToastUtil.show(context, String.format(context.getString(R.string.msg_search_result_is_limited_to_maxcount), Integer.valueOf(1000)), Toast.LENGTH_SHORT);
						}
						context.sortButton.setVisibility(View.VISIBLE);

						if (context.multiSelectMode) {
							context.popupMenuButton.setVisibility(View.VISIBLE);
						} else {
							context.popupMenuButton.setVisibility(View.GONE);
						}

						break;
					// Negative counts, such as the -1 posted by clearResults, blank the label.
					case MSG_SEARCH_COUNT:
						int cnt = msg.arg1;
						if (cnt < 0) {
							context.foundCountView.setText("");
						} else {
							context.foundCountView.setText(String.valueOf(cnt));
						}
						break;
					// obj carries the options posted by the text watcher. The running search is
					// stopped before the new one starts.
					case MSG_START_SEARCH:
						SearchOptions options = (SearchOptions) msg.obj;
						context.stopSearchTask();
						context.startSearch(options);
						break;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Leaves multi-select through the host first, then redraws the list, and also redraws the
	 * media page when it is on screen.
	 */
	final void refreshList() {
		if (multiSelectMode) {
			this.requestMultiSelectToggle();
		}

		adapter.notifyDataSetChanged();
		if (viewFlipper.getDisplayedChild() == 1) {
			if (mediaFilePage != null) {
				mediaFilePage.notifyAdapterChanged();
			}
		}
	}

	/**
	 * Resets the toolbar, leaves multi-select and clears old results before searching. When
	 * FileUtil reports no SD card, only the empty view is shown. The summary appears once until
	 * the settings dialog resets summaryShown.
	 */
	private void startSearch(final SearchOptions options) {
		sortButton.setVisibility(View.GONE);
		foundCountView.setVisibility(View.VISIBLE);
		popupMenuButton.setVisibility(View.GONE);
		backPressedOnce = false;
		if (multiSelectMode) {
			requestMultiSelectToggle();
		}
		clearResults();

		// sd카드 상태 체크
		if (!FileUtil.isSDCardAvailable()) {
			emptyView.setVisibility(View.VISIBLE);
			return;
		}
		startFileSearch(options);
		if (!summaryShown) {
			summaryShown = true;
			showSearchSummary();
		}
	}

	/**
	 * The file type comes from the searchOptions field. When the search starts from the text
	 * watcher, options is that same object. Any exception while creating or starting the task is
	 * logged and no search runs.
	 */
	private void startFileSearch(final SearchOptions options) {
		try {
			emptyView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			int searchType = searchOptions.fileType;
			searchTask = new FastLocalFileSearchTask(searchType, options, new SearchListener() {
				// Pending count messages are removed first, so only the newest count reaches the
				// label.
				@Override
				public void onCount(int count) {
					if (isFinishing()) {
						return;
					}
					handler.removeMessages(SearchHandler.MSG_SEARCH_COUNT);
					Message msg = handler.obtainMessage(SearchHandler.MSG_SEARCH_COUNT, count, 0);
					handler.sendMessage(msg);
				}

				@Override
				public void onMatch(int position, SearchOptions options1) {
					SearchNotifier.notifyResult(this, position, options1);
				}

				// Copies the final list into pendingResults, posts MSG_SEARCH_RESULT, hides the
				// progress bar through stopSearchTask, and shows the empty view when nothing
				// matched.
				@Override
				public void onFinished(ArrayList result) {
					if (isFinishing()) {
						return;
					}
					pendingResults.clear();
					pendingResults.addAll(result);

					Message msg = handler.obtainMessage(SearchHandler.MSG_SEARCH_RESULT);
					Bundle bundle = new Bundle();
					bundle.putInt("Search_Result", 0);
					msg.setData(bundle);
					handler.sendMessage(msg);
					stopSearchTask();

					if (result.size() > 0) {
						emptyView.setVisibility(View.GONE);
					} else {
						emptyView.setVisibility(View.VISIBLE);
					}

				}
			});
			searchTask.startTask(new Void[]{null});
		} catch (Exception exception) {
			LogUtil.e(exception);
		}
	}


	/**
	 * Opens the folder chooser at the path shown in the text view. If that path does not exist, it
	 * opens at the external storage root. A chosen path replaces the text, and a null result
	 * leaves it unchanged.
	 */
	static class SelectFolderListener implements View.OnClickListener {
		WeakReference activityReference;

		TextView textView;


		SelectFolderListener(SearchActivity activity, TextView view) {
			this.activityReference = new WeakReference(activity);
			this.textView = view;
		}

		@Override
		public void onClick(View view) {
			SearchActivity context = (SearchActivity) activityReference.get();
			if (context == null || context.isFinishing()) {
				return;
			}

			String sdcardPath = Environment.getExternalStorageDirectory().getPath();
			File currentFolder = new File(this.textView.getText().toString());
			if (!currentFolder.exists()) {
				currentFolder = new File(sdcardPath);
			}
			context.hideKeyboard(context.searchInput);
			new SelectFolderDialog(context, currentFolder).show(new ResultCallback2() {
				public void handleResult(String folderPath) {
					if (folderPath == null) {
						return;
					}
					textView.setText(folderPath);
				}

				@Override
				public void run(Object result) {
					handleResult((String) result);
				}
			});
		}
	}

	/**
	 * Unlike stopSearchTask, this also clears the reference.
	 */
	private void stopExecTask() {
		if (execTask != null) {
			execTask.stopTask();
			execTask = null;
		}
	}

	/**
	 * Multi-select actions, ids 48 to 52 in the listener's 0x30 group. The tag is null, so they
	 * work on the selected entries of results. Item 52's label follows allSelected.
	 */
	private void showPopupMenu() {

		dismissContextMenu();

		ArrayList menuList = new ArrayList();
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_copy), 48, null, null));
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_move), 49, null, null));
		if (allSelected) {
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_deselectall), 52, null, null));
		} else {
			menuList.add(new MenuItem2(getString(R.string.popup_menitem_selectall), 52, null, null));
		}
		menuList.add(new MenuItem2(getString(R.string.popup_menitem_delete), 51, null, null));


		contextMenu.setTitleBarShown(false);

		contextMenu.setItems(menuList);
		contextMenu.setTag(null);
		contextMenu.scrollToTop();
		contextMenu.show();
	}


	/**
	 * Renames inside the same parent folder. An existing target shows an error box worded for a
	 * file or a folder. On success the item's file, path and name are updated and the list is
	 * refreshed. A false result from renameTo changes nothing. A name that StringUtils.isNotNull
	 * rejects is ignored.
	 */
	static class RenameCallback extends ResultCallback2 {
		WeakReference activityReference;
		FileItem fileItem;

		private File file;

		RenameCallback(SearchActivity activity, File file, FileItem item) {
			this.activityReference = new WeakReference(activity);
			this.file = file;
			this.fileItem = item;
		}

		public void handleResult(String newName) {
			SearchActivity context = (SearchActivity) activityReference.get();
			if (context == null || context.isFinishing()) {
				return;
			}

			if (StringUtils.isNotNull(newName) && this.file != null) {
				try {
					File dest = new File(this.file.getParentFile(), newName);
					if (dest.exists()) {
						String msg = context.getString(R.string.msg_already_exists_cannot_rename_file);
						if (this.file.isDirectory()) {
							msg = context.getString(R.string.msg_already_exists_cannot_rename_folder);
						}
						Util.showMsgBox(context, context.getString(R.string.error_title), msg);
					} else {
						if (this.file.renameTo(dest)) {
							fileItem.file = dest;
							fileItem.path = dest.getAbsolutePath();
							fileItem.name = dest.getName();
							context.refreshList();
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}

		@Override
		public void run(Object result) {
			handleResult((String) result);
		}
	}

	/**
	 * Keeps the list, paths and indexes gathered by deleteItems, and passes the Boolean result to
	 * onItemsDeleted unless the activity is gone or finishing.
	 */
	static class TrashOrDeleteCallback extends ResultCallback2 {
		ArrayList paths;
		Vector fileList;

		ArrayList indexes;

		WeakReference activityReference;


		TrashOrDeleteCallback(SearchActivity context, Vector list, ArrayList arr, ArrayList list2) {
			this.activityReference = new WeakReference(context);
			this.fileList = list;
			this.paths = arr;
			this.indexes = list2;
		}

		@Override
		public void run(Object result) {
			SearchActivity context = (SearchActivity) activityReference.get();
			if (context == null || context.isFinishing()) {
				return;
			}

			context.onItemsDeleted(this.indexes, this.fileList, (Boolean) result);
		}
	}

	/**
	 * After a yes, switches the host to tab 10. If the current child is then a
	 * FileBrowserActivity, it opens the file's parent with the file in focus. A no, or no host,
	 * does nothing.
	 */
	public void openFolder(final File file) {
		DialogHelper2.showYesNoDialog(this, getString(R.string.explorer_confirm_open_folder),
			getString(R.string.explorer_confirm_open_folder_msg), new ResultCallback2() {
				public void handleResult(Boolean response) {
					if (response) {
						ScrollableTabActivity parent = getScrollMain();
						if (parent != null) {
							switchTab(10);
							Activity activity = parent.getLocalActivityManager().getCurrentActivity();
							if (activity != null && activity instanceof FileBrowserActivity) {
								((FileBrowserActivity) activity).openFolderWithFocus(file.getParentFile(), file, false);
							}
						}
					}
				}

				@Override
				public void run(Object result) {
					handleResult((Boolean) result);
				}
			});
	}

	/**
	 * Shares its launcher with copyItems; the false flag marks this as a move.
	 */
	public void moveItems(FileItem item, Vector fileList) {

		FileOperationLauncher.launchWithSelection(this, item, fileList, false);
	}


	/**
	 * The warning lists the characters not allowed in names. isDir stays true unless file is a
	 * regular file, so a null file or a failed check counts as a folder.
	 */
	public void renameItem(FileItem item, File file) {
		String strDlgTitle = getString(R.string.title_rename);
		String msgHint = getString(R.string.msg_enter_new_name);
		String warningMsg = getString(R.string.msg_warning_new_name);
		warningMsg = String.format(warningMsg, "/:*?<>|");

		boolean isDir = true;
		try {
			if (file != null) {
				isDir = file.isFile() ? false : true;
			}
		} catch (Exception e) {
			LogUtil.e(e);
			isDir = true;
		}
		RenameDialog rd = new RenameDialog();
		rd.show(this, strDlgTitle, msgHint, item.name, warningMsg, isDir,
			new RenameCallback(SearchActivity.this, file, item));
	}

	/**
	 * The theme must be set before super.onCreate and before the content view is inflated. Theme 1
	 * is black, 2 and 3 are white, and anything else keeps the manifest theme. The list, image
	 * options and search options are set up before the handler exists, and the text watcher needs
	 * the handler only once text changes.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		int theme = AppSettings.getInstance().appTheme;
		switch (theme) {
			case 1:
				setTheme(R.style.AppCompat_NoActionBar_Black900);
				break;
			case 2:
			case 3:
				setTheme(R.style.AppCompat_NoActionBar_White);
				break;
		}
		super.onCreate(savedInstanceState);

		lightTheme = ThemeUtil.isUsingLightTheme(this);
		if (lightTheme) {
			setContentView(R.layout.search_list_light);
		} else {
			setContentView(R.layout.search_list);
		}
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		searchTypeNames = new String[]{
			getString(R.string.search_type_manual),
			getString(R.string.search_type_image) + " (jpg, bmp, gif, png)",
			getString(R.string.search_type_music) + " (mp3)",
			getString(R.string.search_type_video) + " (mp4, avi, wmv ..)",
			getString(R.string.search_type_text) + " (text)"};


		toolbar = (Toolbar) findViewById(R.id.toolBar);
		setSupportActionBar(toolbar);

		setupGalaxyMenu();

		viewFlipper = (ViewFlipper) findViewById(R.id.viewSwitcher);

		emptyView = findViewById(R.id.emptyView);

		progressBar = (ProgressBar) findViewById(R.id.searchPb);
		progressBar.setVisibility(View.INVISIBLE);

		searchCancelButton = (ImageView) findViewById(R.id.searchCancelIv);
		searchCancelButton.setOnClickListener(this);

		searchInput = (EditText) findViewById(R.id.searchEd);
		// Every edit removes any scheduled search and stops the running one. Text with fewer than
		// 2 non-space characters stops there. For example, "a" starts nothing, while "ab" starts a
		// search 750 ms after the last keystroke, because a later edit removes the pending
		// message. The keyword is written into the shared searchOptions before it is posted.
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();

				handler.removeMessages(SearchHandler.MSG_START_SEARCH);
				stopSearchTask();
				if (text.trim().length() < 2) {
					return;
				}
				SearchOptions options = searchOptions;
				options.keyword = text;

				handler.sendMessageDelayed(handler.obtainMessage(SearchHandler.MSG_START_SEARCH,
					options), 750);

			}
		});
		searchInput.requestFocus();

		settingButton = (Button) findViewById(R.id.settingBtn);
		settingButton.setOnClickListener(this);

		sortButton = (ImageView) findViewById(R.id.searchSortIv);
		sortButton.setOnClickListener(this);

		foundCountView = (TextView) findViewById(R.id.searchFoundCntTv);
		popupMenuButton = (ImageButton) findViewById(R.id.popupMenuBtn);

		tabSelector = (SearchTabSelectorLayout) findViewById(R.id.tabSelector);

		fileSearchButton = (ViewGroup) findViewById(R.id.fileSearchSelButton);
		textSearchButton = (ViewGroup) findViewById(R.id.textSearchSelButton);
		mediaSearchButton = (ViewGroup) findViewById(R.id.mediaSearchSelButton);

		fileSearchLabel = (TextView) findViewById(R.id.fileSearchSelTv);
		textSearchLabel = (TextView) findViewById(R.id.textSearchSelTv);
		mediaSearchLabel = (TextView) findViewById(R.id.mediaSearchSelTv);

		fileSearchButton.setSelected(true);
		fileSearchLabel.setText(R.string.file_search);

		fileSearchButton.setOnClickListener(this);
		textSearchButton.setOnClickListener(this);
		mediaSearchButton.setOnClickListener(this);
		popupMenuButton.setOnClickListener(this);

		initListView();
		initImageOptions();
		loadSearchOptions();

		// Default sort: type 32 with the name and size flags on. createSorter and FileSortOrder
		// receive the same values.
		multiSelectMode = false;
		allSelected = false;
		sortType = 32;
		sortByName = true;
		sortByDate = false;
		sortBySize = true;
		sortByType = false;
		listSorter = this.createSorter(sortType, sortByName, sortByDate, sortBySize, sortByType);
		sortComparator = FileSortOrder.create(sortType, sortByDate, false, sortByName, sortByType);
		handler = new SearchHandler(this);

		AppPrefs.getIntOr(this, lastSelectedTabKey, 0);
		showMediaExplainDialog();

		// The media tab click below is programmatic, so this flag makes onClick skip the
		// notification check for that one click.
		skipNotificationCheck = true;
		mediaSearchButton.performClick();
	}

	/**
	 * Shown until it is first acknowledged. The preference is set only from the dialog's callback,
	 * and not if the activity is finishing.
	 */
	private void showMediaExplainDialog() {
		if (!AppPrefs.getBooleanOr(this, seeMediaExplainKey, false)) {
			DialogHelper2.showNotCancelableDialog(SearchActivity.this,
				getString(R.string.search_media_search),
				getString(R.string.search_expain_media_search),
				new ResultCallback2() {

					@Override
					public void run(Object result) {
						if (isFinishing()) {
							return;
						}
						AppPrefs.setBooleanPref(SearchActivity.this, seeMediaExplainKey, true);
					}
				});
		}
	}

	/**
	 * Taps on files toggle selection in multi-select mode or open the file otherwise. Taps on
	 * folders open the browser only outside multi-select. Missing paths are ignored. Long press
	 * shows an error for a missing path, the item menu for a file, and nothing for a folder, and
	 * always returns true to consume the event.
	 */
	private void initListView() {
		listView = (ListView) this.findViewById(R.id.listview);

		adapter = new DataAdapter(SearchActivity.this, R.layout.search_list_row, results);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
					FileItem item = adapter.getItem(position);
					if (item != null) {
						File f = new File(item.path);
						if (f.exists() && f.isFile()) {
							// exists
							if (multiSelectMode) {
								item.selected = !item.selected;
								adapter.notifyDataSetChanged();
								updateTitle();
							} else {
								openFile(item, f, sortComparator);
							}
						} else if (f.exists() && f.isDirectory()) {
							if (!multiSelectMode) {
								openFolderInBrowser(f);
							}
						}
					}

				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position > -1) {
					FileItem item = adapter.getItem(position);
					if (item != null) {
						File f = new File(item.path);
						if (!f.exists()) {
							Util.showMsgBox(SearchActivity.this, getString(R.string.error_title), getString(R.string.msg_file_not_exist));
						} else {
							if (f.isFile()) {
								showItemMenu(item, position);
							}
						}

					}
				}
				return true;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
								 int totalItemCount) {
			}

			// The adapter is notified when scrolling stops, or when the visible range runs past
			// the adapter count, so rows get rebound against the current list.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				try {
					int firstPosition = view.getFirstVisiblePosition();
					int childCount = view.getChildCount();
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						|| (firstPosition + childCount) > adapter.getCount()) {
						adapter.notifyDataSetChanged();
						return;
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		});
	}


	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.file_search_menu, menu);
		return true;
	}

	/**
	 * Stops the loader and tasks first, drops thumbnails and empties the list, detaches the
	 * adapter, removes queued handler messages and detaches the media page, all before
	 * super.onDestroy.
	 */
	protected void onDestroy() {
		if (adapter != null) {
			adapter.releaseThumbnails();
		}
		dismissProgress();
		if (detailTask != null) {
			detailTask.stopTask();
			detailTask = null;
		}
		stopExecTask();
		stopSearchTask();

		int len = results.size();
		for (int i = 0; i < len; i++) {
			FileItem fi = (FileItem) results.get(i);
			if (fi != null) {
				if (fi.thumbnail != null) {
					fi.thumbnail = null;
				}

			}
		}
		results.clear();
		if (adapter != null) {
			adapter.clear();
		}
		if (listView != null) {
			listView.setAdapter(null);
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);

		}
		if (mediaFilePage != null) {
			mediaFilePage.detach();
			mediaFilePage = null;
		}
		super.onDestroy();
	}


	private void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Dismisses the current dialog, then always builds a new ContextMenuDialog. The listener is
	 * created once and reused. Every menu method calls this first, so each menu starts from a
	 * fresh dialog.
	 */
	private void dismissContextMenu() {
		if (contextMenu != null) {
			try {
				contextMenu.dismiss();
			} catch (Exception e) {
				LogUtil.e(e);
			}
		}

		if (contextMenuListener == null) {
			contextMenuListener = new ResultCallback2() {
				public void handleResult(Integer menuId) {
					// A null id means the menu closed without a choice.
					if (menuId == null) {
						contextMenu.reset();
						return;
					}
					// the high nibble of a menu id selects its group
					if ((menuId & 0xf0) == 16) {
						// Single-item actions. They receive the tagged item and the whole results
						// list, so delete, copy, move and send act on selected entries as well as
						// the tagged item. Id 22 swaps in the "open as" menu and returns before
						// the final reset.
						FileItem item = (FileItem) contextMenu.getTag();
						File file = new File(item.path);

						if (19 == menuId) {
							deleteItems(item, results);
						} else if (20 == menuId) {
							renameItem(item, file);
						} else if (23 == menuId) {
							sendFiles(item, results, false);
						} else if (16 == menuId) {
							copyItems(item, results);
						} else if (17 == menuId) {
							moveItems(item, results);
						} else if (21 == menuId) {
							showDetail(item);
						} else if (22 == menuId) {
							contextMenu.reset();
							showMediaTypeMenu(item);
							return;
						} else if (27 == menuId) {
							openFileLocation(file.getParentFile(), file);
						}
					} else if ((menuId & 0xf0) == 48) {
						// Select-all (52) needs a ScrollMain ancestor. Without one it resets and
						// returns. If needed it requests multi-select, then sets every
						// non-directory entry to the opposite of allSelected and flips that flag.
						if (48 == menuId) {
							copyItems(null, results);
						} else if (49 == menuId) {
							moveItems(null, results);
						} else if (51 == menuId) {
							deleteItems(null, results);
						} else if (52 == menuId) {
							Activity parent = getParent();
							while (parent != null) {
								if (parent instanceof ScrollMain) {
									break;
								}
								parent = parent.getParent();
							}
							if (parent == null) {
								contextMenu.reset();
								return;
							}
							if (!multiSelectMode) {
								requestMultiSelectToggle();
							}
							if (results != null) {
								boolean selected = !allSelected;
								for (Iterator iter = results.iterator(); iter.hasNext(); ) {
									FileItem element = (FileItem) iter.next();
									if (element.file.isDirectory()) {
										continue;
									}
									element.selected = selected;
								}
								adapter.notifyDataSetChanged();
							}
							allSelected = !allSelected;
							updateTitle();
						}


					} else if ((menuId & 0xf0) == 64) {
						// "Open as" choices open the tagged item with the chosen viewer. The tag
						// is the item set by showMediaTypeMenu.
						FileItem item = (FileItem) contextMenu.getTag();
						File file = new File(item.path);
						if (64 == menuId) {
							Util.startTxtViewer(SearchActivity.this, file, true);
						} else if (65 == menuId) {
							Util.startImgViewer(SearchActivity.this, file, true);
						} else if (66 == menuId) {
							Util.startAudio(SearchActivity.this, file, true);
						} else if (67 == menuId) {
							Util.startVideo(SearchActivity.this, file, true);
						}
					} else if ((menuId & 0xf0) == 80) {
						// 80 sends the tagged item together with the selection, and 92 requests
						// multi-select mode.
						FileItem item = (FileItem) contextMenu.getTag();
						if (80 == menuId) {
							sendFiles(item, results, true);
						} else if (92 == menuId) {
							requestMultiSelectToggle();
						}
					}
					contextMenu.reset();
				}

				@Override
				public void run(Object result) {
					handleResult((Integer) result);
				}

			};
		}

		contextMenu = new ContextMenuDialog(this, null, contextMenuListener);
		contextMenu.getWindow().requestFeature(Window.FEATURE_LEFT_ICON);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Any key other than back resets the double-back state, so the next back press starts over.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode != KeyEvent.KEYCODE_BACK) {
			backPressedOnce = false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Close finishes and then calls CommonUtil.systemExit. Clear-history works only on pages 0 and
	 * 1 and clears the results of whichever page is shown when OK is pressed. On page 2 it does
	 * nothing but still returns true.
	 */
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			case R.id.close:
				finish();
				CommonUtil.systemExit(this);
				return true;
			case com.dalvero.myedit.R.id.info:
				Util.showAppInfoMessageBox(this);
				return true;
			case R.id.update:
				Util.goMarketForThisApp(this);
				return true;
			case R.id.deleteall:
				if (viewFlipper.getDisplayedChild() == 0 || viewFlipper.getDisplayedChild() == 1) {
					final AlertDialog.Builder dlgBuilder = new RoundCornerAlertBuilder(this)
						.setTitle(getString(R.string.notice_caption))
						.setMessage(getString(R.string.msg_clear_history))
						.setPositiveButton(getString(R.string.ok_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									int idx = viewFlipper.getDisplayedChild();
									switch (idx) {
										case 0:
											clearResults();
											break;
										case 1:
											if (mediaFilePage != null) {
												mediaFilePage.clearResults();
											}
											break;
									}
								}
							})
						.setNegativeButton(getString(R.string.cancel_btn),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.dismiss();
								}
							});
					int icon = DialogHelper2.getAlertIcon(0);
					if (ThemeUtil.isUsingLightTheme(this)) {
						icon = DialogHelper2.getAlertIcon(2);
					}
					dlgBuilder.setIcon(icon);
					dlgBuilder.show();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public boolean onPrepareOptionsMenu(android.view.Menu menu) {

		return true;
	}

	/**
	 * Dropping all handler messages cancels any search still waiting out its delay. The field
	 * loses focus, its cursor moves to the start, and the keyboard is hidden, with failures only
	 * logged.
	 */
	protected void onPause() {
		super.onPause();

		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (searchInput != null) {
			searchInput.clearFocus();
			searchInput.setSelected(false);
			if (searchInput.getText() != null && searchInput.getText().length() > 0) {
				searchInput.setSelection(0);
			}
		}

		try {
			KeyboardUtil.hideKeyBoard(this);
		} catch (Exception e) {
			LogUtil.e(e);
		}

	}

	/**
	 * Leaves multi-select, reapplies the language, and focuses the visible page. Pages 1 and 2 can
	 * only be shown after showTab has created their objects.
	 */
	protected void onResume() {
		super.onResume();
		backPressedOnce = false;
		if (multiSelectMode) {
			requestMultiSelectToggle();
		}

		Util.changeLanguage(this);

		int displayedIndex = viewFlipper.getDisplayedChild();
		switch (displayedIndex) {
			case 0:
				searchInput.requestFocus();
				break;
			case 1:
				mediaFilePage.requestSearchFocus();
				break;
			case 2:
				fileSearchPage.focusKeywordOnLoad();
				break;
		}
	}


	/**
	 * Forwards the tab id to the ScrollMain host; it does nothing when there is none.
	 */
	public void switchTab(int tab) {
		ScrollableTabActivity parent = getScrollMain();
		if (parent != null) {
			parent.setToolbarTab(tab);
		}
	}

	/**
	 * Multi-select mode and the media page each take the press first. Otherwise a second press
	 * within 2000 ms closes. For example, a press at t=0 shows the toast and records 0, a press at
	 * t=1500 closes because 0+2000 > 1500, and a press at t=2500 instead resets and shows the
	 * toast again. If super.onBackPressed throws, finish is called.
	 */
	public void onBackPressed() {
		if (multiSelectMode) {
			switchTab(13);
			return;
		}
		if (mediaFilePage != null && mediaFilePage.handleBack()) {
			return;
		}


		if (backPressedOnce && (lastBackPressTime + 2000) > System.currentTimeMillis()) {
			try {
				super.onBackPressed();
			} catch (Exception e) {
				LogUtil.e(e);
				finish();
			}
		} else {
			backPressedOnce = false;
		}

		if (!backPressedOnce) {
			backPressedOnce = true;
			ToastUtil.show(this, R.string.msg_pressed_backkey_close_wnd, Toast.LENGTH_SHORT);
			lastBackPressTime = System.currentTimeMillis();
		}
	}

	/**
	 * Tab buttons leave multi-select before switching. The sort dialog opens only when results
	 * exist. The cancel button stops the search and clears the input, which makes the text watcher
	 * stop again without searching, then blanks the count, hides sort and clears the list. After
	 * any tab click, notification settings are checked, except for the one programmatic click from
	 * onCreate.
	 */
	public void onClick(View view) {
		if (settingButton == view) {
			showSearchSettings();
		} else if (fileSearchButton == view) {
			if (multiSelectMode) {
				requestMultiSelectToggle();
			}
			selectTab(fileSearchButton.getId());
		} else if (mediaSearchButton == view) {
			if (multiSelectMode) {
				requestMultiSelectToggle();
			}
			selectTab(mediaSearchButton.getId());
		} else if (textSearchButton == view) {
			if (multiSelectMode) {
				requestMultiSelectToggle();
			}
			selectTab(textSearchButton.getId());
		} else if (sortButton == view) {
			if (results.size() == 0) {
				return;
			}
			String title = getString(R.string.sort_type);
			String message = "";
			String[] items = new String[5];
			items[0] = getString(R.string.popup_menitem_sort_default);
			items[1] = getString(R.string.popup_menitem_sort_name);
			items[2] = getString(R.string.popup_menitem_sort_date);
			items[3] = getString(R.string.popup_menitem_sort_size);
			items[4] = getString(R.string.popup_menitem_sort_type);

			boolean[] orders = new boolean[5];
			orders[0] = false;
			orders[1] = true;
			orders[2] = true;
			orders[3] = true;
			orders[4] = false;
			DialogHelper2.showSortDialog(this, title, message, sortType, items, orders, sortByDate,
				sortBySize, sortByName, sortByType, new ResultCallback2() {

					// The result array holds the sort type followed by four flags, where 1 means
					// on, in the order name, date, size, type. A result of any other length, or an
					// empty list, is ignored. The comparator is always rebuilt. The list is sorted
					// in place only when createSorter returns a sorter.
					public void handleSortResult(Integer[] result) {
						if (result == null || result.length != 5) {
							return;
						}
						if (results.size() == 0) {
							return;
						}
						sortType = result[0];
						sortByName = (result[1] == 1);
						sortByDate = (result[2] == 1);
						sortBySize = (result[3] == 1);
						sortByType = (result[4] == 1);

						synchronized (this) {
							listSorter = createSorter(sortType, sortByName, sortByDate, sortBySize, sortByType);
							sortComparator = FileSortOrder.create(sortType, sortByDate, false, sortByName, sortByType);
							if (listSorter != null) {
								listSorter.sort(results);
								adapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void run(Object result) {
						handleSortResult((Integer[]) result);
					}

				});
		} else if (popupMenuButton == view) {
			showPopupMenu();
		} else if (searchCancelButton == view) {
			stopSearchTask();
			searchInput.setText("");
			foundCountView.setText("");
			sortButton.setVisibility(View.GONE);
			clearResults();
		}
		if (fileSearchButton == view || mediaSearchButton == view || textSearchButton == view) {
			if (skipNotificationCheck) {
				skipNotificationCheck = false;
				return;
			}
			NotificationUtil.checkAndRedirectIfNotificationsDisabled(this);
		}
	}

	/**
	 * Switches the host to tab 10 and, if the current child is then a FileBrowserActivity, opens
	 * the folder there.
	 */
	public void openFolderInBrowser(File file) {
		KeyboardUtil.hideKeyBoard(this);
		ScrollableTabActivity parent = getScrollMain();
		if (parent != null) {
			switchTab(10);
			Activity activity = parent.getLocalActivityManager().getCurrentActivity();
			if (activity != null && activity instanceof FileBrowserActivity) {
				((FileBrowserActivity) activity).openFolder(file, false);
			}
		}
	}

	/**
	 * Same tab switch as openFolderInBrowser, but opens folder with target in focus.
	 */
	public void openFileLocation(File folder, File target) {
		ScrollableTabActivity parent = getScrollMain();
		if (parent != null) {
			switchTab(10);
			Activity activity = parent.getLocalActivityManager().getCurrentActivity();
			if (activity != null && activity instanceof FileBrowserActivity) {
				((FileBrowserActivity) activity).openFolderWithFocus(folder, target, false);
			}
		}
	}

	/**
	 * Dispatch depends on the check order. Exact 32 goes to the SWF viewer before the group tests.
	 * The 0x10, 0x30 and 0x40 groups go to the image, audio and video viewers, and 0x50 goes to
	 * openFolder. 96 and 97 use the internal text viewer, and the rest of 0x60 the external one,
	 * so 98 goes external. Then 33 PDF, 35 APK, 36 HTML, 144 executeFile. Anything else uses the
	 * code viewer when enabled and supported, otherwise the relative viewer.
	 */
	public void openFile(FileItem item, File file, FileSortOrder sortOrder) {
		KeyboardUtil.hideKeyBoard(this);
		final int itemType = item.type;
		if (itemType == 32) {
			Util.startSwfViewer(this, file, true);
		} else if ((itemType & 0xf0) == 16) {
			Util.startImgViewer(SearchActivity.this, file, sortOrder, true, null);
		} else if ((itemType & 0xf0) == 48) {
			Util.startAudio(SearchActivity.this, file, true);
		} else if ((itemType & 0xf0) == 64) {
			Util.startVideo(SearchActivity.this, file, true);
		} else if ((itemType & 0xf0) == 80) {
			openFolder(file);
		} else if (itemType == 96 || itemType == 97) {
			Util.startTxtViewer(this, file, true);
		} else if ((itemType & 0xf0) == 96) {
			Util.startExternalTxtViewer(this, file, itemType, true);
		} else if (itemType == 33) {
			Util.startPdfViewer(this, file, true);
		} else if (itemType == 35) {
			Util.startApk(this, file, false);
		} else if (itemType == 36) {
			Util.startHtmlViewer(this, file, false);
		} else if (itemType == 144) {
			executeFile(item);
		} else {
			if (AppSettings.getInstance().useCodeViewer && Util.isSupportedCodeFile(FileUtil.getExtension(file))) {
				checkEncodingAndView(file);
			} else {
				Util.startRelativeViewer(SearchActivity.this, file, true);
			}
		}
	}

	/**
	 * Walks up the parent chain to the first ScrollMain, and returns null when the activity is not
	 * hosted in one.
	 */
	public ScrollMain getScrollMain() {
		Activity parent = getParent();
		while (parent != null) {
			if (parent instanceof ScrollMain) {
				return (ScrollMain) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public void hideKeyboard(EditText editText) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Type 32 builds a sorter that also honors byType. Types 33 and 34 use the plain factory, and
	 * 35 forces the date flag on. Any other type returns null, which the sort callback treats as
	 * "leave the order unchanged".
	 */
	public ListSorter createSorter(int type, boolean name,
									  boolean date, boolean size, boolean byType) {
		ListSorter sorter = null;
		switch (type) {
			case 32:
				sorter = ListSorter.createWithTypeOrder(32, date, size, name, byType);
				break;
			case 33:
				sorter = ListSorter.create(33, date, size, name);
				break;
			case 34:
				sorter = ListSorter.create(34, date, size, name);
				break;
			case 35:
				sorter = ListSorter.create(35, true, size, name);
				break;
			default:
				break;
		}
		return sorter;
	}


	/**
	 * Checks the file's encoding first and opens the code viewer with the detected encoding. An
	 * encoding that StringUtils.isNotNull rejects, or a finishing activity, opens nothing.
	 */
	public void checkEncodingAndView(File file) {
		encodingTask = new EncodingCheckerTask(this, file, new ResultCallback2() {
			public void handleResult(String encoding) {
				if (SearchActivity.this.isFinishing()) {
					return;
				}
				if (StringUtils.isNotNull(encoding)) {
					Util.startCodeViewer(SearchActivity.this, file, encoding, true);
				}
			}

			@Override
			public void run(Object result) {
				handleResult((String) result);
			}
		});
		encodingTask.startCheck();
	}

	// asks the hosting tab activity to switch multi-select mode
	public void requestMultiSelectToggle() {
		// Flipping the flag happens in toggleMultiSelect, not here. This only forwards tab id 13
		// to the host, and does nothing without a ScrollMain host.
		switchTab(13);
	}

	/**
	 * Flips the flag and returns its new value. Turning it off clears every selected flag and
	 * allSelected. The popup button and title change only while page 0 is shown. The media page is
	 * told the current page index and the new mode.
	 */
	public boolean toggleMultiSelect() {
		boolean wasOn = multiSelectMode;
		multiSelectMode = !wasOn;
		if (!wasOn) {
			ToastUtil.show(this, getString(R.string.msg_multi_select_on), Toast.LENGTH_SHORT);
			if (viewFlipper.getDisplayedChild() == 0) {
				popupMenuButton.setVisibility(View.VISIBLE);
			}
		} else {
			ToastUtil.show(this, getString(R.string.msg_multi_select_off), Toast.LENGTH_SHORT);
			if (viewFlipper.getDisplayedChild() == 0) {
				popupMenuButton.setVisibility(View.GONE);
			}
			if (adapter != null) {
				Iterator iter = results.iterator();
				while (iter.hasNext()) {
					((FileItem) iter.next()).selected = false;
				}
				adapter.notifyDataSetChanged();
			}
			allSelected = false;
		}
		if (viewFlipper.getDisplayedChild() == 0) {
			updateTitle();
		}
		if (mediaFilePage != null) {
			mediaFilePage.onSelectionModeChanged(viewFlipper.getDisplayedChild(), multiSelectMode);
		}
		return multiSelectMode;
	}

	public boolean isMultiSelect() {
		return multiSelectMode;
	}

	/**
	 * Selected non-directory entries are sent, plus item when it is a file not already in the
	 * list. For example, 250 selected files give 200 listed names, 250 files sent and a
	 * "...more..." line. With nothing to send, a toast appears and no dialog opens.
	 */
	public void sendFiles(FileItem item, Vector fileList, boolean sendall) {
		ArrayList fileLists = new ArrayList();
		String title =

			(sendall ? getString(R.string.popup_menitem_sendto_all)
				: getString(R.string.popup_menitem_sendto));
		StringBuilder msg = new StringBuilder(
			getString(R.string.msg_sendall_selected_files) + "\n");

		if (fileList != null) {
			for (int i = 0; i < fileList.size(); i++) {
				FileItem rm = (FileItem) fileList.get(i);
				if (rm.selected && !rm.file.isDirectory()) {
					// The message lists at most 200 names, while every path is still sent.
					// "...more..." is added once the count passes 200.
					if (fileLists.size() < 200) {
						msg.append("· " + rm.name + "\n");
					}
					fileLists.add(rm.path);
				}
			}
		}

		if (item != null) {
			if (!item.file.isDirectory()) {
				if (!fileLists.contains(item.path)) {
					msg.append(item.name + "\n");
					fileLists.add(item.path);
				}
			}
		}


		if (fileLists.size() == 0) {
			ToastUtil.show(SearchActivity.this,
				getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		if (fileLists.size() > 200) {
			msg.append("...more...\n");
		}

		ArrayList lists = new ArrayList();
		for (int i = 0; i < fileLists.size(); i++) {
			lists.add(new File((String) fileLists.get(i)));
		}
		FileSendDialog sdf = new FileSendDialog(this, lists, sendall);
		sdf.show(title, msg.toString());
	}

	public void copyItems(FileItem item, Vector fileList) {
		FileOperationLauncher.launchWithSelection(this, item, fileList, true);
	}


	/**
	 * Gathers the paths of the selected entries and of item with their list positions, plus
	 * item's path if it is not in the list.
	 */
	public void deleteItems(FileItem item, Vector fileList) {
		// Indexes are collected in ascending order, which onItemsDeleted relies on. An item that
		// is not in the list adds only its path, with no index, so only list entries are ever
		// removed. With no paths, a toast appears instead of the dialog.
		ArrayList paths = new ArrayList();
		ArrayList indexes = new ArrayList();
		if (fileList != null) {
			for (int i = 0; i < fileList.size(); i++) {
				FileItem fi = (FileItem) fileList.get(i);
				if (fi.selected || fi == item) {
					paths.add(fi.path);
					indexes.add(Integer.valueOf(i));
				}
			}
		}
		if (item != null) {
			if (!paths.contains(item.path)) {
				paths.add(item.path);
			}
		}
		if (paths.size() == 0) {
			ToastUtil.show(SearchActivity.this,
				getString(R.string.msg_noselect_file), Toast.LENGTH_SHORT);
			return;
		}

		DeleteConfirmDialog confirmDialog = new DeleteConfirmDialog(this, new org.test.flashtest.browser.TrashOrDeleteCallback(this,
			fileList, paths, indexes));
		confirmDialog.classifyPaths(paths);
		confirmDialog.showDialog();
	}

	final void onItemsDeleted(ArrayList indexes, Vector fileList, Boolean deleted) {
		// Entries are removed only when the result is true. For example, indexes 2, 5, 7 remove
		// positions 2, 4 and 5. The list is refreshed whether or not anything was deleted.
		if (deleted != null && deleted) {
			// each removal shifts the later indexes down by one
			for (int i = 0; i < indexes.size(); i++) {
				fileList.remove(((Integer) indexes.get(i)).intValue() - i);
			}
		}
		refreshList();
	}

	/**
	 * Any detail task still running is stopped before a new one starts.
	 */
	public void showDetail(FileItem item) {
		if (detailTask != null) {
			detailTask.stopTask();
		}
		detailTask = new DetailFileTask(this, item);
		detailTask.startTask(new Void[]{null});
	}

	/**
	 * Reapplies the app language after each configuration change and passes the change on to the
	 * media page if it exists.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Util.changeLanguage(this);
		if (mediaFilePage != null) {
			mediaFilePage.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Maps a search type to its spinner row: 0 to 4, and 1 to 3 to themselves. Any other type,
	 * including -1, gives row 0 (manual).
	 */
	public int typeToSpinnerIndex(int type) {
		switch (type) {
			case 0:
				return 4;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
		}
		return 0;
	}

	/**
	 * Reverse of typeToSpinnerIndex: row 4 gives 0, rows 1 to 3 map to themselves, and row 0 or
	 * any other value gives -1. A round trip such as 0 to 4 to 0 keeps the type.
	 */
	public int spinnerIndexToType(int selectedIndex) {
		switch (selectedIndex) {
			case 4:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
		}
		return -1;
	}
}
