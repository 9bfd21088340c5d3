/*
 * Takes a file from another app, from ACTION_SEND's stream extra or else the intent data, and
 * opens it. The first onResume schedules processIncomingIntent. That method resolves the uri to an
 * existing local path on an io thread, then on the main thread opens the file or folder. When no
 * path is found it falls back to openUri, which copies the content through ArchiveCopyTask before
 * opening it. copyTask, encodingTask and disposable are shared with the lifecycle methods, which
 * stop them. Whether they are set decides what finishes the activity: once a task exists,
 * finishIfIdle leaves finishing to that task.
 */
package org.test.flashtest.webbrowser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import decorder.scapDec.FileDescriptorUtil;

import gallery.util.AliasFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import settings.AppSettings;
import resolver.UriPathResolver;
import dialog.ResultCallback2;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import prefs.StoragePaths;
import io.reactivex.rxjava3.disposables.Disposable;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.ScrollMain;
import org.test.flashtest.StartPageActivity;
import org.test.flashtest.browser.task.EncodingCheckerTask;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask2;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

/**
 * Opens a file handed over by another app. The uri is resolved to a local path
 * when possible; otherwise its content is copied to a temporary folder first.
 * The file is then shown in a viewer or in the file browser.
 */
public class UnArchiveOpenActivity extends MyAppCompatActivity {
	private final String logTag = UnArchiveOpenActivity.class.getSimpleName();
	
	private ArchiveCopyTask copyTask;
	/**
	 * Set by checkEncodingAndView; while it is non-null, onPostExecute and finishIfIdle leave
	 * finishing to the encoding check's callback.
	 */
	private EncodingCheckerTask encodingTask;
	
	/**
	 * Holds the path lookup subscription, so onDestroy can dispose it and processIncomingIntent
	 * can tell whether the lookup is still pending.
	 */
	private Disposable disposable;

	/**
	 * Read by finishIfIdle and onResume: while true, finishIfIdle skips finishing, and the next
	 * onResume clears it and finishes.
	 */
	private AtomicBoolean finishRequested = new AtomicBoolean(false);
	/**
	 * Marks that the delayed intent handling has been posted, so it is posted for the first
	 * onResume only.
	 */
	private AtomicBoolean openScheduled = new AtomicBoolean(false);

	/**
	 * Replaces any running encoding check with a new one for file. The callback opens the code
	 * viewer with the detected encoding when the activity is still alive and the encoding is
	 * non-null.
	 */
	void checkEncodingAndView(final File file) {
		if (encodingTask != null) {
			encodingTask.stopTask();
		}
		encodingTask = new EncodingCheckerTask(this, file, new ResultCallback2() {
			@Override
			public void run(Object result) {
				handleResult((String)result);
			}

			private void handleResult(String encoding) {
				if (ActivityUtil.isActivityDestroyed(UnArchiveOpenActivity.this)==false && StringUtils.isNotNull(encoding)) {
					Util.startCodeViewer(UnArchiveOpenActivity.this, file, encoding, false);
				}
				
				// finish runs even when nothing was opened, because finishIfIdle and onPostExecute
				// skip finishing while encodingTask is set.
				finish();
			}
		});
		encodingTask.startCheck();
	}

	/**
	 * Copies the uri's content into a file under StoragePaths.tempDeleteDir in the background,
	 * then opens it on the main thread. A null uri falls back to intent.getData().
	 */
	class ArchiveCopyTask extends CommonTask2<Void, Void, Void> {

		private Intent intent;
		private Uri uri;
		private String fileName;
		private File outputFile;

		public ArchiveCopyTask(Intent intent, Uri uri, String fileName) {
			this.intent = intent;
			if (uri == null) {
				this.uri = intent.getData();
			} else {
				this.uri = uri;
			}
			this.fileName = fileName;
		}

		@Override
		protected Void doInBackground(Void... params) {
			InputStream is = null;
			FileOutputStream fos = null;
			// set when the copied file is incomplete and must be removed
			boolean deleteOutput = false;
			try {
				if (__isStop())
					return null;

				is = getContentResolver().openInputStream(uri);

				if (is != null) {
					// With no supplied name, the uri's last path segment is used. If that is
					// empty, a name temp__<millis> is built, with the uri's extension added only
					// when it is under 6 characters, e.g. temp__<millis>.zip.
					if (TextUtils.isEmpty(fileName)) {
						try {
							String name = uri.getLastPathSegment();
							if (StringUtils.isNotNull(name)) {
								fileName = name;
							} else {
								String ext = FileUtil.getExtension(uri.toString());
								fileName = "temp__" + System.currentTimeMillis();
								if (StringUtils.isNotNull(ext) && ext.length() < 6) {
									fileName += "." + ext;
								}
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}

					// An empty name and a name rejected by Util.isValidFileName are both replaced
					// by <millis>.dat, so the output always gets a name.
					if (TextUtils.isEmpty(fileName)) {
						fileName = System.currentTimeMillis() + ".dat";
					} else if (!Util.isValidFileName(fileName)) {
						fileName = System.currentTimeMillis() + ".dat";
					}

					// 파일명이 길때는 잘라준다.
					if (fileName.length() > 200) {
						// Only the base name is cut to 200 characters and the extension is added
						// back, so a 250-character base with extension zip becomes 200 + ".zip" =
						// 204 characters.
						String[] ret = FileUtil.splitNameAndExtension(fileName);
						String t = ret[0].substring(0, Math.min(200, ret[0].length()));
						String ext = ret[1];
						if (StringUtils.isNotNull(ext)) {
							fileName = t + "." + ext;
						} else {
							fileName = t;
						}
					}

					File tdir = new File(StoragePaths.tempDeleteDir);
					if (!tdir.exists()) {
						tdir.mkdirs();
					}

					outputFile = new File(tdir, fileName);
					
					fos = new FileOutputStream(outputFile);
					// Copies in 16 KiB chunks. Stopping the task, or writing more than
					// 1024*1024*1024 bytes, ends the loop and marks the partial file for deletion.
					byte[] buffer = new byte[16384];
					int len = -1;
					long totalSize = 0;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						totalSize += len;
						if (__isStop() || totalSize > 1024 * 1024 * 1024) {
							deleteOutput = true;
							break;
						}
					}
				}
			} catch (Throwable e) {
				// Any Throwable, errors included, marks the output for deletion.
				LogUtil.e(e);
				deleteOutput = true;
			} finally {
				// The input is closed before the output, and the output is deleted only after its
				// stream is closed. The fos check also guarantees outputFile is set, since
				// outputFile is assigned just before fos.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogUtil.e(e);
					}
				}

				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						LogUtil.e(e);
					}
					if (deleteOutput) {
						outputFile.delete();
					}
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			try {
				// Opens the copy only when the task was not stopped and the file exists with at
				// least one byte; an empty copy stays on disk but is not opened.
				if (!__isStop() && outputFile != null && outputFile.exists() && outputFile.length() > 0) {
					openFile(outputFile);
				}
			} finally {
				// Runs even when openFile throws, and sets the inherited mUserCancelled flag.
				mUserCancelled = true;
				
				// openFile may have started an encoding check through openFileWithViewer; in that
				// case the check's callback finishes instead.
				if (encodingTask == null) {
					finish();
				}
			}
		}

	}

	/**
	 * Builds an AliasFile under external storage for the uri. Only for the listed media types, and
	 * only when FileDescriptorUtil returns a descriptor above 0, it opens the browser at the alias
	 * path and returns true.
	 */
	private boolean openMediaUri(Uri uri, String fileName) {
		AliasFile aliasFile = new AliasFile(Environment.getExternalStorageDirectory(), uri.toString(), fileName);

		int mediaType = FileUtil.getMediaTypeOfFile(aliasFile);
		// only these media types are opened straight from the content uri
		switch (mediaType) {
		case 80:
		case 82:
		case 85:
		case 86:
		case 87:
			if (FileDescriptorUtil.getFileDescriptor(uri.toString())>0) {
				launchBrowser(aliasFile.getPath(), Environment.getExternalStorageDirectory().getAbsolutePath());
				return true;
			}
			break;
		default:
			return  false;
		}
		return false;
	}

	/**
	 * A Uri in ACTION_SEND's EXTRA_STREAM takes priority; any other action, or a send without a
	 * Uri stream, uses the intent data. With no uri at all, nothing opens and the finally block
	 * calls finishIfIdle.
	 */
	private void processIncomingIntent() {
		Intent intent = null;
		Uri uri = null;
		try {
			intent  = getIntent();

			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				Bundle extras = intent.getExtras();
				if (intent.hasExtra(Intent.EXTRA_STREAM)) {
					Object obj = extras.get(Intent.EXTRA_STREAM);
					if (obj != null) {
						if (obj instanceof Uri) {
							uri = (Uri) obj;
						}
					}
				}
			}

			if (uri == null) {
				uri = intent.getData();
			}

            if(uri!=null){
                Uri finalUri = uri;
                Intent finalIntent = intent;
                // UriPathResolver.getPath runs on the io scheduler. An empty string means no
                // existing local path was found, since fromCallable may not emit null.
                disposable = Observable.fromCallable(() -> {
                    String path = "";
                    String p = UriPathResolver.getPath(UnArchiveOpenActivity.this, finalUri);
                    if (StringUtils.isNotNull(p)) {
                        File tmpFile = new File(p);
                        if (tmpFile.exists()) {
                            path = p;
                        }
                    }

                    return path;
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(value -> {
                    // On the main thread, a non-empty path opens as a file or a directory, and an
                    // empty result falls back to copying via openUri. finishIfIdle then finishes
                    // unless a task was started.
                    String p = value;
                    try {
                        if (StringUtils.isNotNull(p)) {
                            File file = new File(p);
                            if (file.isFile()) {
                                openFile(file);
                            } else if (file.isDirectory()) {
                                openDirectory(file);
                            }
                        } else {
                            openUri(finalIntent, finalUri);
                        }
                    } catch (Exception ex) {
                        LogUtil.e(ex);
                    } finally {
                        finishIfIdle();
                    }
                }, throwable -> {
                    // A lookup error leads to openUri only for IllegalArgumentException; other
                    // errors just end in finishIfIdle.
                    LogUtil.e(throwable);
                        try {
                            if (throwable instanceof IllegalArgumentException) {
                                openUri(finalIntent, finalUri);
                            }
                        } catch (Exception exception) {
                            LogUtil.e(exception);
                        } finally {
                            finishIfIdle();
                        }
                });
            }
		} catch (IllegalArgumentException ie) {
			// An IllegalArgumentException thrown while reading the intent or subscribing goes
			// straight to the copy route.
			LogUtil.e(ie);
			openUri(intent, uri);
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
            // While the subscription is still live, its callbacks call finishIfIdle; finishing
            // here would close the activity before the lookup returns.
            if (this.disposable == null || this.disposable.isDisposed()) {
                finishIfIdle();
            }
		}
	}


	/**
	 * Starts the viewer that matches the file's media type and returns true, or returns false so
	 * the caller shows the folder. Exact types are tested around the kind tests. For example, type
	 * 97 has kind 97 & 0xf0 = 96, but the type 96/97 test comes first, so the internal text viewer
	 * opens. Type 98 has kind 96 too and reaches the external viewer.
	 */
	private boolean openFileWithViewer(File file) {
		int type = 0;
		StringBuilder extBuf = new StringBuilder();

		type = FileUtil.getMediaTypeOfFile(file, extBuf);
		// the upper bits of the media type give its kind
		int kind = type & 0xf0;

		if (type == 32) {
			Util.startSwfViewer(this, file, true);
			return true;
		} else if (kind == 16) {
			Util.startImgViewer(UnArchiveOpenActivity.this, file, true);
			return true;
		} else if (kind == 48) {
			Util.startAudio(UnArchiveOpenActivity.this, file, true);
			return true;
		} else if (kind == 64) {
			Util.startVideo(UnArchiveOpenActivity.this, file, true);
			return true;
		} else if (kind == 80) {
			// Kind 80 returns false before any later test, so such files go to the containing
			// folder.
			return false;
		} else if (type == 96 || type == 97) {
			Util.startInternalTxtViewer(UnArchiveOpenActivity.this, file, true);
			return true;
		} else if (kind == 96) {
			Util.startExternalTxtViewer(UnArchiveOpenActivity.this, file, type, true);
			return true;
		} else if (type == 33) {
			Util.startPdfViewer(UnArchiveOpenActivity.this, file, true);
			return true;
		} else if (type == 35) {
			Util.startApk(UnArchiveOpenActivity.this, file, false);
			return true;
		} else if (type == 36) {
			Util.startHtmlViewer(this, file, false);
			return true;
		} else if (AppSettings.getInstance().codeViewerEnabled) {
			String fileName = extBuf.toString();
			boolean isCodeFile = Util.isSupportedCodeFile(fileName);
			if (isCodeFile) {
				checkEncodingAndView(file);
				return true;
			}
		}

		return false;
	}

	/**
	 * copyTask and encodingTask are never reset to null, so once either has been created this
	 * never finishes, and the task does it instead.
	 */
	private void finishIfIdle() {
		if (copyTask == null && encodingTask == null && !finishRequested.get()) {
			finish();
		}
	}

	/**
	 * Viewers are tried only while StartPageActivity.isActive is true. Otherwise, or when no
	 * viewer matches, the browser opens at the file's folder.
	 */
	private void openFile(File file) {
		if (StartPageActivity.isActive) {
			if (openFileWithViewer(file)==false) {
				openContainingFolder(file);
			}
		} else {
			openContainingFolder(file);
		}
	}

	/**
	 * Reads the provider's size and display name. fileSize stays -1 when unknown, and fileName
	 * stays empty when missing or invalid, so ArchiveCopyTask derives a name. For example, size -1
	 * copies, and a 2 GiB file with 10 GiB free goes to openMediaUri. A 500 MiB file with 100 MiB
	 * free shows the no-space toast.
	 */
	private void openUri(Intent intent, Uri uri) {
		String fileName ="";

		if (uri != null) {
			long fileSize = -1;

			try {
				Map<String, Object> map = UriPathResolver.queryColumns(UnArchiveOpenActivity.this, uri, null, null);
				Object fsObj = map.get(OpenableColumns.SIZE);
				if (fsObj != null && fsObj instanceof Long) {
					fileSize = ((Long)fsObj).longValue();
				}
				Object fnameObj = map.get(OpenableColumns.DISPLAY_NAME);
				if (fnameObj != null && fnameObj instanceof String) {
					String name = (String)fnameObj;
					if (StringUtils.isNotNull(name) && Util.isValidFileName(name)) {	// 파일명이 맞지 않는 경우가 있다
						fileName = name;
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}

			long availableSpace = Environment.getExternalStorageDirectory().getUsableSpace();
			if (fileSize <= 1 * 1024*1024*1024 && fileSize <= availableSpace) {
				startCopyTask(intent, uri, fileName);
			} else {
				if (availableSpace > fileSize) {
					openMediaUri(uri, fileName);
				} else {
					ToastUtil.show(UnArchiveOpenActivity.this, R.string.no_space_fail);
				}
			}
		}
	}

	/**
	 * A directory opens inside itself and a file at its parent; in both cases the file's own name
	 * is passed as the launch file.
	 */
	private void openContainingFolder(File file) {
		String path;
		if (file.isDirectory()) {
			path = file.getAbsolutePath();
		} else {
			path = file.getParent();
		}
		launchBrowser(file.getName(), path);
	}

	/**
	 * Opens ScrollMain with folderPath as both start path and browser root, passing launchFile
	 * under the lauchfile extra.
	 */
	private void launchBrowser(String launchFile, String folderPath) {
		Intent intent;
		intent = new Intent();
		intent.setClass(getApplicationContext(), ScrollMain.class);
		intent.putExtra("startpath", folderPath);
		intent.putExtra("browserroot", folderPath);
		intent.putExtra("lauchfile", launchFile);
		startActivity(intent);
	}

	/**
	 * Same launch as launchBrowser without a launch file; a path that is not a directory opens at
	 * its parent.
	 */
	private void openDirectory(File dir) {
		String path;
		if (dir.isDirectory()) {
			path = dir.getAbsolutePath();
		} else {
			path = dir.getParent();
		}
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ScrollMain.class);
		intent.putExtra("startpath", path);
		intent.putExtra("browserroot", path);
		startActivity(intent);
	}

	private void startCopyTask(Intent intent, Uri uri, String fileName) {
		// Stops any running copy before replacing it, so only the newest copy task can open a
		// result.
		if (copyTask != null)
			copyTask.stopTask();
		copyTask = new ArchiveCopyTask(intent, uri, fileName);
		copyTask.startTask(new Void[]{null});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// A copy still in its loop then deletes its partial file, and onPostExecute skips opening.
		if (copyTask != null)
			copyTask.stopTask();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar is hidden when present; otherwise the window title is cleared.
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		} else {
			setTitle("");
		}

		setContentView(R.layout.unarchive_open_activity);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both tasks and disposes the path lookup, so the lookup delivers no result and the
		// copy task opens nothing once the activity is gone.
		if (copyTask != null) {
			copyTask.stopTask();
		}
		if (encodingTask != null) {
			encodingTask.stopTask();
		}
		if (disposable != null) {
			disposable.dispose();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

        if (!openScheduled.get()) {
            // First onResume(): wait 100ms before handling the intent
            openScheduled.set(true);

            ImageViewerApp.getInstance().mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processIncomingIntent();
                }
            }, 100L);
        } else if (finishRequested.get()) {
            // A later onResume with finishRequested set clears the flag and finishes, instead of
            // handling the intent again.
            finishRequested.set(false);
            finish();
        }
    }

}
