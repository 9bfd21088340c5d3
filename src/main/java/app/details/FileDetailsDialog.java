/*
 * Shows a details dialog for a selection of remote file entries: a size row, a count row, and an
 * unlabeled row listing the selected names. showDetails builds the rows and hands them to
 * showDialog. showDialog stores them in fields read by DetailAdapter, shows the dialog, and starts
 * a DetailLoader thread. The loader walks the selected folders through the Drive API, then posts
 * the totals to the UI thread through setSizeText and setCountText. Closing the dialog in any way
 * clears alertDialog and calls reset, so later results are dropped.
 */
package app.details;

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

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import app.dropbox.browser.FileEntry;
import ui.DriveHelper;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.util.LogUtil;

public class FileDetailsDialog {
	
	/**
	 * Positions in values that setSizeText and setCountText overwrite; showDetails passes 0 and 1.
	 */
	private int sizeIndex;
	private int countIndex;
	private android.app.AlertDialog alertDialog;
	/**
	 * keys and values are parallel: keys[i] is the label and values[i] the text of row i, and the
	 * adapter sizes the list by keys. They are the caller's lists, so reset clears them in place.
	 */
	private ArrayList keys;
	private ArrayList values;
	private ListView detailList;
	private LayoutInflater inflater;
	private DetailAdapter adapter;
	private DetailLoader loader;
	
	private ArrayList files;
	
	/**
	 * Called when the dialog closes by OK, cancel or dismiss. Cancelling the loader stops a
	 * traversal still in progress, and clearing the lists empties the adapter's data.
	 */
	private void reset() {
		detailList.setVisibility(View.INVISIBLE);

		if (loader != null)
			loader.cancel();

		if (keys != null) keys.clear();
		if (values != null) values.clear();
	}

	/**
	 * Wraps s in single quotes and rewrites each inner quote as '\'', so a'b becomes 'a'\''b'.
	 */
	public static String quote(String s) {
		// quoteReplacement is needed because replaceAll would otherwise treat the backslash in the
		// replacement as an escape.
		return "'" + s.replaceAll("'", Matcher.quoteReplacement("'\\''")) + "'";
	}

	/**
	 * files must hold FileEntry objects. The three rows are built here; showDialog and the loader
	 * fill them in later.
	 */
	public void showDetails(Activity activity, String title, Drive driveService, ArrayList files) {

		final ArrayList keys = new ArrayList();
		ArrayList values = new ArrayList();
		int sizeIndex = 0;
		int countIndex = 1;

		Drawable dd = activity.getResources().getDrawable(android.R.drawable.ic_dialog_info);
		String calcul = activity.getString(R.string.calculating);
		String infoFolder = activity.getString(R.string.file_info_folder);
	
		// The size row starts with the calculating text and is replaced once the loader finishes.
		keys.add(activity.getString(R.string.file_info_size));
		values.add(calcul);

		
		// The count row starts empty; setCountText fills it at index 1.
		keys.add(activity.getString(R.string.file_info_content));
		values.add("");

		StringBuilder sb = new StringBuilder();
		// At most 200 names are listed; the marker below is added whenever there are more than 200
		// entries.
		for (int i = 0; i < files.size(); i++) {
			if (i >= 200)
				break;

			FileEntry f = (FileEntry) files.get(i);

			sb.append(f.name);
			if (f.isFolder) {
				sb.append(" (" + infoFolder + ") ");
			}

			// A newline follows every name except the one at the last overall index. With 250
			// entries, names 0 to 199 each end in a newline before the marker.
			if (i < files.size() - 1) {
				sb.append("\n");
			}
		}

		if (files.size() > 200) {
			sb.append("...more...\n");
		}

		// The name list goes in an unlabeled third row that the loader never updates.
		keys.add("");
		values.add(sb.toString());

		showDialog(activity, title, keys, values, driveService, files, dd, sizeIndex, countIndex);
	}
	
	/**
	 * Stores the rows and indexes in fields before the adapter is created, because the adapter
	 * reads keys and values directly.
	 */
	public void showDialog(Activity context, String title, ArrayList keys, ArrayList values, Drive driveService, ArrayList files, Drawable icon, int sizeIndex, int countIndex) {
		this.keys = keys;
		this.values = values;
		this.files = files;
		this.sizeIndex = sizeIndex;
		this.countIndex = countIndex;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup content = (ViewGroup) inflater.inflate(
				R.layout.file_details_dlg_layout, null, false);
		detailList = (ListView) content.findViewById(R.id.detailList);
		adapter = new DetailAdapter();
		detailList.setAdapter(adapter);

		android.app.AlertDialog.Builder adlg = new RoundCornerAlertBuilder(context);
		adlg.setTitle(title);
		adlg.setView(content);
		// OK, cancel and dismiss all null alertDialog before reset, which makes both setters
		// ignore results that arrive after closing.
		adlg.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						alertDialog = null;
						reset();
					}
				});
		adlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				alertDialog = null;
				reset();
			}
		});

		adlg.setIcon(icon);

		alertDialog = adlg.show();
		// The dismiss listener can only be attached to the dialog that show returns, not to the
		// builder.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				alertDialog = null;
				reset();
			}
		});

		// The size walk runs on its own thread so that network calls stay off the UI thread; its
		// results come back through runOnUiThread.
		loader = new DetailLoader(context, this, driveService, files);
		loader.start();
	}
	
	
	/**
	 * Holds the activity and the owning FileDetailsDialog only weakly, so a long traversal does
	 * not keep them alive after the screen is gone.
	 */
	private class DetailLoader extends Thread {

		WeakReference activityRef;
		WeakReference dialogRef;
		long totalSize;
		int folderCount;
		int fileCount;
		Drive drive;
		ArrayList items;
		/**
		 * volatile because cancel() is called on the UI thread while the loader thread reads the
		 * flag.
		 */
		volatile boolean canceled;
		
		public DetailLoader(Activity activity, FileDetailsDialog fileDetailsDialog, Drive driveService, ArrayList files) {
			activityRef = new WeakReference<Activity>(activity);
			dialogRef = new WeakReference<FileDetailsDialog>(fileDetailsDialog);
			drive = driveService;
			items = files;
			this.canceled = false;
		}

		/**
		 * Once true, the result stays true. It also reports a cancel when the activity is
		 * collected or finishing, or when the dialog object has been collected.
		 */
		private boolean isCanceled() {
			if (canceled) {
				return true;
			}
			
			if (activityRef==null || activityRef.get()==null || ((Activity)activityRef.get()).isFinishing()) {
				canceled = true;
				return true;
			}
			
			if (dialogRef==null || dialogRef.get()==null) {
				canceled = true;
				return true;
			}
			return false;
		}

		/**
		 * Walks one folder tree breadth-first and returns the summed size of its files. Along the
		 * way it adds each nested file and folder to fileCount and folderCount. A deleted entry or
		 * a non-folder returns 0. A cancel throws, and run's catch handles it.
		 */
		public long computeFolderSize(FileEntry rootFolder) throws Exception {

			if (isCanceled()) {
				throw new Exception("canceled by user");
			}
			if (rootFolder.isDeleted) {
				return 0;
			}
			if (rootFolder.isFolder==false) {
				return 0;
			}

			long total = 0;

			LinkedList queue = new LinkedList();
			queue.add(rootFolder);

			// keeps getting children until no more sub-directories
			while (!queue.isEmpty()) {

				//Traverse directory
				if (isCanceled()) {
					throw new Exception("canceled by user");
				}

				FileEntry folderEntry = (FileEntry) queue.poll();
				Drive.Files.List q = drive.files().list();
				// For folder id abc, the full query becomes " trashed = false  and 'abc' in
				// parents", which lists the folder's direct children that are not in the trash.
				String queryStr = quote(folderEntry.id) + " in parents";
				q.setQ(" trashed = false  and " + queryStr);
				// nextPageToken must be requested in the fields, or the paging loop below would
				// stop after the first page.
				q.setFields("nextPageToken, " + DriveHelper.fileFields());
				String pageToken = null;
				do {
					q.setPageToken(pageToken);
					FileList list = q.execute();
					List<File> result = list.getFiles();

					//Traverse result
					for (File file : result) {

						if (isCanceled()) {
							throw new Exception("canceled by user");
						}

						FileEntry child = new FileEntry(file, folderEntry.id);

						// A subfolder adds nothing to the size itself; it is queued, so its own
						// children are fetched later.
						if (child.isFolder) {
							this.folderCount++;
							queue.add(child);
						} else {
							this.fileCount++;
							total += child.size;
						}
					}
					pageToken = list.getNextPageToken();
				} while (pageToken != null);
			}
			return total;
		}
		
		public void cancel() {
			canceled = true;
		}
		
		@Override
		public void run() {
			super.run();

			if (isCanceled()) {
				return;
			}

			// The counters are reset before the loop because computeFolderSize adds to the same
			// fields.
			totalSize = 0;
			fileCount = 0;
			folderCount = 0;
			
			try {
				if (((Activity)activityRef.get()).isFinishing()) {
					return;
				}
				
				
				for (int i = 0; i < items.size(); i++) {
					if (isCanceled())
						return;
					
					FileEntry file = (FileEntry) items.get(i);
					if (file.isFolder == false) {
						fileCount++;
						totalSize += file.size;
					}
					else {
						// The selected folder counts as one folder here; its contents are counted
						// inside computeFolderSize. If that call throws on cancel, control jumps
						// to the catch and nothing is posted.
						folderCount++;
						totalSize += computeFolderSize(file);
					}
					try {
						// Pauses briefly between top-level items.
						Thread.sleep(10);
					}
					catch(Exception e) {
						LogUtil.e(e);
					}
				}

				if (isCanceled())
					return;
				
				// A negative total is not shown, and the size row keeps its calculating text.
				if (totalSize<0)
					return;
				
				((Activity)activityRef.get()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						
						// The check runs again on the UI thread, because the dialog may have
						// closed after this runnable was posted.
						if (isCanceled()) return;
						
						String sizeStr = Formatter.formatFileSize((Context) activityRef.get(), totalSize);
						((FileDetailsDialog)dialogRef.get()).setSizeText(sizeStr);

						// With 3 files and 2 folders, this builds the file label, then "3, ", then
						// the folder label, then "2".
						String countStr = 
								((Activity)activityRef.get()).getString(R.string.file_info_file)
								+fileCount
								+", "
								+((Activity)activityRef.get()).getString(R.string.file_info_folder)
								+folderCount;
						((FileDetailsDialog)dialogRef.get()).setCountText(countStr);
					}
				});
			}
			catch(Exception e) {
				LogUtil.e(e);
			}
			catch(OutOfMemoryError oome) {
				LogUtil.e(oome);
			}

			finally {
				// Drops the Drive client and the entry list once the work ends, on every path out
				// of run.
				drive = null;
				items = null;
			}
		}
		
	}
	
	/**
	 * Renders one key/value row per entry in keys. Missing values show as an empty string.
	 */
	private class DetailAdapter extends BaseAdapter {

		private TextView keyView;
		private TextView valueView;
		private Button changeButton;
		
		@Override
		public int getCount() {
			return keys.size();
		}

		@Override
		public Object getItem(int position) {
			if (position>=0 && position<keys.size()) {
				return keys.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup row = null;
			// A new row is inflated only when there is no recycled view. Otherwise the recycled
			// view is reused and its text is overwritten.
			if (convertView == null) {
				row = (ViewGroup) inflater.inflate(R.layout.file_details_dlg_layout_content_item, parent, false);
				row.setTag(null);
			} else {
				row = (ViewGroup) convertView;
			}
			
			keyView = (TextView) row.findViewById(R.id.keyTv);
			valueView = (TextView) row.findViewById(R.id.valueTv);
			changeButton = (Button) row.findViewById(R.id.changeBtn);
			
			String key = "";
			if (position>=0 && position<keys.size()) {
				key = (String) keys.get(position);
			}
			String value = "";
			if (position>=0 && position<values.size()) {
				value = (String) values.get(position);
			}
			
			keyView.setText(key);
			valueView.setText(value);
			// The change button is hidden on every row.
			changeButton.setVisibility(View.GONE);
			
			return row;
		}

	}
	
	/**
	 * Runs on the UI thread through the loader's runOnUiThread. It does nothing once the dialog
	 * has closed or when countIndex is out of range.
	 */
	public void setCountText(String text) {
		if (alertDialog==null) {
			return;
		}
		if (countIndex>=0 && countIndex<values.size()) {
			values.set(countIndex, text);
			adapter.notifyDataSetChanged();
		}
	}
	public void setSizeText(String sizeText) {
		if (alertDialog==null) {
			return;
		}
		// After the value changes, notifyDataSetChanged makes the list redraw the row.
		if (sizeIndex>=0 && sizeIndex<values.size()) {
			values.set(sizeIndex, sizeText);
			adapter.notifyDataSetChanged();
		}
	}
}
