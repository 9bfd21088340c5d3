/*
 * Shows a dialog that joins numbered split parts (name.001, name.002, …) back into one file.
 * onCreate only binds the views when a second part sits next to the chosen part; otherwise it
 * dismisses at once. The dialog switches between three layouts: join confirmation, rename input
 * and progress. Confirming resolves the target path, asks about overwriting or renaming if that
 * path exists, and then starts JoinTask. JoinTask copies every part in index order on a background
 * thread, deletes a partial target on failure or stop, and reports a finished file through the
 * BiCallback. Cancel buttons, cancelling the dialog and onStop all stop the running task.
 */
package org.test.flashtest.browser.dialog.hjsplit;

import settings.AppSettings;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.sysinfo.StorageStats;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.customview.roundcorner.RoundCornerDialog;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.KeyboardUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.SimulateUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

import dialog.BiCallback;

import app.dialog.DialogHelper2;

public class FileJoinDialog extends RoundCornerDialog implements View.OnClickListener, DialogInterface.OnCancelListener {
	private Context context;
	private ViewGroup joinConfirmLayout;
	private ViewGroup renameLayout;
	private ViewGroup progressLayout;

	private TextView joinConfirmText;
	private Button joinOkButton;
	private Button joinCancelButton;
	
	private EditText newNameInput;
	private TextView newNameWarningText;
	private Button renameOkButton;
	private Button renameCancelButton;
	
	private ProgressBar progressBar;
	private TextView progressPercentText;
	private TextView progressFileText;
	private Button progressCancelButton;
	
	/**
	 * The part the user picked; the joined target is this path with everything after its last dot
	 * removed.
	 */
	private File firstPartFile;
	/**
	 * Set by hasSecondPart, which must run before bindViews formats the confirmation text from
	 * this and secondPartName.
	 */
	private String fileName;
	private String secondPartName;
	private BiCallback joinCallback;
	/**
	 * Holds the most recent task; stopJoinTask sets it back to null.
	 */
	private JoinTask joinTask;
	
	public FileJoinDialog(Context context, File partFile, BiCallback callback) {
		super(context);
		this.context = context;
		this.firstPartFile = partFile;
		this.joinCallback = callback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.join_file_dialog);
        
        // hasSecondPart also fills fileName and secondPartName, so it has to run before bindViews.
        boolean bhasSecondPart = hasSecondPart();
        if (bhasSecondPart) {
        	bindViews();
        } else {	// there is no second part. so, close dialog
        	dismiss();
        }
        
    }
    
    /**
     * Every button routes to onClick, which tells them apart by reference.
     */
    private void bindViews() {
    	joinConfirmLayout = (ViewGroup) findViewById(R.id.joinConfirmLayout);
    	joinConfirmText = (TextView) findViewById(R.id.joinConfirmTv);
    	joinOkButton = (Button) findViewById(R.id.joinOkBtn);
    	joinCancelButton = (Button) findViewById(R.id.joinCancelBtn);
    	
    	renameLayout = (ViewGroup) findViewById(R.id.renameLayout);
    	newNameInput = (EditText) findViewById(R.id.newNameEd);
    	newNameWarningText = (TextView) findViewById(R.id.newNameExpTv);
    	renameOkButton = (Button) findViewById(R.id.renameOkBtn);
    	renameCancelButton = (Button) findViewById(R.id.renameCancelBtn);
    	
    	progressLayout = (ViewGroup) findViewById(R.id.progressLayout);
    	progressBar = (ProgressBar) findViewById(R.id.progress);
    	progressPercentText = (TextView) findViewById(R.id.progress_percent);
    	progressFileText = (TextView) findViewById(R.id.progress_file);
    	progressCancelButton = (Button) findViewById(R.id.progressCancelBtn);
    	
    	joinOkButton.setOnClickListener(this);
    	joinCancelButton.setOnClickListener(this);
    	renameOkButton.setOnClickListener(this);
    	renameCancelButton.setOnClickListener(this);
    	progressCancelButton.setOnClickListener(this);
    	
    	String joinRequestMsg = String.format(context.getString(R.string.msg_do_you_want_to_join_files), fileName, secondPartName);
    	joinConfirmText.setText(joinRequestMsg);
    	
    	// The same character set is checked in onClick when a new name is confirmed.
    	String newNameExpression = String.format(context.getString(R.string.msg_warning_new_name), "/:*?<>|");
    	newNameWarningText.setText(newNameExpression);
    	
    	progressPercentText.setText("");
    	progressFileText.setText("");
    }
    
    /**
     * Builds the path of part number index and returns it only if it is an existing regular file,
     * else an empty string; for example base "/d/a.zip" and index 7 give "/d/a.zip.007".
     */
    private String getPartPath(String basePath, int index) {
    	String strIndex = String.valueOf(index);
    	// Left-pads to three digits; callers stop at 999, so the index never grows past three
    	// digits.
    	while (strIndex.length() < 3) {
    		strIndex = "0" + strIndex;
    	}
    	String filePath = basePath + "." + strIndex;
    	File partFile = new File(filePath);
    	if (partFile.isFile() && partFile.exists()) {
    		return filePath;
    	}
    	return "";
    }
    
    private void onJoinClicked() {
    	// For "/d/a.zip.001" the last dot is before "001", so the target becomes "/d/a.zip".
    	int lastfilenameext = firstPartFile.getAbsolutePath().lastIndexOf('.');	// remove last ".00X"
    	String fileAbsPath ;
    	if (lastfilenameext > 0) {
    		fileAbsPath = firstPartFile.getAbsolutePath().substring(0, lastfilenameext);
    	} else {
    		fileAbsPath = "";
    	}
    	final File joinedFile = new File(fileAbsPath);
    	if (joinedFile.exists()) {	
    		String messageExp = String.format(context.getString(R.string.msg_do_you_want_overwwrite_rename), joinedFile.getName());
    		// Three choices: overwrite runs the join into the existing path, cancel closes the
    		// dialog, and rename shows the rename layout.
    		DialogHelper2.showThreeButtonDialog(context, context.getString(R.string.notice_caption), messageExp, context.getString(R.string.overwrite_capital),
    	    		new Runnable() {
    	    			public void run() {	// yes
    	    				try {
    	    					startJoinTask(firstPartFile, joinedFile);
    	    				} catch (Exception e) {
    	    					try {
									LogUtil.e(e);
									showError(e);
								} catch (Exception e1) {
									LogUtil.e(e1);
								}
    	    				}
    	    			}
    	    		}, context.getString(R.string.cancel_btn), 
    	    		new Runnable() {
    	    			public void run() {	// no
    	    				try {
    	    					dismiss();
    	    				} catch (Exception e) {
    	    					LogUtil.e(e);
    	    				}
    	    			}
    	    		}, context.getString(R.string.rename_capital), 
    	    		new Runnable() {
    	    			// Hides the other two layouts so only the rename input is visible, then
    	    			// opens the keyboard on it.
    	    			public void run() {	// change to showing rename layout
    	    				try {
    	    					renameLayout.setVisibility(View.VISIBLE);
    	    					joinConfirmLayout.setVisibility(View.GONE);
    	    					progressLayout.setVisibility(View.GONE);
								KeyboardUtil.showKeyBoard(context, newNameInput, true);
								// After 500 ms, sends a simulated touch to the input field.
								newNameInput.postDelayed(new Runnable() {
		    	    				public void run() {
		    	    					try {
		    	    						SimulateUtil.simulateTouchEvent(newNameInput, false, 10, 10);
		    	    					} catch (Exception e) {
		    	    						LogUtil.e(e);
		    	    					}
		    	    				}
		    	    			}, 500);
							} catch (Exception e) {
								LogUtil.e(e);
							}
    	    			}
    	    		}, null);
    	} else {	// there is no file with target name
    		try {
				startJoinTask(firstPartFile, joinedFile);
			} catch (Exception e) {
				LogUtil.e(e);
				showError(e);
			}
    	}
    }
    
    /**
     * Replaces whatever follows the last dot of the chosen name with "002"; for "a.zip.001" it
     * looks for "a.zip.002" in the same folder. Both files must exist as regular files. A name
     * whose only dot is its first character gives false.
     */
    private boolean hasSecondPart() {
    	fileName = firstPartFile.getName();
    	
    	int i = fileName.lastIndexOf(".");
    	if (i > 0) {
    		secondPartName = fileName.substring(0, i) + ".002";
    		File secondPartFile = new File(firstPartFile.getParentFile(), secondPartName);
    		if (firstPartFile.exists() && firstPartFile.isFile()
    				&& secondPartFile.exists() && secondPartFile.isFile()) {
    			return true;
    		} else {
    			return false;
    		}
    	} else {
    		return false;
    	}
    }
    
    /**
     * Task that joins the split parts into one file
     */
	class JoinTask extends CommonTask<Void, Void, Void> {
		/**
		 * Source is the chosen part; the task rebuilds the part list from its path, not from
		 * currentPartFile.
		 */
		File sourceFile;
		File targetFile;
		File currentPartFile;
		/**
		 * The sum of all part lengths, computed before copying; bytesDone counts toward it as each
		 * buffer is written.
		 */
		long totalSize = 0L;
		long bytesDone = 0L;
		String errorMessage;
		boolean failed;
		boolean permissionNeeded = false;
		Context context;
		/**
		 * Set by stopTask and checked together with isCancelled so either route stops the work.
		 */
		private boolean b_stop_requested;
		
		public JoinTask(Context c, File source, File target) {
			this.context = c;
			sourceFile = source;
			targetFile = target;
		}
		
		private boolean isStopRequested() {
			return b_stop_requested || isCancelled();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);

			// Share of bytes copied; for example 3,000,000 of 12,000,000 bytes gives 25.
			int percent = (int)(((double)bytesDone / (double)totalSize) * 100);
			progressPercentText.setText(String.valueOf(percent) + "%");
			// The maximum is set to 100 once, not on every update.
			if (progressBar.getMax() != 100) {
				progressBar.setMax(100);
			}
			progressBar.setProgress(percent);
			if (currentPartFile != null) {
				progressFileText.setText(currentPartFile.getName());
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressLayout.setVisibility(View.VISIBLE);
			joinConfirmLayout.setVisibility(View.GONE);
			renameLayout.setVisibility(View.GONE);
		}
		
		/**
		 * Only the first call has an effect; cancel(false) does not interrupt the thread, so the
		 * copy stops at its next isStopRequested check.
		 */
		public void stopTask() {
			if (!b_stop_requested) {
				b_stop_requested = true;
				cancel(false);
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Returns before touching the disk if the task was stopped before it began.
			if (isStopRequested())
				return null;
			
			String sdpath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Measures free space on the first storage root whose path is a prefix of the source
			// path, falling back to the primary external storage directory.
			for (File taf : AppSettings.storageRoots) {
				if (sourceFile.getAbsolutePath().startsWith(taf.getAbsolutePath())) {
					if (!sdpath.equals(taf.getAbsolutePath())) {
						sdpath = taf.getAbsolutePath();
					}
					break;
				}
			}
			
			long availSpace = -1;
			try {
				// get avail storage space
				File pp = new File(sdpath);
				availSpace = StorageStats.getFreeSize(pp);
			} catch (Exception e) {
				LogUtil.e(e);
			}
			
			OutputStream os = null;
			FileInputStream fi = null;
			byte buf[] = null;
			try {
				// Picks the larger of two buffer sizes when the available-RAM reading is above 50.
				buf = new byte[DeviceUtil.readAailableRam(context) > 50 ? 64535 : 4*1024];
				String fileAbsPath;
				
				int lastfilenameext = sourceFile.getAbsolutePath().lastIndexOf('.');	// remove last ".00X"
		    	if (lastfilenameext > 0) {
		    		fileAbsPath = sourceFile.getAbsolutePath().substring(0, lastfilenameext);
		    	} else {
		    		fileAbsPath = "";
		    	}
		    	// Sums the part sizes from index 1 upward and stops at the first missing index, so
		    	// a gap ends the list.
		    	File f = new File(fileAbsPath);
		    	// get total part SIZE
		    	for (int i=1; i<1000; i++) {
		    		String partPath = getPartPath(f.getAbsolutePath(), i);
		    		if (StringUtils.isNotNull(partPath)) {
		    			File file = new File(partPath);
		    			totalSize += file.length();
		    			
		    		} else {
		    			break;
		    		}
		    	}
		    	
				// do not process, if not avail space
				if (isStopRequested())
					return null;
				// Stops before creating any file when the parts would not fit in the free space
				// that was measured.
				if (totalSize > availSpace) {
					failed = true;
					errorMessage = "insufficient space on the device";
					return null;
				}
		    	
				// Opening the target creates it, or truncates it when the user chose overwrite.
				try {
					os = new FileOutputStream(targetFile);
				} catch (Exception e) {
					// On a secondary external SD folder that is not writable, launches the
					// permission screen and marks permissionNeeded. The exception thrown here is
					// caught just below, so os stays null and the IOException further down records
					// the failure.
					boolean bExtPath = LollipopFileMgr.isSecondExternalSDFolder(context, targetFile.getParentFile().getAbsolutePath());
					try {
						if (bExtPath) {
							if (!LollipopFileUtils.isWritableNormalOrSaf(context, targetFile.getParentFile())) {
								LollipopFileMgr.startLollipopFileAct(context, targetFile);
								permissionNeeded = true;
								throw new Exception(context.getString(R.string.lollipop_file_write_permission_error));
							}
							os = LollipopFileMgr.getOutputStreamForFileCopy(context, targetFile.getParentFile(), targetFile.getName());
						}
					} catch (Exception e2) {
						LogUtil.e(e2);
					}
				}
				// Copies the parts in the same order and with the same gap rule as the size loop.
				// Stop requests are checked only between parts, not inside the read loop.
				if (os != null) {
					for (int i=1; i<1000; i++) {
						if (isStopRequested())
							return null;
						
						String partPath = getPartPath(f.getAbsolutePath(), i);
						if (StringUtils.isNotNull(partPath)) {
							currentPartFile = new File(partPath);
							
							fi = new FileInputStream(partPath);
							
							int len = -1;
							while ((len = fi.read(buf)) != -1) {
								os.write(buf, 0, len);
								bytesDone += len;	// add complete size
								publishProgress((Void) null);
							}
							
							// Each part stream is closed and cleared right away, so finally only
							// closes a stream left open by an exception.
							fi.close();
							fi = null;
						} else {
							break;
						}
					}
				} else {
					throw new IOException(context.getString(R.string.lollipop_file_write_permission_error));
				}
				
			} catch (Exception e) {
				LogUtil.e(e);
				failed = true;
				if (StringUtils.isNotNull(e.getMessage())) {
					errorMessage = e.getMessage();
				}
			} finally {
				// Captured before os is cleared, so the code below still knows the target was
				// opened.
				boolean targetOpened = os != null;
				if (os != null) {
					try {
						os.close();
					} catch (Exception e) {
						LogUtil.e(e);
					} finally {
						os = null;
					}
				}
				if (fi != null) {
					try {
						fi.close();
					} catch (Exception e2) {
						LogUtil.e(e2);
					} finally {
						fi = null;
					}
				}
				// Deletes a partially written target after a failure or stop; a target never
				// opened is left alone.
				if (targetOpened && (failed || isStopRequested())) {
					try {
						targetFile.delete();
					} catch (Exception e3) {
						LogUtil.e(e3);
					}
				}
				buf = null;
			}
			if (isStopRequested()) {
				return null;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A stopped task leaves the UI untouched because the dialog is closing.
			if (isStopRequested())
				return;
			
			try {
				if (failed) {	// failed
					// Returns to the confirmation layout so the user can press join again after
					// granting access; other failures only show their message, if any.
					if (permissionNeeded) {
						joinConfirmLayout.setVisibility(View.VISIBLE);
						renameLayout.setVisibility(View.GONE);
						progressLayout.setVisibility(View.GONE);
					} else if (StringUtils.isNotNull(errorMessage)) {
						ToastUtil.show(context, errorMessage, Toast.LENGTH_LONG);
					}
				} else {	// success joined
					// Success is reported only for an existing, non-empty regular file.
					if (targetFile != null && targetFile.isFile() && targetFile.exists() && targetFile.length() > 0) {
						String caption = context.getString(R.string.notice);
						String message = String.format(context.getString(R.string.msg_do_you_want_to_execute_joined_file), targetFile.getName());
						DialogHelper2.showConfirmDialog(context, caption, message, context.getString(R.string.ok_btn), new Runnable() {
	    	    			public void run() {	// yes
	    	    				try {
	    	    					joinCallback.onResult(Boolean.TRUE, targetFile);
	    	    				} catch (Exception e) {
	    	    					LogUtil.e(e);
	    	    				}
	    	    			}
	    	    		}, context.getString(R.string.cancel_btn), new Runnable() {
	    	    			public void run() {	// no
	    	    				joinCallback.onResult(Boolean.FALSE, targetFile);
	    	    			}
	    	    		}, true);
						// Closes this dialog right after showing the confirmation; the callback
						// fires from that confirmation's buttons.
						try {
							FileJoinDialog.this.dismiss();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}
			} catch (Exception e) { LogUtil.e(e); }
		}
	}

	@Override
	public void onClick(View v) {
		if (joinOkButton == v) {
			onJoinClicked();
		} else if (joinCancelButton == v) {	// close dialog
			dismiss();
			stopJoinTask();
		} else if (renameOkButton == v) {
			// An empty trimmed name is ignored with no message; a name containing a forbidden
			// character shows the warning text as a toast.
			String newName = newNameInput.getText().toString().trim();
			if (newName.length() == 0) {	// invalid name
				return;
			}
			for (char c : "/:*?<>|".toCharArray()) {
				if (newName.indexOf(c) >= 0) {	// invalid name
					ToastUtil.show(context, newNameWarningText.getText().toString(), Toast.LENGTH_SHORT);
					return;
				}
			}
			
			int lastfilenameext = firstPartFile.getAbsolutePath().lastIndexOf('.');	// remove last ".00X"
	    	String fileAbsPath ;
	    	if (lastfilenameext > 0) {
	    		fileAbsPath = firstPartFile.getAbsolutePath().substring(0, lastfilenameext);
	    	} else {
	    		fileAbsPath = "";
	    	}
			File targetFile = new File(fileAbsPath);
			// The new name is placed in the same folder as the default joined target.
			File newFile = new File(targetFile.getParentFile(), newName);
			// Another file with the new name blocks the join. Reusing the default target's own
			// name, which FileUtil.isEqualsFile reports as equal, continues and writes over it.
			if (newFile.exists() && !FileUtil.isEqualsFile(targetFile, newFile)) {	// duplicate with other name
				String messge = String.format(context.getString(R.string.msg_exist_filename), newName);
				ToastUtil.show(context, messge, Toast.LENGTH_SHORT);
				return;
			}
			// Restores the confirmation layout before starting the task.
			joinConfirmLayout.setVisibility(View.VISIBLE);
			renameLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
			try {
				startJoinTask(firstPartFile, newFile);
			} catch (Exception e) {
				LogUtil.e(e);
				showError(e);
			}
		} else if (renameCancelButton == v) {
			joinConfirmLayout.setVisibility(View.VISIBLE);
			renameLayout.setVisibility(View.GONE);
			progressLayout.setVisibility(View.GONE);
		} else if (progressCancelButton == v) {	// close dialog
			dismiss();
			stopJoinTask();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the dialog runs the same path as a cancel, so a running join is stopped.
		onCancel(this);
	}
	
	/**
	 * Replaces joinTask without stopping any earlier task.
	 */
	private void startJoinTask(File source, File dest) {
		joinTask = new JoinTask(context, source, dest);
		joinTask.startTask((Void)null);
	}
	
	private void stopJoinTask() {
		// The null check makes repeated calls harmless, for example a cancel button followed by
		// onStop.
		if (joinTask != null) {
			joinTask.stopTask();
			joinTask = null;
		}
	}

	/**
	 * Exceptions without a message are not shown to the user, only logged by the callers.
	 */
	private void showError(Exception e) {
		try {
			if (StringUtils.isNotNull(e.getMessage())) {
				ToastUtil.show(context, e.getMessage(), Toast.LENGTH_LONG);
			}
		} catch (Exception err) {
			LogUtil.e(err);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Stops any running task when the dialog is cancelled.
		stopJoinTask();
	}
}
