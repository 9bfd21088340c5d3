/*
 * Shows a details dialog for a selection of several Dropbox entries: a size row, a content row and
 * a row listing their names. SizeTask runs on its own thread and adds up the selection. Each file
 * contributes its recorded size, while each folder is walked on Dropbox. The totals are posted on
 * the UI thread into the fixed rows 0 and 1 through the setters. Every close path clears the
 * dialog field and calls reset, which cancels the task and empties the lists so that late results
 * are skipped.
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

import app.dropbox.browser.DropboxHelper;
import app.dropbox.browser.FileEntry;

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

public class MultiFileDetailsDialog {

	/**
	 * Row labels; values holds the text for the same index. entries is the selection itself, which
	 * SizeTask also receives.
	 */
	private ArrayList names;
	private ArrayList values;
	private ArrayList entries;
	private LayoutInflater inflater;
	private ListView detailList;
	private AlertDialog dialog;
	private MultiDetailsAdapter adapter;
	private int sizeRow;
	private int contentRow;
	private SizeTask sizeTask;

	/**
	 * Thread that totals the selection. It keeps weak references to the activity and the owning
	 * dialog and stops as soon as either is gone, the activity is finishing or cancel was called.
	 */
	private class SizeTask extends Thread {
		WeakReference activityRef;
		WeakReference ownerRef;
		DbxClientV2 client;
		ArrayList items;
		long totalSize;
		int fileCount;
		int folderCount;
		volatile boolean cancelled;

		@SuppressWarnings("rawtypes")
		public SizeTask(Activity activity, MultiFileDetailsDialog owner, DbxClientV2 client, ArrayList items) {
			activityRef = new WeakReference(activity);
			ownerRef = new WeakReference(owner);
			this.client = client;
			this.items = items;
			cancelled = false;
		}

		/**
		 * The flag is latched once any stop condition is seen, so later checks return true without
		 * re-reading the references.
		 */
		private boolean isCancelled() {
			if (cancelled)
				return true;
			if (activityRef != null && activityRef.get() != null && !((Activity) activityRef.get()).isFinishing()) {
				if (ownerRef != null && ownerRef.get() != null) {
					return false;
				}
			}
			cancelled = true;
			return true;
		}

		/**
		 * Walks one selected folder breadth-first, adding its subfolders to folderCount and its
		 * files to fileCount and returning the summed file sizes. Deleted entries and non-folders
		 * return 0 at once. A cancel throws an Exception, which run catches and logs.
		 */
		public long calculateSize(FileEntry entry) throws Exception {
			if (isCancelled()) {
				throw new Exception("canceled by user");
			}

			if (entry.isDeleted) {
				return 0;
			}
			if (!entry.isFolder) {
				return 0;
			}

			Metadata metadata = entry.getMetadata();
			LinkedList<Metadata> folderList = new LinkedList<Metadata>();
			folderList.add(metadata);

			long totalSize = 0;
			while (!folderList.isEmpty()) {
				if (isCancelled()) {
					throw new Exception("canceled by user");
				}

				Metadata folder = folderList.poll();
				if (folder != null) {
					// Only folder metadata is ever queued, so every path listed here is a folder's
					// path.
					for (Metadata metadata2 : DropboxHelper.listFolder(client, folder.getPathLower()).getEntries()) {
						if (metadata2 instanceof DeletedMetadata)
							continue;
						if (isCancelled()) {
							throw new Exception("canceled by user");
						}
						if (metadata2 instanceof FolderMetadata) {
							folderCount++;
							folderList.add(metadata2);
						} else if (metadata2 instanceof FileMetadata) {
							fileCount++;
							totalSize += ((FileMetadata) metadata2).getSize();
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
		 * The Thread was built without a Runnable, so super.run() returns at once. Example: one
		 * 100-byte file plus one folder holding files of 30 and 40 bytes and one subfolder gives
		 * fileCount 3, folderCount 2 and a total of 170.
		 */
		@SuppressWarnings("unused")
		@Override
		public void run() {
			super.run();
			if (isCancelled()) {
				return;
			}
			totalSize = 0;
			fileCount = 0;
			folderCount = 0;
			try {
				if (((Activity) activityRef.get()).isFinishing()) {
					return;
				}
				for (Object object : items) {
					if (isCancelled()) {
						return;
					}
					FileEntry fileInfo = (FileEntry) object;
					// A selected folder counts itself and then everything under it; a selected
					// file adds its recorded size without any remote call.
					if (fileInfo.isFolder) {
						// folder
						folderCount++;
						totalSize += calculateSize(fileInfo);
					} else {
						// file
						fileCount++;
						totalSize += fileInfo.size;
					}
					try {
						// Short pause between selected items; an interrupt is only logged and the
						// loop goes on.
						Thread.sleep(10);
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
				if (isCancelled()) {
					return;
				}
				// A negative total leaves the calculating text in place.
				if (totalSize < 0) {
					return;
				}
				((Activity) activityRef.get()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (isCancelled()) {
							return;
						}
						String sizeString = Formatter.formatFileSize((Context) activityRef.get(), totalSize);
						((MultiFileDetailsDialog) ownerRef.get()).setSizeText(sizeString);
						String desc = ((Activity) activityRef.get()).getString(R.string.file_info_file) + fileCount + ", " + ((Activity) activityRef.get()).getString(R.string.file_info_folder) + folderCount;
						((MultiFileDetailsDialog) ownerRef.get()).setContentText(desc);
					}
				});
			} catch (Exception e) {
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			} finally {
				// Releases the client and the selection list on every exit path.
				client = null;
				items = null;
			}
		}
	}

	/**
	 * Same row rendering as the single-entry dialog: the key comes from names and the value from
	 * values, with blanks past the end of either list.
	 */
	private class MultiDetailsAdapter extends BaseAdapter {
		private TextView keyView;
		private TextView valueView;
		private Button changeButton;

		public MultiDetailsAdapter() {
		}

		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			if (position >= 0 && position < names.size()) {
				return names.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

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
			if (position >= 0 && position < names.size()) {
				key = (String) names.get(position);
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
	 * Cancels the size task and empties the shared lists. Because the lists are empty afterwards,
	 * the setters' bounds checks fail and no late result is written.
	 */
	private void reset() {
		detailList.setVisibility(View.INVISIBLE);
		if (sizeTask != null) {
			sizeTask.cancel();
		}
		if (names != null) {
			names.clear();
		}
		if (values != null) {
			values.clear();
		}
	}

	/**
	 * Fixed layout: size at row 0, content at row 1, and a third row with an empty key whose value
	 * lists the selected names.
	 */
	public void showMultiFileDetails(Activity activity, String title, DbxClientV2 client, ArrayList entries) {
		ArrayList names = new ArrayList();
		ArrayList values = new ArrayList();
		Drawable icon = activity.getResources().getDrawable(android.R.drawable.ic_dialog_info);

		int sizeRow = 0;
		int contentRow = 1;
		names.add(activity.getString(R.string.file_info_size));
		values.add(activity.getString(R.string.calculating));

		names.add(activity.getString(R.string.file_info_content));
		values.add("");

		StringBuilder sb = new StringBuilder();
		// At most 200 names are listed, one per line, with folders tagged. With more than 200
		// entries a more marker is appended, so 250 entries show the first 200 names followed by
		// the marker.
		for (int i = 0; i < entries.size() && i < 200; i++) {
			FileEntry entry = (FileEntry) entries.get(i);
			sb.append(entry.name);
			if (entry.isFolder)
				sb.append(" (" + activity.getString(R.string.file_info_folder) + ") ");
			if (i < entries.size() - 1)
				sb.append("\n");
		}
		if (entries.size() > 200) {
			sb.append("...more...\n");
		}

		names.add("");
		values.add(sb.toString());

		showDialog(activity, title, names, values, client, entries, icon, sizeRow, contentRow);
	}

	@SuppressWarnings("rawtypes")
	public void showDialog(Activity activity, String title, ArrayList names, ArrayList values, DbxClientV2 client, ArrayList entries, Drawable icon, int sizeRow, int contentRow) {
		this.names = names;
		this.values = values;
		this.entries = entries;
		this.sizeRow = sizeRow;
		this.contentRow = contentRow;

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout, null, false);
		detailList = (ListView) root.findViewById(R.id.detailList);
		adapter = new MultiDetailsAdapter();
		detailList.setAdapter(adapter);

		AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
		builder.setTitle(title);
		builder.setView(root);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MultiFileDetailsDialog.this.dialog = null;
				reset();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				MultiFileDetailsDialog.this.dialog = null;
				reset();
			}
		});
		builder.setIcon(icon);
		dialog = builder.show();
		// Set on the dialog that show returns; like the OK button and cancel handlers, it clears
		// the field and resets.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				MultiFileDetailsDialog.this.dialog = null;
				reset();
			}
		});
		// Started after the dialog field is assigned, so the first posted results pass the
		// setters' check.
		sizeTask = new SizeTask(activity, this, client, entries);
		sizeTask.start();

	}

	/**
	 * Runs on the UI thread from SizeTask. Nothing is written once the dialog is closed or reset
	 * has emptied the values list.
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
	 * Same guards as setContentText; it replaces the calculating text in row 0 with the formatted
	 * total.
	 */
	public void setSizeText(String text) {
		if (dialog != null) {
			if (sizeRow >= 0 && sizeRow < values.size()) {
				values.set(sizeRow, text);
				adapter.notifyDataSetChanged();
			}
		}
	}
}
