/*
 * Lists a zip archive's entries one folder level at a time, lets the user check files, and
 * extracts either the checked files or a single tapped file into unzipFolder. onCreate opens the
 * shared ZipFile and calls browseTo, which installs a fresh ZipEntryAdapter and starts a
 * ZipListTask to scan the archive in the background and fill that adapter. Extraction runs in a
 * ZipExtractTask, which reads entries from the same zipFile, writes them to paths checked by
 * resolveTargetFile, and drives two progress bars. onStop stops any running task, empties the
 * adapter, closes the zip and unregisters the media receiver, which dismisses the dialog when
 * storage is removed.
 */
package org.test.flashtest.browser.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.archive.ArchiveEntry;
import dialog.ResultCallback2;
import org.test.flashtest.util.DialogUtil;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerAppCompatDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

/**
 * Zip 파일의 목록을 확인하고 선택적 압축풀기를 위한 dialog
 */
@Deprecated
public class ZipPreViewDialog extends RoundCornerAppCompatDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	
	private ListView fileListView;
	private TextView emptyView;
	private Button okButton;
	private Button cancelButton;
	private ImageButton selectAllButton;
	private ImageButton deselectAllButton;
	private TextView headerText;
	private TextView infoText1;
	private TextView infoText2;
	private TextView unzipFolderText;
	private Button unzipFolderButton;
	private ProgressBar progressBar1;
	private ProgressBar progressBar2;
	private ViewGroup progressContainer;
	private ViewGroup progressLayout;
	private ViewGroup progressBackView;
	private LayoutInflater layoutInflater;
	private boolean useBlackIcons;
	private BitmapDrawable folderIcon;
	private BitmapDrawable fileIcon;	
	private MediaEventReceiver mediaReceiver;
	private ZipEntryAdapter entryAdapter;
	/**
	 * Cleared in onStop.
	 */
	private ArrayList itemList;
	/**
	 * At most one extraction is kept here; every path that starts a new one stops the previous
	 * task first.
	 */
	private ZipExtractTask extractTask;
	/**
	 * Opened in onCreate, read by both background tasks, closed in onStop.
	 */
	private ZipFile zipFile;
	
	/**
	 * onCreate reads context, zipFileToOpen, unzipFolder, charsetName and resultCallback, so they
	 * must be set before the dialog is created.
	 */
	private File zipFileToOpen;
	private File unzipFolder;
	/**
	 * Gets FALSE from the cancel button or a failed open, and null from a back-key cancel or a
	 * media removal.
	 */
	private ResultCallback2 resultCallback;
	private Context context;
	/**
	 * Sets both the copy buffer length and the length of each read during extraction.
	 */
	private int bufferSize;

	// for charset
	private TextView charsetView;
	private Spinner charsetSpinner;
	private String charsetName;

	@Override
	public void onClick(View v) {
		// OK first checks whether any row is marked; a confirmation then extracts the marked rows,
		// and with no marks a notice is shown instead.
		if (okButton == v) {
			if (entryAdapter == null || entryAdapter.getCount() == 0) {
				return;
			}
			boolean selectedFlag = false;
			for(int loop = 0; loop < entryAdapter.getCount(); loop++) {
				ArchiveEntry appinfo = (ArchiveEntry)entryAdapter.getItem(loop);
				if (appinfo.marked) {
					selectedFlag = true;
					break;
				}
			}
			if (selectedFlag) {
				String msg = context.getString(R.string.want_to_extract_checked_file) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is) , unzipFolder.getAbsolutePath())+ ")";
				DialogUtil.showConfirm(context,context.getString(R.string.confirm),msg, new ResultCallback2() {					
					public void onResult(Boolean result) {
						if(result != null && result.booleanValue()) {
							// stop a running extraction
							if (extractTask != null) {
								// Stopping sets the old task's cancelled flag so its copy loop
								// ends before a new task reuses the views.
								extractTask.stopTask();
								extractTask = null;
							}							
							// The marked rows are gathered again when the user confirms, from
							// whatever adapter is current at that moment.
							ArrayList selectedList = new ArrayList();
							for(int loop = 0; loop < entryAdapter.getCount(); loop++) {
								ArchiveEntry ze = (ArchiveEntry)entryAdapter.getItem(loop);
								if (ze.marked) {
									selectedList.add(ze);
								}
							}							
							if (selectedList.size() > 0) {
								// false means no run-after step, so finishExtraction clears the
								// marks once extraction ends.
								extractTask = new ZipExtractTask(false);
								extractTask.setEntries(selectedList);
								extractTask.startTask(new Void[]{null});
							}
						}
					}
					
					@Override
					public void run(Object arg) {
						onResult((Boolean) arg);
						
					}
				});
			} else {
				DialogUtil.showNotice(context,R.string.notice,R.string.no_selected_file,new ResultCallback2() {					
					public void onResult(Boolean result) {
						
					}
					
					@Override
					public void run(Object arg) {
						onResult((Boolean) arg);
						
					}
				});
			}
		} else if (cancelButton == v) {
			// FALSE is reported before dismissing, so the caller sees an explicit refusal.
			resultCallback.run(Boolean.FALSE);
			dismiss();
		} else if (selectAllButton == v) {
			if (entryAdapter != null) {
				entryAdapter.selectAll();
			}
		} else if (deselectAllButton == v) {
			if (entryAdapter != null) {
				entryAdapter.deselectAll();
			}
		}

	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (entryAdapter != null) {
			entryAdapter.reset(true);
		}
		// A cancel from the back key or from outside the dialog reports null, unlike the cancel
		// button's FALSE.
		resultCallback.run(null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Decided once here; it only switches the select and deselect button images later in
		// onCreate.
		useBlackIcons = ThemeUtil.isLightTheme(context);
		setContentView(R.layout.zipfile_browser_dialog);
		layoutInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// retrieve file,folder icon
		folderIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.folder_basic);
		fileIcon = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_unknow_icon);
		// get view references
		fileListView = (ListView) findViewById(R.id.listview);
		emptyView = (TextView) findViewById(R.id.emptyView);
		fileListView.setEmptyView(emptyView);
		headerText = (TextView) findViewById(R.id.headerText);
		unzipFolderText = (TextView) findViewById(R.id.unzipFolderTv);
		unzipFolderButton = (Button) findViewById(R.id.unzipFolderBtn);
		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);
		progressContainer = (ViewGroup) findViewById(R.id.progressContainer);
		progressContainer.setVisibility(View.GONE);
		progressBackView = (ViewGroup) findViewById(R.id.progressBackView);
		infoText1 = (TextView) findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar) findViewById(R.id.progress1);
		infoText2 = (TextView) findViewById(R.id.infotext2);
		progressBar2 = (ProgressBar) findViewById(R.id.progress2);
		okButton = (Button) findViewById(R.id.okBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		selectAllButton = (ImageButton) findViewById(R.id.selectAllBtn);
		deselectAllButton = (ImageButton) findViewById(R.id.unSelectBtn);
		charsetView = (TextView) findViewById(R.id.charsetTv);
		charsetSpinner = (Spinner) findViewById(R.id.spinner);
		// set backgrond color of the progress background view
		try {
			TypedValue v = new TypedValue();
			// resolveAttribute returns false if the theme does not define windowBackground, and
			// the background is then left as is; v.data is applied as a colour.
			boolean retval = context.getTheme().resolveAttribute(android.R.attr.windowBackground, v, true);
			if (retval) {
				progressBackView.setBackgroundColor(v.data);
			}
		} catch (Exception e) {
			LogUtil.logException(e);
		}
		
		// The spinner picks the first array entry containing charsetName, or index 0 if none does;
		// e.g. with entries "UTF-8","EUC-KR" and charsetName "EUC-KR", pos stops at 1.
		List<String> list = new ArrayList<String>();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		int pos = 0;
		List<String> charset = Arrays.asList(context.getResources().getStringArray(R.array.ftpencoding));
		list.addAll(charset);
		charsetSpinner.setAdapter(adapter);
		boolean finded = false;
		for (String cs : charset) {
			if(cs.contains(charsetName)) {
				finded = true;
				break;
			}
			pos++;
		}
		if (!finded) {
			pos = 0;					
		}
		charsetSpinner.setSelection(pos);					
		// initialize unzip folder information
		unzipFolderText.setText(unzipFolder.getAbsolutePath());
		// set event listener
		entryAdapter = new ZipEntryAdapter("");
		fileListView.setAdapter(entryAdapter);
		
		fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A folder row opens that folder, and the ".." row opens its rootPath, which
				// ZipListTask set to the parent path; a file row offers to extract that one entry.
				if (entryAdapter.getCount() > 0) {
					final ArchiveEntry ze = (ArchiveEntry)entryAdapter.getItem(position);
					if (ze != null && ze.directory) {
						if ("..".equals(ze.path)) {
							// to parent folder
							browseTo(ze.rootPath);
						} else {
							browseTo(ze.path);
						}
					} else {
						String msg = context.getString(R.string.extract_and_run) + "\n(" + String.format(context.getString(R.string.unzipped_folder_is) , unzipFolder.getAbsolutePath())+ ")";
						DialogUtil.showConfirm(context,context.getString(R.string.confirm),msg, new ResultCallback2() {
							
							public void onResult(Boolean result) {
								if(result != null && result.booleanValue()) {
									if (extractTask != null) {
										extractTask.stopTask();
										extractTask = null;
									}					
									ArrayList selectedList = new ArrayList();
									selectedList.add(ze);
									// true keeps the marks and records the first extracted file in
									// extractedFile.
									extractTask = new ZipExtractTask(true);
									extractTask.setEntries(selectedList);
									extractTask.startTask(new Void[]{null});
								}
								
							}
							
							@Override
							public void run(Object arg) {
								onResult((Boolean) arg);
								
							}
						});							
					}
				}				
			}
		});
		
		if (useBlackIcons) {
			selectAllButton.setImageResource(R.drawable.selectall_48_black);
			deselectAllButton.setImageResource(R.drawable.deselect_48_black);
		}
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		selectAllButton.setOnClickListener(this);
		deselectAllButton.setOnClickListener(this);
		unzipFolderButton.setOnClickListener(this);
		// On failure the exception message, if any, is toasted, FALSE is reported, and the method
		// returns before the receiver is registered, so onStop finds mediaReceiver null.
		try {
			zipFile = new ZipFile(zipFileToOpen);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			if (errMsg != null && errMsg.length() > 0) {
				ToastUtil.show(context, e.getMessage(),Toast.LENGTH_SHORT);
			}
			resultCallback.run(Boolean.FALSE);
			dismiss();
			return;
		}
		mediaReceiver = new MediaEventReceiver();
		// From Android 13 a runtime receiver is registered with an explicit export flag; older
		// releases use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mediaReceiver, mediaReceiver.buildFilter(),Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(mediaReceiver, mediaReceiver.buildFilter());
		}

		setOnCancelListener(this);
		
		// An empty path lists the archive root.
		browseTo("");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first stops a running extraction, then goes up one level when the first row is
		// ".."; only at the root does it fall through to the default handling, which cancels and
		// reaches onCancel.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (extractTask != null && extractTask.isExtracting()) {
				extractTask.stopTask();
				extractTask = null;
				return true;
			}
			if (entryAdapter.getCount() > 0) {
				ArchiveEntry ze = (ArchiveEntry)entryAdapter.getItem(0);
				if (ze != null && "..".equals(ze.path)) {
					browseTo(ze.rootPath);
					return true;
				}
			}
			break;
		}					
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onStop() {
		// Teardown order: stop extraction before closing zipFile, since the task reads from it.
		super.onStop();
		if (extractTask != null) {
			extractTask.stopTask();
			extractTask = null;
		}
		if (entryAdapter != null) {
			entryAdapter.reset(true);
		}
		if (zipFile != null) {
			try {
				zipFile.close();
			} catch (IOException e) {
				LogUtil.logException(e);
			}
		}
		if (itemList != null) {
			itemList.clear();
		}
		if (mediaReceiver != null) {
			context.unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
	}
	
	
	/**
	 * Creates unzipFolder if needed and returns null for any name whose canonical path leaves it.
	 * For "a/b/c.txt" it makes unzipFolder/a/b and returns unzipFolder/a/b/c.txt; for "../x" the
	 * canonical path lands above the folder, so it returns null.
	 */
	protected File resolveTargetFile(String extractFileName) {
		if (!unzipFolder.exists()) {
			unzipFolder.mkdirs();
		}
		File f = null;
		if (!isInsideUnzipFolder(new File(unzipFolder, extractFileName))) {
			return null;
		}
		String sysSeperator = File.separator;
		if (extractFileName.contains(sysSeperator)) {
			String path = extractFileName.substring(0, extractFileName.lastIndexOf(sysSeperator));
			extractFileName = extractFileName.substring(extractFileName.lastIndexOf(sysSeperator) + 1);
			File sf = new File(unzipFolder,path);
			sf.mkdirs();
			f = new File(sf, extractFileName);
		} else {
			f = new File(unzipFolder, extractFileName);
		}
		return f;
	}

	/**
	 * The trailing separator keeps a sibling such as /out2/x from passing for base /out; if
	 * canonical paths cannot be resolved the target is rejected.
	 */
	private boolean isInsideUnzipFolder(File target) {
		try {
			String base = unzipFolder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			LogUtil.logException(e);
			return false;
		}
	}

	/**
	 * The counters and names below are written on the background thread and read by
	 * updateProgressViews, which builds its text from these fields rather than from the published
	 * values.
	 */
	private class ZipExtractTask extends CommonTask {
		private long processedCount			= 0;
		private long totalEntries			= 0;
		private long currentSize			= 0;
		private long bytesDone				= 0;
		private long startTime				= 0;
		private String currentName			= "";
		private String totalLabel			= "";
		private ArrayList entries;
		private boolean runAfterExtract		= false;
		private boolean cancelled			= false;
		private boolean extracting			= false;		
		/**
		 * Allocated in onPreExecute and released when the task ends or is cancelled.
		 */
		private byte copyBuffer[] = null;
		/**
		 * Set only when runAfterExtract, and only from the first entry.
		 */
		private File extractedFile;

		/**
		 * extracting is true from construction, so onKeyDown treats a task as busy even before it
		 * runs.
		 */
		public ZipExtractTask(boolean runafter) {
			this.runAfterExtract = runafter;
			extracting = true;
		}
		

		public boolean isExtracting() {
			return extracting;
		}
		
		/**
		 * The loop re-checks cancelled before each entry. Progress is published before and after
		 * each entry so the bar shows the start and final byte counts. Always returns 0.
		 */
		protected Long extractAll(Void... params) {
			if (cancelled) return 0L;
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			if (entries != null) {
				totalEntries = entries.size();
				processedCount = 0;
				totalLabel = "Total";
				
				for (int loop=0; loop < entries.size() && !cancelled; loop++) {
					ArchiveEntry ze = (ArchiveEntry)entries.get(loop);
					processedCount++;
					currentName = ze.relativePath;
					currentSize = ze.entry.getSize();
					bytesDone = 0;
					//start
					publishProgress(currentSize,bytesDone,totalEntries,processedCount);
					File extracted = extractEntry(ze.entry, ze.relativePath);
					//finish
					publishProgress(currentSize,bytesDone,totalEntries,processedCount);
					if (loop == 0 && runAfterExtract) {
						extractedFile = extracted;
					}
				}
				// Empties the list passed to setEntries.
				entries.clear();
			}
			return 0L;
		}
		
		/**
		 * Copies one entry into the file from resolveTargetFile. Progress is published on every
		 * fourth chunk: repeat goes 0,1,2,3 and fires at 3, so with bufferSize 8192 that is about
		 * every 32 KB. A cancel breaks out and leaves a partial file, which is still closed and
		 * returned.
		 */
		protected File extractEntry(ZipEntry zipEntry, String extractFileName) {
			BufferedInputStream zis = null;
			FileOutputStream fout = null;
			File f = null;
			try {
				InputStream in = zipFile.getInputStream(zipEntry);
				zis = new BufferedInputStream(in,bufferSize);
				
				f = resolveTargetFile(extractFileName);
				if (f == null) {
					// Caught just below, so the method logs and returns null because f is still
					// null.
					throw new IOException("Entry is outside of the target folder: " + extractFileName);
				}
				fout = new FileOutputStream(f);
				int n = 0;
				int repeat = 0;
				// copyBuffer must already exist, which onPreExecute ensures.
				while ((n = zis.read(copyBuffer, 0, bufferSize)) != -1) {
					if (cancelled) {
						break;
					}
					fout.write(copyBuffer, 0, n);
					bytesDone += n;
					if (repeat++ >= 3) {
						publishProgress(currentSize,bytesDone,totalEntries,processedCount);
						repeat = 0;
					}
				}
				fout.flush();
				fout.close();
				fout = null;
				zis.close();
				zis = null;
				return f;
			} catch (IOException e) {
				LogUtil.logException(e);
				try {
					if (zis != null) zis.close();
				} catch (IOException e1) {
					LogUtil.logException(e1);
				}
				try {
					if (fout != null) fout.close();
				} catch (IOException e1) {
					LogUtil.logException(e1);
				}
			}
			return f;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startTime = System.currentTimeMillis();
			copyBuffer = new byte[bufferSize];
			progressContainer.setVisibility(View.VISIBLE);
			currentName = "";
			totalLabel = "";
			infoText1.setText("");
			infoText2.setText("");
			progressBar1.setMax(100);
			progressBar2.setMax(100);
			progressBar1.setProgress(0);
			progressBar2.setProgress(0);			
		}
		
		/**
		 * Hides the progress area and frees the buffer. When not cancelled, a run-after extraction
		 * that produced an existing file returns early with the marks kept; a plain extraction
		 * clears every mark.
		 */
		protected void finishExtraction(Long result) {
			super.onPostExecute(result);
			progressContainer.setVisibility(View.GONE);
			copyBuffer = null;
			extracting = false;
			if (!isCancelled() && !cancelled) {
				LogUtil.debug("Zip", "consumed time: " + (System.currentTimeMillis() - startTime) / 1000L);
				if (runAfterExtract) {
					if (extractedFile != null && extractedFile.exists() && extractedFile.isFile()) {
						return;
					}
				}
				// clear the selection after a plain extraction
				if (!runAfterExtract) {
					entryAdapter.deselectAll();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			
			// Bridges the untyped CommonTask call to extractAll.
			return extractAll((Void[])params);
		}
		@Override
		protected void onPostExecute(Object result) {
			finishExtraction((Long)result);
		}

		/**
		 * For 2500 of 10000 bytes the first bar shows 25 and the text "name (25)%"; for 3 of 4
		 * entries the second shows 75 and "Total (3/4)". ZipEntry.getSize returns -1 when the size
		 * is unknown, and then the first text stays empty.
		 */
		protected void updateProgressViews(Long... values) {
			super.onProgressUpdate(values);
			String currentInfoMsg = "";
			if (currentSize > 0) {
				double percent = ((double)bytesDone / currentSize) * 100;
				progressBar1.setProgress((int)percent);
				currentInfoMsg = String.format("%s (%d)%%", currentName, (int)percent);
			}
			infoText1.setText(currentInfoMsg);

			String totalInfoMsg = "";
			if (totalEntries > 0) {
				double percent = ((double)processedCount / totalEntries) * 100;
				progressBar2.setProgress((int)percent);
				totalInfoMsg = String.format("%s (%d/%d)", totalLabel, processedCount, totalEntries);
			}
			infoText2.setText(totalInfoMsg);
		}
		@Override
		protected void onProgressUpdate(Object[] values) {
			updateProgressViews((Long[])values);
		}
		
		/**
		 * Sets cancelled, which both copy loops poll, and calls cancel(false).
		 */
		public void stopTask() {
			cancelled = true;
			cancel(false);
		}
		
		public void setEntries(ArrayList entries) {
			this.entries = entries;
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressContainer.setVisibility(View.GONE);
			extracting = false;
			copyBuffer = null;
		}
	}
	
	/**
	 * reset(true) marks the old adapter as loaded, which stops its still-running ZipListTask from
	 * scanning further and from publishing its rows. The select buttons stay unclickable until the
	 * new listing finishes.
	 */
	public void browseTo(String directoryPath) {
		if (entryAdapter != null) {
			entryAdapter.reset(true);
		}
		selectAllButton.setClickable(false);
		deselectAllButton.setClickable(false);
		if (TextUtils.isEmpty(directoryPath)) {
			headerText.setText("Root");
		} else {
			headerText.setText(directoryPath);
		}
		entryAdapter = new ZipEntryAdapter(directoryPath);
		fileListView.setAdapter(entryAdapter);
		new ZipListTask(fileListView,entryAdapter).startTask(new Void[]{null});
	}

	protected ZipPreViewDialog() {
		super(null);
	}
	
	/**
	 * Holds the adapter it fills, so a listing superseded by browseTo can detect this through that
	 * adapter's loaded flag.
	 */
	private class ZipListTask extends CommonTask {
		ListView listView;
		ZipEntryAdapter adapter;
		
		public ZipListTask(ListView list, ZipEntryAdapter ae) {
			this.listView = list;
			this.adapter = ae;
		}
		/**
		 * Drops one trailing separator, then cuts at the last one: "a/b/" gives "a", and "a/"
		 * gives "" (the root).
		 */
		private String parentPath(String fname) {
			String outstr = "";
			String seperator = File.separator;
			if (fname.endsWith(seperator)) {
				fname = fname.substring(0, fname.length() - 1);
			}
			int fpos = fname.lastIndexOf(seperator);
			if (fpos == -1 || fpos == fname.length() - 1) {
				return outstr;
			}
			outstr = fname.substring(0,fpos);
			return outstr;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
		}
		@Override
		protected Object doInBackground(Object[] params) {
			return doInBackground((Void[]) params);
		}

		/**
		 * Keeps only the direct children of currentPath. At the root, "c.txt" (no separator) and
		 * "a/" (its first separator is its last character) are kept, while "a/b.txt" is skipped.
		 * Under "a/", "a/b.txt" is kept because its last separator is the prefix's own (index 1),
		 * "a/b/" is kept as a folder, and "a/b/c.txt" is skipped. Folders are listed before files,
		 * and a ".." row whose rootPath is the parent is put first.
		 */
		protected Void doInBackground(Void... arg0) {
			ArrayList folders = new ArrayList();
			ArrayList files = new ArrayList();
			try {
				try {
					String currentpath = adapter.currentPath;
					Enumeration entries = zipFile.entries();
					// The scan stops early once browseTo has reset this adapter.
					while (entries.hasMoreElements() && ! adapter.loaded) {
						ZipEntry entry = (ZipEntry)entries.nextElement();
						String entryName = entry.getName();
						entryName = entryName.replace('\\','/');
						if (currentpath.length() == 0) {
							// get all root folders and files
							if ((entryName.indexOf(File.separator,0) != (entryName.length() - 1)) && entryName.lastIndexOf(File.separator) != -1) {
								continue;
							} else if (currentpath.equals(entryName)) {
								continue;
							}
							if (entry.isDirectory()) {
								folders.add(new ArchiveEntry(entry,currentpath));
							} else {
								files.add(new ArchiveEntry(entry,currentpath));
							}
						} else {
							if (!currentpath.endsWith(File.separator)) {
								currentpath = currentpath + File.separator;
							}
							int checkpathLen = currentpath.length();
							if (entryName.startsWith(currentpath)) {
								if ((entryName.indexOf(File.separator,checkpathLen) != (entryName.length() - 1)) && entryName.lastIndexOf(File.separator) != --checkpathLen) {
									continue;
								} else if (currentpath.equals(entryName)) {
									continue;
								}
								if (entry.isDirectory()) {
									folders.add(new ArchiveEntry(entry,currentpath));
								} else {
									files.add(new ArchiveEntry(entry,currentpath));
								}
							}
						}
					}
					for(int loop =0; loop < folders.size(); loop++) {
						adapter.visibleItems.add((ArchiveEntry)folders.get(loop));
					}
					for(int loop =0; loop < files.size(); loop++) {
						adapter.visibleItems.add((ArchiveEntry)files.get(loop));
					}
					if (currentpath.length() > 0) {
						// add parent folder item
						
						String newparent = parentPath(currentpath);
						ArchiveEntry ze = new ArchiveEntry(true,"..", newparent);
						adapter.visibleItems.add(0,ze);
					}
				} catch (Exception e) {
					LogUtil.logException(e);
					return null;
				}
				// A listing superseded during the scan is cancelled, so onPostExecute leaves the
				// list alone.
				if (adapter.loaded) cancel(true);
			} catch (Exception e) {
				adapter.loaded = true;
				LogUtil.logException(e);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Object result) {
			onPostExecute((Void) result);
		}

		/**
		 * Rows become visible only here: getCount reads allItems, which stays empty until
		 * visibleItems is copied in, and only when this adapter is still current.
		 */
		protected void onPostExecute(Void result) {
			progressLayout.setVisibility(View.GONE);
			selectAllButton.setClickable(true);
			deselectAllButton.setClickable(true);
			if (!adapter.loaded && !isCancelled()) {
				adapter.allItems.addAll(adapter.visibleItems);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}		
		}
	}
	
	/**
	 * visibleItems is filled off the UI thread, and allItems, which backs every adapter call, is
	 * filled on it. loaded starts false and means the adapter has been abandoned once reset sets
	 * it.
	 */
	private class ZipEntryAdapter  extends BaseAdapter implements View.OnClickListener {
		protected boolean loaded;
		private TextView sizeView;
		private ImageView iconView;
		private CheckBox selectCheck;
		private TextView nameView;
		private TextView infoView;
		protected ArrayList visibleItems;
		private ArrayList allItems;
		String currentPath;

		/**
		 * Always marks the adapter abandoned; start also empties both lists.
		 */
		public void reset(boolean start) {
			loaded = true;
			if (start) {
				allItems.clear();
				visibleItems.clear();
			}
		}

		public ZipEntryAdapter(String root) {
			currentPath = root;
			allItems = new ArrayList(150);
			visibleItems = new ArrayList(150);
		}		
		
		/**
		 * Only file rows are marked; every directory row, including ".." and ".", is left
		 * unmarked.
		 */
		public void selectAll() {
			for(Iterator it = allItems.iterator();it.hasNext();) {
				ArchiveEntry ze = (ArchiveEntry)it.next();
				if (ze.directory && ("..".equals(ze.path) || ".".equals(ze.path))) {
					continue;
				}
				if (!ze.directory) {
					ze.marked = true;					
				}
			}
			notifyDataSetChanged();
		}
		
		public void deselectAll() {
			for(Iterator it = allItems.iterator();it.hasNext();) {
				ArchiveEntry ze = (ArchiveEntry)it.next();
				ze.marked = false;
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return allItems.size();
		}

		@Override
		public Object getItem(int position) {
			Object retobj = null;
			if (position >= 0 && position < allItems.size()) {
				retobj = allItems.get(position);
			}
			return retobj;		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup view;
			if (convertView == null) { // if it's not recycled, initialize some attributes
				view = (ViewGroup) layoutInflater.inflate(R.layout.zipfile_browser_item, parent, false);
			} else {
				view = (ViewGroup) convertView;
			}
			ArchiveEntry appinfo = (ArchiveEntry) getItem(position);
			if (appinfo != null) {
				// get view
				iconView = (ImageView) view.findViewById(R.id.file_icon);
				sizeView = (TextView) view.findViewById(R.id.file_size);
				nameView = (TextView) view.findViewById(R.id.file_name);
				infoView = (TextView) view.findViewById(R.id.file_info);
				selectCheck = (CheckBox) view.findViewById(R.id.file_selchk);
				
				nameView.setText(appinfo.relativePath);
				if (!appinfo.directory) {
					sizeView.setText(String.valueOf(appinfo.size));
					sizeView.setVisibility(View.VISIBLE);
					infoView.setText(appinfo.modifiedDate);
					infoView.setVisibility(View.VISIBLE);
					iconView.setImageDrawable(fileIcon);
					selectCheck.setVisibility(View.VISIBLE);
					selectCheck.setChecked(appinfo.marked);
					selectCheck.setTag(Integer.valueOf(position));
					selectCheck.setOnClickListener(this);
				} else {
					sizeView.setVisibility(View.INVISIBLE);
					infoView.setText(appinfo.modifiedDate);
					infoView.setVisibility(View.VISIBLE);
					iconView.setImageDrawable(folderIcon);
					selectCheck.setVisibility(View.GONE);

				}				
			}
			return view;
		}

	
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.file_selchk) {
				Integer position = (Integer) v.getTag();
				if (position == null) return;
				ArchiveEntry ze = (ArchiveEntry)getItem(position);
				if (ze == null) return;
				CheckBox check = (CheckBox) v;
				if (check.isChecked()) {
					ze.marked = true;
				} else {
					ze.marked = false;
				}
			}
		}
	

	}	
	/**
	 * Listens for storage going away and closes the dialog, since zipFile and unzipFolder may live
	 * on that storage.
	 */
	private class MediaEventReceiver extends BroadcastReceiver {

		public IntentFilter buildFilter() {
			IntentFilter i = new IntentFilter();
			i.addAction(Intent.ACTION_MEDIA_EJECT);
			i.addAction(Intent.ACTION_MEDIA_REMOVED);
			i.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			i.addAction(Intent.ACTION_MEDIA_SHARED);
			// Media broadcasts carry a file URI for the volume, so without this scheme the filter
			// would not match them.
			i.addDataScheme("file");
			return i;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.debug("ZipPreViewDialog", "Received MEDIA event: " + intent);
			// Acts only while the dialog is showing and its Activity is not finishing; a failed
			// dismiss is logged and null is still reported.
			if (ZipPreViewDialog.this.isShowing()) {
				if (ZipPreViewDialog.this.context != null && ZipPreViewDialog.this.context instanceof Activity) {
					if (((Activity)ZipPreViewDialog.this.context).isFinishing()) return;
				}
				// close the dialog when the storage goes away
				try {
					ZipPreViewDialog.this.dismiss();
				} catch (Exception e) {
					LogUtil.logException(e);
				}
				resultCallback.run(null);
			}
		}
	}
}
