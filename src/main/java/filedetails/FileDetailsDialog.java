/*
 * Shows a dialog that lists the details of one Dropbox entry as key and value rows, then fills in
 * the slow rows from background threads. showFileDetails builds two parallel lists and records
 * which index holds the size, content and share link values. showDialog keeps those lists, shows
 * them through DetailsAdapter and starts FolderSizeTask, plus ShareLinkTask for files. The tasks
 * hold weak references to the activity and to this object, and post their results on the UI thread
 * to the setters, which overwrite one value and refresh the list. Closing the dialog clears the
 * dialog field and calls reset, so late results are dropped.
 */
package filedetails;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import settings.AppSettings;

import app.dropbox.browser.DropboxHelper;
import app.dropbox.browser.FileEntry;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class FileDetailsDialog {

	private WeakReference activityRef;
	/**
	 * Row labels; values holds the text for the same index, and both lists are shared with the
	 * adapter and the tasks' setters.
	 */
	private ArrayList entries;
	private ArrayList values;
	/**
	 * Row indices captured when the rows are built; the setters use them to find which value to
	 * overwrite.
	 */
	private int sizeRow;
	private int contentRow;
	private int permissionRow;
	private int shareLinkRow;
	private LayoutInflater inflater;
	/**
	 * Non-null only while the dialog is showing; every setter checks it, so results that arrive
	 * after closing are ignored.
	 */
	private AlertDialog dialog;
	private DetailsAdapter adapter;
	private ListView detailList;
	private FolderSizeTask folderSizeTask;
	private ShareLinkTask shareLinkTask;

	/**
	 * Builds each row from the parallel lists, using empty text for any position past the end of
	 * either list, so a list cleared by reset yields blank rows instead of exceptions.
	 */
	private class DetailsAdapter extends BaseAdapter {
		private TextView keyView;
		private TextView valueView;
		private Button changeButton;

		public DetailsAdapter() {
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < entries.size()) {
				return entries.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycles convertView when given and hides the change button on every row, since this
		 * dialog offers no edits.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup convertLayout;
			if (convertView == null) {
				convertLayout = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
				convertLayout.setTag(null);
			} else {
				convertLayout = (ViewGroup) convertView;
			}
			keyView = (TextView) convertLayout.findViewById(R.id.keyTv);
			valueView = (TextView) convertLayout.findViewById(R.id.valueTv);
			changeButton = (Button) convertLayout.findViewById(R.id.changeBtn);

			String key = "";
			if (position >= 0 && position < entries.size()) {
				key = (String) entries.get(position);
			}
			String value = "";
			if (position >= 0 && position < values.size()) {
				value = (String) values.get(position);
			}
			keyView.setText(key);
			valueView.setText(value);
			changeButton.setVisibility(View.GONE);
			return convertLayout;
		}

	}

	/**
	 * Background thread that walks a folder tree on Dropbox breadth-first, counting files and
	 * subfolders and summing file sizes, then posts the totals to the dialog.
	 */
	private static class FolderSizeTask extends Thread {
		WeakReference activityRef;
		WeakReference dialogRef;
		DbxClientV2 client;
		FileEntry rootEntry;
		long totalSize;
		int fileCount;
		int folderCount;
		private volatile boolean cancelled;

		public FolderSizeTask(Activity activity, FileDetailsDialog dialog, DbxClientV2 client, FileEntry rootEntry) {
			activityRef = new WeakReference(activity);
			dialogRef = new WeakReference(dialog);
			this.client = client;
			this.rootEntry = rootEntry;
			cancelled = false;
		}

		/**
		 * Cancelled once cancel() was called, once the activity is gone or finishing, or once the
		 * dialog object has been collected; the flag is then latched, so later checks stay true.
		 */
		private boolean isCancelled() {
			if (cancelled)
				return true;
			if (activityRef != null && activityRef.get() != null && !((Activity) activityRef.get()).isFinishing()) {
				if (dialogRef != null && dialogRef.get() != null) {
					return false;
				}
			}
			cancelled = true;
			return true;
		}

		/**
		 * Returns 0 without listing for deleted entries, and a file's own size for files. Otherwise it lists
		 * one queued folder at a time and queues its subfolders, so the root itself is not counted
		 * in folderCount. Example: a root holding files of 10 and 20 bytes and a subfolder with a
		 * 5-byte file returns 35, with fileCount 3 and folderCount 1. A cancel throws an
		 * Exception, and run catches and logs it.
		 */
		public long calculateSize(FileEntry entry) throws Exception {
			if (isCancelled()) {
				throw new Exception("canceled by user");
			}

			if (entry.isDeleted) {
				return 0;
			}
			if (!entry.isFolder) {
				if (entry.getMetadata() instanceof FileMetadata) {
					return ((FileMetadata) entry.getMetadata()).getSize();
				}
				return 0;
			}

			FolderMetadata folderMetadata = (FolderMetadata) entry.getMetadata();
			LinkedList<FolderMetadata> folderList = new LinkedList<FolderMetadata>();
			folderList.add(folderMetadata);

			long totalSize = 0;
			while (!folderList.isEmpty()) {
				if (isCancelled()) {
					throw new Exception("canceled by user");
				}

				FolderMetadata folder = folderList.poll();
				if (folder != null) {
					// Deleted entries in a listing are skipped and add nothing to the counts or
					// the total.
					for (Metadata metadata : DropboxHelper.listFolder(client, folder.getPathLower()).getEntries()) {
						if (metadata instanceof DeletedMetadata)
							continue;
						if (isCancelled()) {
							throw new Exception("canceled by user");
						}
						if (metadata instanceof FolderMetadata) {
							folderCount++;
							folderList.add((FolderMetadata) metadata);
						} else if (metadata instanceof FileMetadata) {
							fileCount++;
							totalSize += ((FileMetadata) metadata).getSize();
						}
					}
				}
			}
			return totalSize;
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * Resets the counters, runs the walk and hands the result to the UI thread. The result is
		 * checked again inside the Runnable because the dialog can close between posting it and
		 * running it.
		 */
		@Override
		public void run() {
			if (isCancelled()) {
				return;
			}
			totalSize = 0;
			fileCount = 0;
			folderCount = 0;

			try {
				totalSize = calculateSize(rootEntry);
				if (isCancelled()) {
					return;
				}
				((Activity) activityRef.get()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isCancelled()) {
							return;
						}

						if (fileCount >= 0 || folderCount >= 0) {
							String desc = ((Activity) activityRef.get()).getString(R.string.file_info_file) + fileCount + ", " + ((Activity) activityRef.get()).getString(R.string.file_info_folder) + folderCount;
							((FileDetailsDialog) dialogRef.get()).setContentText(desc);
						}

						String sizeString = Formatter.formatFileSize((Context) activityRef.get(), totalSize);
						((FileDetailsDialog) dialogRef.get()).setSizeText(sizeString);
					}
				});
			} catch (Exception e) {
				// A cancel during the walk lands here as the thrown Exception, so nothing is
				// posted and the size row keeps its calculating text.
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			} finally {
				// Drops the client reference on every exit path, whether the walk finished, was
				// cancelled or failed.
				client = null;
			}
		}

	}

	/**
	 * Background thread that fetches a shared link for the entry's path and writes it into the
	 * share link row, or a not-available text when none comes back.
	 */
	private static class ShareLinkTask extends Thread {
		WeakReference activityRef;
		WeakReference dialogRef;
		DbxClientV2 client;
		FileEntry rootEntry;
		String link;

		private boolean cancelled;

		public ShareLinkTask(Activity activity, FileDetailsDialog dialog, DbxClientV2 client, FileEntry rootEntry) {
			activityRef = new WeakReference(activity);
			dialogRef = new WeakReference(dialog);
			this.client = client;
			this.rootEntry = rootEntry;
			cancelled = false;
		}

		private boolean isCancelled() {
			if (cancelled)
				return true;
			if (activityRef != null && activityRef.get() != null && !((Activity) activityRef.get()).isFinishing()) {
				if (dialogRef != null && dialogRef.get() != null) {
					return false;
				}
			}
			cancelled = true;
			return true;
		}

		public void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			if (isCancelled()) {
				return;
			}
			try {
				StringBuilder start = new StringBuilder();
				StringBuilder end = new StringBuilder();
				// The helper fills two builders, but only the first one becomes the shown link.
				DropboxHelper.fetchSharedLink(client, rootEntry.pathLower, start, end);
				link = start.toString();
				if (isCancelled()) {
					return;
				}

				((Activity) activityRef.get()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isCancelled()) {
							return;
						}
						// When StringUtils.isNotNull rejects the link, the row shows the
						// not-available abbreviation instead of staying blank.
						if (StringUtils.isNotNull(link)) {
							((FileDetailsDialog) dialogRef.get()).setShareLinkText(link);
						} else {
							((FileDetailsDialog) dialogRef.get()).setShareLinkText(((Activity) activityRef.get()).getString(R.string.not_available_abbreviation));
						}
					}
				});
			} catch (DbxException e) {
				// Only DbxException is caught here; on that path the share link row keeps its
				// empty value.
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Runs on every close path, and may run more than once because the OK button and cancel are
	 * followed by dismiss; cancelling and clearing again is harmless. Emptying the shared lists
	 * blanks the rows and makes every setter's bounds check fail, so late task results are
	 * skipped.
	 */
	private void reset() {
		detailList.setVisibility(View.INVISIBLE);
		if (folderSizeTask != null) {
			folderSizeTask.cancel();
		}
		if (shareLinkTask != null) {
			shareLinkTask.cancel();
		}
		if (entries != null) {
			entries.clear();
		}
		if (values != null) {
			values.clear();
		}
	}

	/**
	 * Rows in order are path, name, date (files only), size, content, a fixed permission text, and
	 * share link (files only). For a folder the size row is 2 and the content row is 3; for a file
	 * they are 3 and 4, with the share link at 6.
	 */
	public void showFileDetails(Activity activity, DbxClientV2 client, FileEntry rootEntry) {
		Drawable icon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_info);
		String title = activity.getString(R.string.folder_details);
		ArrayList entries = new ArrayList();
		ArrayList values = new ArrayList();

		String date = "";
		// A missing modified time leaves the date row empty rather than failing to format.
		if (rootEntry.modified != null) {
			date = AppSettings.DATE_FORMAT.format(rootEntry.modified);
		}
		int sizeRow = 0;
		int contentRow = 0;
		int permissionRow = 0;
		// Stays 0 for folders; showDialog reads 0 as no share link row, which is safe because
		// index 0 always holds the path.
		int shareLinkRow = 0;

		entries.add(activity.getString(R.string.file_info_path));
		values.add(rootEntry.pathLower);
		entries.add(activity.getString(R.string.file_info_name));
		values.add(rootEntry.name);
		if (rootEntry.getMetadata() instanceof FileMetadata) {
			entries.add(activity.getString(R.string.file_info_date));
			values.add(date);
		}
		sizeRow = entries.size();
		entries.add(activity.getString(R.string.file_info_size));
		values.add(activity.getString(R.string.calculating));
		contentRow = entries.size();
		entries.add(activity.getString(R.string.file_info_content));
		values.add("");
		permissionRow = entries.size();
		entries.add(activity.getString(R.string.file_info_permission));
		values.add("drw");
		if (rootEntry.getMetadata() instanceof FileMetadata) {
			shareLinkRow = entries.size();
			entries.add(activity.getString(R.string.share_link));
			values.add("");
		}
		showDialog(activity, client, rootEntry, title, entries, values, icon, sizeRow, contentRow, permissionRow, shareLinkRow);
	}

	/**
	 * Shows the dialog with the given rows and starts the background tasks
	 * that fill in the size, content and share link rows.
	 */
	public void showDialog(Activity activity, DbxClientV2 client, FileEntry rootEntry, String dialogTitle, ArrayList entries, ArrayList values, Drawable icon, int sizeRow, int contentRow, int permissionRow, int shareLinkRow) {
		// The lists and row indices must be stored before the tasks start, since the setters read
		// them when results come back.
		this.activityRef = new WeakReference(activity);
		this.entries = entries;
		this.values = values;
		this.sizeRow = sizeRow;
		this.contentRow = contentRow;
		this.permissionRow = permissionRow;
		this.shareLinkRow = shareLinkRow;

		// Kept in a field because the adapter inflates each row with it.
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
		detailList = (ListView) root.findViewById(R.id.detailList);
		adapter = new DetailsAdapter();
		detailList.setAdapter(adapter);

		AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
		builder.setTitle(dialogTitle);
		builder.setView(root);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The dialog field is cleared before reset, so any result posted after this point
				// is ignored by the setters.
				FileDetailsDialog.this.dialog = null;
				reset();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				FileDetailsDialog.this.dialog = null;
				reset();
			}
		});
		builder.setIcon(icon);
		// The dismiss listener can only be set on the dialog that show returns; like the other two
		// close handlers, it clears the field and resets.
		dialog = builder.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				FileDetailsDialog.this.dialog = null;
				reset();
			}
		});
		// Calculate folder size
		folderSizeTask = new FolderSizeTask(activity, this, client, rootEntry);
		// Started only after the dialog field is set, so the setters accept the first results.
		folderSizeTask.start();

		// True only for files, whose share link row index is always above 0.
		if (shareLinkRow > 0) {
			shareLinkTask = new ShareLinkTask(activity, this, client, rootEntry);
			shareLinkTask.start();
		}
	}

	/**
	 * Called on the UI thread by FolderSizeTask. It writes nothing once the dialog is closed, or
	 * when reset has emptied the values list and the row index falls out of range.
	 */
	public void setContentText(String text) {
		if (dialog != null) {
			if (contentRow >= 0 && contentRow < values.size()) {
				values.set(contentRow, text);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same guards as setContentText; it replaces the calculating text with the formatted size.
	 */
	public void setSizeText(String text) {
		if (dialog != null) {
			if (sizeRow >= 0 && sizeRow < values.size()) {
				values.set(sizeRow, text);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same guards as setContentText; this setter is only reached for files, because ShareLinkTask
	 * only starts when a share link row exists.
	 */
	public void setShareLinkText(String text) {
		if (dialog != null) {
			if (shareLinkRow >= 0 && shareLinkRow < values.size()) {
				values.set(shareLinkRow, text);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
