/*
 * Lets the user pick a .txt, .html or .xml file from device storage, and returns its absolute path
 * to the calling activity. onCreate attaches an expandable list and starts LoadFilesTask, which
 * gathers files in the background, sorts them into one group per extension and publishes them on
 * completion into the shared groups list, the childrenByGroup map and the suggestion adapter. A
 * callback then refreshes the list and expands every group. Tapping a child row or a search
 * suggestion ends the activity through returnSelectedFile.
 */
package org.test.flashtest.viewer.text.album;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import settings.AppSettings;
import app.sysinfo.StorageStats;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.customview.CustomBaseExpandableListAdapter;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ColorUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import app.filesearch.DbErrorChecks;
import app.filesearch.SearchRunner;

@TargetApi(11)
public class TextAlbumActivity extends MyAppCompatActivity {
	private final String logTag = "TextAlbumActivity";
	private AlbumListAdapter adapter;
	private ExpandableListView listView;
	private BitmapDrawable defaultIcon;
	private BitmapDrawable htmlIcon;
	private BitmapDrawable docIcon;
	private LoadFilesTask loadTask;
	private ArrayAdapterSearchView searchView;
	/**
	 * Ordered GroupItem list shown as group rows; it is filled only in LoadFilesTask.onPostExecute
	 * and read by AlbumListAdapter.
	 */
	private Vector groups = new Vector();
	/**
	 * Maps a GroupItem key ("txt", "html" or "xml") to that group's ArrayList of FileItems.
	 */
	private HashMap childrenByGroup = new HashMap();

	/**
	 * Created in setupListeners and attached to the search box in onPrepareOptionsMenu.
	 */
	private SearchAutoCompleteAdapter suggestAdapter;

	/**
	 * The caller reads the chosen path from the "selected_file_path" extra of a RESULT_OK result.
	 */
	private void returnSelectedFile(File selFile) {
		Intent data = new Intent();
		data.putExtra("selected_file_path", selFile.getAbsolutePath());
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Must run after onCreate has assigned listView, because it attaches the child-click listener
	 * to it; it also creates suggestAdapter before the menu needs it.
	 */
	private void setupListeners() {
		htmlIcon = (BitmapDrawable) getResources().getDrawable(R.drawable.file_html_icon);
		docIcon = (BitmapDrawable) getResources().getDrawable(
				R.drawable.file_doc_icon);
		defaultIcon = (BitmapDrawable) getResources().getDrawable(
				R.drawable.file_default_icon);
		suggestAdapter = new SearchAutoCompleteAdapter(this);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				FileItem item = (FileItem) adapter.getChild(groupPosition,
						childPosition);
				if (item != null) {
					returnSelectedFile(item.file);
				}
				// The activity is already finishing, so reporting the click as not consumed has no
				// further effect here.
				return false;
			}
		});
	}

	/**
	 * The callback runs only after a successful load: it arms the refresh flag, notifies, and then
	 * expands each group so every file row is visible at once.
	 */
	private void startLoading() {
		loadTask = new LoadFilesTask(new Runnable() {
			@Override
			public void run() {
				adapter.setNeedsRefresh(true);
				adapter.notifyDataSetChanged();
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					listView.expandGroup(i);
				}
			}
		});
		loadTask.startTask(new Void[] { null });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_album_acitivity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ExpandableListView) findViewById(R.id.listView);
		// The adapter is attached before setupListeners and startLoading, so both the click
		// listener and the load callback find it in place.
		adapter = new AlbumListAdapter();
		listView.setAdapter(adapter);
		setupListeners();
		startLoading();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.text_album_menu, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		// The cast requires the menu's search action view to be an ArrayAdapterSearchView.
		searchView = (ArrayAdapterSearchView) item.getActionView();
		searchView.setQueryHint(getString(R.string.search_keyword));
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stopping the task dismisses its progress dialog and makes the background work end at its
		// next stop check.
		if (loadTask != null) {
			loadTask.stopTask();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs each time the menu is prepared, so the suggestion adapter and listeners are attached to
	 * the action view found then. Submitting returns true, marking the query as handled, while
	 * text changes return false and leave them to SearchView's own handling.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_search);
		ArrayAdapterSearchView searchView = (ArrayAdapterSearchView) item.getActionView();
		searchView.setAdapter(suggestAdapter);
		searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int position, long i) {
				FileItem item = (FileItem) suggestAdapter.getItem(position);
				if (item != null) {
					returnSelectedFile(item.file);
				}
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});

		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Group rows come from groups and child rows from childrenByGroup under each group's key;
	 * group and child ids are simply their positions.
	 */
	class AlbumListAdapter extends CustomBaseExpandableListAdapter implements
			View.OnClickListener {
		private int defaultGroupColor;
		private AtomicBoolean refreshPending = new AtomicBoolean(false);
		private int accentColor = ColorUtil.getAccentColor(TextAlbumActivity.this);

		public AlbumListAdapter() {
		}

		@Override
		public void onClick(View v) {
		}

		public void setNeedsRefresh(boolean needsRefresh) {
			this.refreshPending.set(needsRefresh);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Follows the same pattern as the suggestion adapter: the flag armed by the load callback
		 * is cleared before notifying, so the nested call does not notify again.
		 */
		@Override
		public int getGroupCount() {
			boolean needsRefresh = refreshPending.get();
			if (needsRefresh) {
				refreshPending.set(false);
				this.notifyDataSetChanged();
			}
			return groups.size();
		}

		/**
		 * Returns 0 for an out-of-range position, a null group, or a key that has no list.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < groups.size()) {
					GroupItem group = (GroupItem) groups.get(groupPosition);
					if (group != null) {
						ArrayList children = (ArrayList) childrenByGroup
								.get(group.key);
						return children == null ? 0 : children.size();
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < groups.size()) {
					return groups.get(groupPosition);
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return null;
		}

		/**
		 * A negative childPosition passes the checks, throws inside get, and is caught and logged,
		 * so the result is null, just as for any other invalid position.
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			try {
				if (groupPosition >= 0 && groupPosition < groups.size()) {
					GroupItem group = (GroupItem) groups.get(groupPosition);
					if (group != null) {
						ArrayList children = (ArrayList) childrenByGroup
								.get(group.key);
						if (children != null && childPosition < children.size()) {
							return children.get(childPosition);
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			return null;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder holder = null;
			ViewGroup rowView = null;
			if (convertView == null) {
				// 새로뷰 생성
				rowView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_album_expandable_grp, parent, false);
				holder = new GroupViewHolder();
				holder.titleView = (TextView) rowView.findViewById(R.id.nameTv);
				rowView.setTag(holder);
				// The first inflated title's default text color is kept, so collapsed groups can
				// go back to it after an expanded group has shown the accent color.
				if (defaultGroupColor == 0) {
					defaultGroupColor = holder.titleView.getTextColors()
							.getDefaultColor();
				}
			} else {
				// 재활용
				rowView = (ViewGroup) convertView;
				holder = (GroupViewHolder) rowView.getTag();
			}

			GroupItem item = (GroupItem) getGroup(groupPosition);
			if (item != null) {
				boolean bExpanded = listView.isGroupExpanded(groupPosition);
				if (bExpanded) {
					holder.titleView.setTextColor(accentColor);
				} else {
					holder.titleView.setTextColor(defaultGroupColor);
				}
				holder.titleView.setText(item.title);
			}
			return rowView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildViewHolder holder = null;
			ViewGroup rowView = null;
			if (convertView == null) {
				// 새로뷰 생성
				rowView = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_album_expandable_child, parent, false);
				holder = new ChildViewHolder();

				holder.iconView = (ImageView) rowView.findViewById(R.id.fileIconIv);
				holder.nameView = (TextView) rowView.findViewById(R.id.fileNameTv);
				holder.pathView = (TextView) rowView.findViewById(R.id.filePathTv);
				holder.sizeView = (TextView) rowView.findViewById(R.id.fileSizeTv);
				holder.dateView = (TextView) rowView.findViewById(R.id.fileDateTv);

				rowView.setTag(holder);
			} else {
				// 재활용
				rowView = (ViewGroup) convertView;
				holder = (ChildViewHolder) rowView.getTag();
			}
			FileItem item = (FileItem) getChild(groupPosition, childPosition);
			if (item != null) {
				holder.nameView.setText(item.file.getName());
				if (item.file.getParentFile() != null) {
					holder.pathView.setText(item.file.getParentFile().getAbsolutePath());
				}
				holder.sizeView.setText(item.sizeText);
				holder.dateView.setText(item.dateText);
				holder.iconView.setTag(R.id.thumbImageUniversalLoader, childPosition);

				// For example, xml's 97 & 0xf0 gives 96 and gets the doc icon, while html's 36 &
				// 0xf0 gives 32, so html falls through to the exact check.
				int type = item.type;
				// 0x60 category: txt (96) and xml (97); 36: html
				if ((type & 0xf0) == 96) {
					holder.iconView.setImageDrawable(docIcon);
				} else if (type == 36) {
					holder.iconView.setImageDrawable(htmlIcon);
				} else {
					holder.iconView.setImageDrawable(defaultIcon);
				}
			}
			return rowView;
		}
	}

	class GroupViewHolder {
		TextView titleView;
	}

	class ChildViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView pathView;
		TextView sizeView;
		TextView dateView;
	}

	/**
	 * Static and public because SearchAutoCompleteAdapter casts suggestions to this type; type
	 * holds 96, 36 or 97 as set in doInBackground.
	 */
	public static class FileItem {
		File file;
		int type;
		String dateText;
		String sizeText;
	}

	/**
	 * key links the group to its list in childrenByGroup, and title is the shown label, such as
	 * "TXT (12)" for twelve text files.
	 */
	class GroupItem {
		String key;
		String title;

		public GroupItem(String key, String title) {
			this.key = key;
			this.title = title;
		}
	}

	/**
	 * Results are built in the task's own lists and copied into the activity's shared collections
	 * only in onPostExecute, so the adapter never reads a half-filled list.
	 */
	private class LoadFilesTask extends CommonTask<Void, Void, Void> {
		private ArrayList results = new ArrayList();
		private ProgressDialog progressDialog;
		private Runnable onLoaded;
		private boolean hasError = false;
		private String errorMessage = "";
		private AtomicBoolean stopped = new AtomicBoolean(false);
		private ArrayList loadedGroups = new ArrayList();
		private HashMap loadedChildren = new HashMap();
		/**
		 * The same cap is passed to whichever searcher runs.
		 */
		final int maxResults = 2000;

		public LoadFilesTask(Runnable onLoaded) {
			this.onLoaded = onLoaded;
		}

		/**
		 * True once stopTask or onPostExecute has set the flag, once the task is cancelled, or
		 * once the activity is finishing; doInBackground checks it between phases.
		 */
		private boolean __isStop() {
			return stopped.get() || isCancelled()
					|| TextAlbumActivity.this.isFinishing();
		}

		/**
		 * Builds one root directory for each storage path and hands the stopped flag to
		 * SearchRunner; the returned value is only logged.
		 */
		private int searchWithFinder(final ArrayList results) {
			int searchResult;
			List<String> lst = StorageStats.getStoragePaths(false);
			List<File> rootDirs = new ArrayList<File>();
			for (String vol : lst) {
				File file = new File(vol);
				rootDirs.add(file);
			}
			SearchRunner searchTask = new SearchRunner();
			searchResult = searchTask.collectFolders(rootDirs, results, maxResults, true, true,
					stopped);
			return searchResult;
		}

		/**
		 * Uses String.compareTo, which is case-sensitive: "Zeta.txt" sorts before "alpha.txt"
		 * because uppercase letters have lower code points.
		 */
		private void sortByName(ArrayList files) {
			Collections.sort(files, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					return compareNames((FileItem) lhs, (FileItem) rhs);
				}

				public int compareNames(FileItem a, FileItem b) {
					return a.file.getName().compareTo(b.file.getName());
				}
			});
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			if (__isStop()) {
				return null;
			}
			try {
				ArrayList files = new ArrayList();
				FileSearcher.SortOrder sortOrder = FileSearcher.SortOrder.NAME_ASC;
				int searchResult;
				// FileSearcher is used when it reports support. An IllegalArgumentException that
				// DbErrorChecks identifies as invalid column data falls back to the directory
				// search; any other one is rethrown and reaches the outer catch.
				if (FileSearcher.isSupported(TextAlbumActivity.this)) {
					try {
						FileSearcher task = new FileSearcher();
						searchResult = task.search(TextAlbumActivity.this, files, sortOrder, maxResults);
					} catch (IllegalArgumentException ex) {
						if (DbErrorChecks.isInvalidColumnDataError(ex)) {
							searchResult = searchWithFinder(files);
						} else {
							throw ex;
						}
					}
				} else {
					searchResult = searchWithFinder(files);
				}
				LogUtil.d(logTag, "searchResult=" + searchResult);

				ArrayList txtFiles = new ArrayList();
				ArrayList htmlFiles = new ArrayList();
				ArrayList xmlFiles = new ArrayList();

				// Files with any other extension get no group and no suggestion; a date that fails
				// to format is shown as empty text.
				for (File file : (ArrayList<File>) files) {
					FileItem item = new FileItem();
					item.file = file;
					try {
						DateFormat df = AppSettings.dateFormat;
						item.dateText = df.format(new Date(file.lastModified()));
					} catch (Exception e) {
						item.dateText = "";
						LogUtil.e(e);
					}
					item.sizeText = Formatter.formatFileSize(TextAlbumActivity.this, file.length());

					// Lowercasing lets "NOTES.TXT" count as "txt".
					final String ext = FileUtil.getExtension(file).toLowerCase();
					if ("txt".equals(ext)) {
						item.type = 96;
						txtFiles.add(item);
					} else if ("html".equals(ext)) {
						item.type = 36;
						htmlFiles.add(item);
					} else if ("xml".equals(ext)) {
						item.type = 97;
						xmlFiles.add(item);
					}
				}
				if (__isStop()) {
					return null;
				}
				int count;

				// A group is added only when its list is non-empty, always in the order txt, html,
				// xml, so positions shift: with no html files the groups are txt at 0 and xml at
				// 1.
				if (txtFiles.size() > 0) {
					sortByName(txtFiles);
					count = txtFiles.size();
					loadedGroups.add(new GroupItem("txt",
							String.format("TXT (%d)", count)));
					loadedChildren.put("txt", txtFiles);
				}
				if (__isStop()) {
					return null;
				}
				if (htmlFiles.size() > 0) {
					sortByName(htmlFiles);
					count = htmlFiles.size();
					loadedGroups.add(new GroupItem("html", String.format("HTML (%d)",
							count)));
					loadedChildren.put("html", htmlFiles);
				}
				if (__isStop()) {
					return null;
				}
				if (xmlFiles.size() > 0) {
					sortByName(xmlFiles);
					count = xmlFiles.size();
					loadedGroups.add(new GroupItem("xml",
							String.format("XML (%d)", count)));
					loadedChildren.put("xml", xmlFiles);
				}
				if (__isStop()) {
					return null;
				}
				// Suggestions receive the same files in the same group order and name order as the
				// list.
				this.results.addAll(txtFiles);
				this.results.addAll(htmlFiles);
				this.results.addAll(xmlFiles);

			} catch (Exception e) {
				LogUtil.e(e);
				// Only an exception with a message marks the load as failed; one without a message
				// is logged, and onPostExecute publishes whatever had been collected.
				if (StringUtils.isNotNull(e.getMessage())) {
					hasError = true;
					errorMessage = e.getMessage();
				}
			}
			return null;
		}

		/**
		 * The dialog is dismissed first, and nothing is published once the task is stopping. A
		 * failure shows the message and closes the activity. The finally block sets stopped, so a
		 * later stopTask, for example from onDestroy, does nothing.
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
				if (__isStop()) {
					return;
				}
				if (hasError && StringUtils.isNotNull(errorMessage)) {
					ToastUtil.show(TextAlbumActivity.this, errorMessage, Toast.LENGTH_LONG);
					finish();
				} else {
					suggestAdapter.updateItems(this.results);
					// Runs once per task, and startLoading is called only from onCreate, so these
					// additions are not repeated.
					groups.addAll(loadedGroups);
					childrenByGroup.putAll(loadedChildren);
					if (onLoaded != null) {
						onLoaded.run();
					}
				}
			} finally {
				this.stopped.set(true);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialogX.show(TextAlbumActivity.this, "", getString(R.string.msg_wait_a_moment));
			progressDialog.setIndeterminate(true);
			progressDialog.setCanceledOnTouchOutside(false);
			// Back can cancel the dialog but a touch outside cannot; cancelling stops the load and
			// closes the activity.
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						stopTask();
						finish();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			});
		}

		/**
		 * The flag makes repeated calls do nothing. cancel(false) does not interrupt the work, so
		 * doInBackground ends at its next __isStop check, and SearchRunner sees the same flag.
		 */
		public void stopTask() {
			if (!stopped.get()) {
				stopped.set(true);
				cancel(false);
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}
}
