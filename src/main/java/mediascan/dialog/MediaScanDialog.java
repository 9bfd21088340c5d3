/*
 * Shows a progress dialog that refreshes the Android media store for one folder, optionally with
 * its subfolders. show fills the fields and calls showDialog, which calls bindViews before the
 * dialog exists; bindViews either schedules a dismiss or starts a ScanTask. The task gathers media
 * files, drops media-store entries whose files are gone, and feeds paths to a MediaScanThread
 * wrapped by ScanProgress, whose listener drives the progress views. Dismiss, back-cancel and the
 * negative button all end in cancelScan, which sets the shared cancel flag, stops the task and
 * calls the callback with null.
 */
package mediascan.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.dialog.DialogHelper2;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import mediascan.MediaScanUtil;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerAlertBuilder;
import org.test.flashtest.mediascan.MediaScanThread;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

import dialog.ResultCallback2;

public class MediaScanDialog {
	private final String tag = MediaScanDialog.class.getSimpleName();
	
	private Activity activity;
	private AlertDialog dialog;
	private ProgressBar loadingBar;
	private TextView infoText1 = null;
	private ProgressBar progressBar1 = null;
	private TextView infoText2 = null;
	private TextView failCountText = null;
	
	/**
	 * Guards cancelScan so the stop and the callback happen once, although dismiss, cancel and the
	 * button can each call it.
	 */
	private boolean cancelled = false;
    private ResultCallback2 callback;
    /**
     * Read by the scanner listener and the UI refresh runnable so that results arriving after a
     * cancel are ignored.
     */
    private final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    private String title;
    private File folder;
    private boolean includeSubfolders = false;
    
	/**
	 * Shown in infoText1 by updateProgress; it starts empty and is set by the scanner listener
	 * when it reports a success count of 0.
	 */
	private String statusText = "";
    private ScanTask scanTask;
    
	public MediaScanDialog(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * Runs from showDialog before builder.show() assigns dialog, so the dismissals here are posted
	 * with a one-second delay that lets dialog be set before they read it. A missing or
	 * non-directory folder, or a busy system media scanner, closes the dialog; otherwise the scan
	 * task starts.
	 */
	private void bindViews(View parent) {
		loadingBar = (ProgressBar)parent.findViewById(R.id.loadingBar);
		infoText1 = (TextView)parent.findViewById(R.id.infotext1);
		progressBar1 = (ProgressBar)parent.findViewById(R.id.progress1);
		infoText2 = (TextView)parent.findViewById(R.id.infotext2);
		failCountText = (TextView)parent.findViewById(R.id.failCntTv);
		progressBar1.setMax(100);
		if(folder == null || !folder.exists() || !folder.isDirectory()) {
			loadingBar.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}, 1000);
			return;
		}
		
		if(isMediaScannerBusy()) {
			ToastUtil.show(activity, activity.getString(R.string.msg_mediascanner_is_running_close_photoalbum), Toast.LENGTH_SHORT);
			loadingBar.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						dialog.dismiss();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}, 1000);
		} else {
			scanTask = new ScanTask(includeSubfolders, folder);
			scanTask.startTask((Void)null);
		}
	}
	
	/**
	 * Reports the scanner as idle when the activity is already destroyed, so no busy toast is
	 * shown then.
	 */
	private boolean isMediaScannerBusy() {
		if (ActivityUtil.isActivityDestroyed(activity)) {
			return false;
		} else {
			return MediaScanUtil.isMediaScannerRunning(activity);
		}
	}
	
	/** Accepts only the media type groups 16, 48 and 64 (upper nibble of the media type). */
	private boolean isImageFile(File file) {
		int type = FileUtil.getMediaTypeOfFileName(file.getName());
		// Masking keeps the upper four bits of the low byte, e.g. a type of 0x31 becomes 0x30,
		// which is 48 and passes.
		type = type & 0xf0;
		if(type == 16 || type == 48 || type == 64) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Collects the media files of the folder and hands them to the media scanner.
	 */
	class ScanTask extends CommonTask<Void, Void, Void> {
		private boolean recursive;
		private File folder;
		/**
		 * Polled between steps and through the lambda given to collectMissingFilesFiltered, so a
		 * stopTask call ends the background work early.
		 */
		private volatile Boolean stopped = new Boolean(false);
		private ScanProgress progress;
		/**
		 * Filled by collectFiles and then handed to the scanner in one batch.
		 */
		private ArrayList pendingFiles = new ArrayList();
		
		public ScanTask(boolean recursive, File folder) {
			this.recursive = recursive;
			this.folder = folder;
			this.progress = new ScanProgress();
		}
		
		/**
		 * Paths that no longer exist are either queued for rescanning through ScanProgress, when
		 * FileUtil says a scan is needed on delete, or batched as MediaStore deletes matched on
		 * the DATA column.
		 */
		private void removeMissingFiles() {
			if(stopped) return;
			ArrayList tempList = new ArrayList();
			MediaScanUtil.collectMissingFilesFiltered(activity.getApplicationContext(), folder, tempList, recursive, () -> stopped);
			//now delete non-exist files entries from MediaStore 
			if(stopped) return;
			if(tempList != null && tempList.size() > 0) {
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				for(int i = 0;i < tempList.size() && !stopped;i++) {
					String tmpPath = (String)tempList.get(i);
					File tmpFile = new File(tmpPath);
					if(!tmpFile.exists()) {
						//remove corresponding entry from database
						if(FileUtil.needMediaScanWhenDeletingFile()) {
							progress.addFile(tmpFile);
						} else {
							ContentProviderOperation op = ContentProviderOperation.newDelete(android.provider.MediaStore.Files.getContentUri("external"))
				                .withSelection(MediaStore.MediaColumns.DATA + "=?",new String[] { tmpFile.getPath() })
				                .build();
				            ops.add(op);
				            // Flushes once the batch exceeds 100, so a batch holds at most 101
				            // operations; applyDeletions also clears the list.
				            if(ops.size() > 100) {
				            	applyDeletions(ops);
					            ops.clear();
				            }
						}
					}
				}
				// Sends the remainder, e.g. 250 deletions go out as 101, 101 and 48.
				if(!stopped && ops.size() > 0) {
	            	applyDeletions(ops);
		            ops.clear();
				}
			}
		}
		
		/**
		 * Runs the batch on the media authority; a failure is only logged and those operations are
		 * not sent again, since the list is cleared either way.
		 */
		private void applyDeletions(ArrayList<ContentProviderOperation> ops) {
			//apply batch
			if(ops.size() > 0) {
				try {
		            ContentProviderResult[] results = ImageViewerApp.getInstance().getContentResolver().applyBatch("media", ops);
		            if(results != null && results.length > 0) {
		            	LogUtil.d(tag, "" + results.length);
		            }
		        } catch (Exception e) {
		        	LogUtil.e(e);
		        }
		        ops.clear();
			}
		}
		
		/**
		 * collect all files for the folder 
		 * @param totalFiles total files collected
		 */
		private void collectFiles(ArrayList totalFiles) {
			if(stopped) return;
			totalFiles.clear();
			if(recursive) {
				// Breadth-first walk: subfolders are appended to the queue and visited in the
				// order found.
				LinkedList<File> pathQueue = new LinkedList<File>();
				pathQueue.add(folder);
				while(!pathQueue.isEmpty() && !stopped) {
					File parentPath = pathQueue.poll();
					if(parentPath == null) continue;
					//in the folder, there is a nomedia file
					File noMediaFile = new File(parentPath, ".nomedia");
					// A folder holding .nomedia or whose name starts with a dot is skipped with
					// everything below it, because its subfolders are never queued; this holds for
					// the starting folder too.
					if(noMediaFile.exists()) {
						continue;
					}
					if(parentPath.getName().startsWith(".")) {
						continue;
					}
					File[] files = parentPath.listFiles();
					if(files != null && files.length > 0) {
						HashSet<String> hashset = new HashSet<String>();
						ArrayList<String> splited = new ArrayList<String>();
						for(File f : files) {
							if(stopped) return;
							if(f.isDirectory()) {
								pathQueue.add(f);
							} else if(f.isFile()) {
								long fileLength = f.length();
								// Empty files are never scanned.
								if(fileLength == 0) continue;
								if(isImageFile(f)) {
									splited.add(f.getAbsolutePath());
								}
							}
						}
						
						if(!stopped && splited.size() > 0) {
							hashset.addAll(splited);
							splited.clear();
							Context context = ImageViewerApp.getInstance();
							ArrayList al = MediaScanUtil.collectScanResults(context, parentPath, hashset);
							if(al.size() > 0 && !stopped) {
								totalFiles.addAll(al);
							}
						}
					}
					
					try {
						// Pauses 10 ms after each folder visited; an interrupt is only logged and
						// the walk goes on.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						LogUtil.e(e);
					}
				}
				
			} else {
				//in the folder, there is a nomedia file
				File noMediaFile = new File(folder, ".nomedia");
				if(noMediaFile.exists()) {
					return;
				}
				boolean flag = folder.getName().startsWith(".");
				if(flag) {
					return;
				}
				
				// Without recursion the same size and type checks are applied through a filter on
				// the folder's own files only.
				File[] files = folder.listFiles(new FileFilter() {
					
					@Override
					public boolean accept(File file) {
						if(file.isFile() && file.length() > 0) {
							return isImageFile(file);
						} else {
							return false;
						}
					}
				});
				if(!stopped && files != null && files.length > 0) {
					HashSet<String> hashset = new HashSet<String>();
					ArrayList<String> splited = new ArrayList<String>();
					for(File f : files) {
						splited.add(f.getAbsolutePath());
						// The set keeps each path once, so after the loop it holds exactly the
						// filtered files.
						hashset.addAll(splited);
					}
					splited.clear();
					Context context = ImageViewerApp.getInstance();
					ArrayList al = MediaScanUtil.collectScanResults(context, folder, hashset);
					if(al.size() > 0 && !stopped) {
						totalFiles.addAll(al);
					}
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The scanner thread is started before the background work so that files queued by
			// removeMissingFiles have a consumer.
			progress.startScanner();
			loadingBar.setVisibility(View.VISIBLE);
			infoText1.setText(activity.getString(R.string.calculating));
			infoText2.setText("");
		}
		
		/**
		 * Stops the scanner even when the task was already stopped.
		 */
		public void stopTask() {
			if(!stopped) {
				stopped = true;
				cancel(false);
			}
			progress.stopScanner();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Order matters: collection fills pendingFiles, the missing-file cleanup may queue its
			// own rescans, then the collected files are queued and pauseScanner calls
			// finishAndWait on the scanner.
			if(isCancelled() || stopped) return null;
			collectFiles(pendingFiles);
			removeMissingFiles();
			progress.addFiles(pendingFiles);
			progress.pauseScanner();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The scanner is stopped whether or not the task was stopped; the UI changes are
			// skipped after a stop.
			progress.stopScanner();
			if(isCancelled() || stopped) return;
			loadingBar.setVisibility(View.GONE);
			String msg = ImageViewerApp.instance.getString(R.string.ms_completed_mediascan);
			ToastUtil.show(ImageViewerApp.instance, msg, Toast.LENGTH_LONG);
			try {
        		// Dismissing fires the dismiss listener, so cancelScan still runs and the callback
        		// receives null after a normal finish too.
        		if(dialog.isShowing()) {
        			dialog.dismiss();
        		}
        	} catch (Exception e) {
        		LogUtil.e(e);
        	}
		}
		
	}
	
	/**
	 * Sets the flag before stopping the task so scanner reports arriving meanwhile are ignored.
	 */
	private void cancelScan() {
		if(!cancelled) {
			cancelled = true;
			cancelFlag.set(true);
			if(scanTask != null) {
				scanTask.stopTask();
			}
			callback.run(null);
		}
	}
    
    /**
     * Wires the fields before showDialog, because bindViews reads folder and includeSubfolders
     * while the dialog is being built.
     */
    public static MediaScanDialog show(Activity activity, String title, File parentFile, boolean recursive, ResultCallback2 callback) {
    	MediaScanDialog owner = new MediaScanDialog(activity);
    	owner.callback = callback;
    	owner.folder = parentFile;
    	owner.includeSubfolders = recursive;
    	owner.title = title;
    	owner.showDialog();
    	return owner;
    }
    
    public AtomicBoolean getCancelFlag() {
    	return cancelFlag;
    }
    
    public void showDialog() {
        AlertDialog.Builder builder = new RoundCornerAlertBuilder(activity);
        builder.setTitle(title);
        // Icon variant 2 is used with the light theme, variant 0 otherwise.
        int infoIcon = DialogHelper2.getInfoIcon(0);
    	if(ThemeUtil.isUsingLightTheme(activity)) {
    		infoIcon = DialogHelper2.getInfoIcon(2);
    	}
        builder.setIcon(infoIcon);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.folder_media_scanner_dialog, null);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	try {
                	// The callback first receives false with OPEN_BUTTON set to false, then null
                	// from cancelScan.
                	callback.putExtra("OPEN_BUTTON", false);
	    			callback.run(false);
					cancelScan();
				} catch (Exception e) {
					LogUtil.e(e);
				}
            }
        });
        builder.setCancelable(true);
        bindViews(view);
        dialog = builder.show();
        // Touches outside are ignored, but the back key still cancels because the builder is
        // cancelable, which also ends in cancelScan.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				cancelScan();
			}
		});
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				cancelScan();
			}
        });
    }
	
	/**
	 * Tracks how many queued paths the scanner has yet to report; pendingCount and totalCount
	 * change under this object's lock because items are added by the background task and counted
	 * down in the scanner listener.
	 */
	class ScanProgress {
		private MediaScanThread scanner;
		private int pendingCount = 0;
		private int totalCount = 0;
		
		public ScanProgress() {
				
		}
		
		private void startScanner() {
			LogUtil.d(tag, "__startFileWalkerThread()");
			// Only one scanner is created per ScanProgress; a second call reuses it.
			if(scanner == null) {
				scanner = new MediaScanThread();
				scanner.startScanning(new MediaScanThread.MediaScanListener() {
					
					@Override
					public void onItemScanned(String path, Uri uri, int successCnt) {						
						LogUtil.d(tag, "scanNext: " + path);
						if(!ActivityUtil.isActivityDestroyed(activity) && !getCancelFlag().get()) {
							boolean ok = false;
							synchronized (ScanProgress.this) {
								// Only reports that match a queued item are counted, so
								// pendingCount never drops below zero.
								if(pendingCount > 0) {
									pendingCount -= 1;
									ok = true;
								}
							}
							if(ok) {
								// Each counted item is announced again with the system scan-file
								// broadcast for its uri.
								activity.sendBroadcast
									(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
									, uri));
								if(successCnt == 0) {
									statusText = activity.getString(R.string.finished2);
								}
								updateProgress();								
							}
						}
					}
				});
			}
		}
		
		private void stopScanner() {
			LogUtil.d(tag, "__stopFileWalkerThread()");
			if(scanner != null)
				scanner.stopScanning();
		}
		
		private void pauseScanner() {
			if(scanner != null)
				scanner.finishAndWait();
		}
		
		/**
		 * The item is counted even when no scanner exists, and in that case it is never reported
		 * back.
		 */
		public synchronized void addFile(File file) {
			pendingCount += 1;
			totalCount += 1;
			
			if(scanner != null)
				scanner.addItem(file.getAbsolutePath());
		}
		
		public synchronized void addFiles(ArrayList files) {
			pendingCount += files.size();
			totalCount += files.size();
			
			if(scanner != null)
				scanner.addItems(files);
		}
		
		/**
		 * Posts the refresh to the UI thread; for example, with totalCount 8 and pendingCount 2
		 * the bar shows 75 and the text reads 6/8.
		 */
		public void updateProgress() {
			if(ActivityUtil.isAlive(activity)) {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(!getCancelFlag().get()) {
							int progress = (int)(((double)(totalCount - pendingCount) / totalCount) * 100);
							progressBar1.setProgress(progress);
							infoText1.setText(statusText);
						    infoText2.setText((totalCount - pendingCount) + "/" + totalCount);
						    // When nothing is pending, the negative button is relabeled as close;
						    // its click still runs the same cancel path.
						    if(pendingCount <= 0) {
						    	Button btn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
						    	if(btn != null) {
						    		btn.setText(R.string.close_btn);
						    	}
						    }
						}
					}
				});
			}
		}
	}
}
