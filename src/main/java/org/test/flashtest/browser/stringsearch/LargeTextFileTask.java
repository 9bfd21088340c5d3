/*
 * Opens a large text file without reading it all into memory. doInBackground first scans every
 * byte for '\n' to record the byte offset of each line end, then loads a window of up to 501 lines
 * around a requested line into lineCache. After the first load, LargeTextFileViewer asks for more
 * windows through requestLine, which hands them to a single LoaderThread queue holding only the
 * newest request. Each finished window replaces the cache, and the viewer is told to refresh, or
 * to refresh later if it is scrolling.
 */
package org.test.flashtest.browser.stringsearch;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.CharsetUtils;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

@Deprecated
public class LargeTextFileTask extends CommonTask<Void, Void, Void> {
	/**
	 * Counts one line for a non-empty file plus one per '\n', so "a\nb" and "a\n" both give 2.
	 */
	private int lineCount = 0;
	private int firstLine = 1;
	/**
	 * One-based inclusive range of lines held in lineCache; loadLines resets it to about 250 lines
	 * on each side of the requested line.
	 */
	private int lastLine = 500;
	private File file;
	/**
	 * Maps a one-based line number to the byte offset of the '\n' that ends it; the last line has
	 * no entry when the file does not end with '\n'.
	 */
	private HashMap lineOffsets;
	/**
	 * Holds only the most recently loaded window, keyed by one-based line number.
	 */
	private Hashtable lineCache;
	private Hashtable tempTable;

	private String charset = "UTF-8";
	private RandomAccessFile reader = null;

	private LoaderThread loaderThread;
	/**
	 * Cleared by stopTask; the indexing loop checks it for every byte and stops scanning once it
	 * is false.
	 */
	private AtomicBoolean running;
	/**
	 * Set in the finally block of indexLines, even when the scan fails, so requestLine accepts
	 * requests only after the scan has ended.
	 */
	private AtomicBoolean loaded;
	private boolean failed;
	private String errorMessage;

	private WeakReference viewerRef;

	public LargeTextFileTask(LargeTextFileViewer viewer, String filePath) {
		this.viewerRef = new WeakReference(viewer);
		this.file = new File(filePath);
		lineOffsets = new HashMap();
		lineCache = new Hashtable();

		running = new AtomicBoolean(true);
		loaded = new AtomicBoolean(false);
		failed = false;
	}

	/**
	 * A request can be flagged as cancelled while queued; loadLines checks the flag between steps
	 * and drops a stale window.
	 */
	class LoadRequest {
		int line;
		boolean cancelled;

		public LoadRequest(int line) {
			this.line = line;
			cancelled = false;
		}
	}

	/**
	 * Worker that runs load requests one at a time, off the UI thread, until shutdown.
	 */
	class LoaderThread extends Thread {
		ArrayList pending;
		boolean running;

		public LoaderThread() {
			pending = new ArrayList();
			running = true;
		}

		/**
		 * Flags and drops every queued request, so a request already removed by run is not
		 * affected.
		 */
		public void cancelPending() {
			try {
				for (int i = 0; i < pending.size(); i++) {
					((LoadRequest) pending.get(i)).cancelled = true;
				}
			} catch (Exception e) {
				LogUtil.e(e);
			}
			synchronized (this) {
				pending.clear();
			}
		}

		/**
		 * Clearing running under the lock and calling notify wakes a waiting run loop so it
		 * returns.
		 */
		public void shutdown() {
			synchronized (this) {
				running = false;
				pending.clear();
				notify();
			}
		}

		public void terminate() {
			shutdown();
		}

		/**
		 * Only the newest request remains queued, so fast scrolling never builds a backlog of
		 * windows.
		 */
		public void enqueue(LoadRequest request) {
			cancelPending();
			synchronized (this) {
				pending.add(request);
				notify();
			}
		}

		public void process(LoadRequest request) {
			if (request.cancelled)
				return;
			loadLines(request);
		}

		@Override
		public void run() {
			while (true) {
				LoadRequest request = null;
				synchronized (this) {
					if (!this.running) {
						return;
					}

					try {
						// Waits only when the queue is empty; an interrupt or early wake just
						// rechecks running and the queue.
						if (pending.isEmpty()) {
							wait();
						}
					} catch (InterruptedException ignore) {
					}

					if (this.running) {
						int i = pending.size();
						request = null;
						if (i > 0)
							request = (LoadRequest) pending.remove(0);
					} else {
						return;
					}
				}
				if (request != null) {
					process(request);
				}
			}
		}
	}

	/**
	 * The loader thread is started here, before indexing, so it is ready once loaded is set.
	 */
	private void indexLines() {
		if (loaderThread == null) {
			loaderThread = new LoaderThread();
			loaderThread.start();
		}
		running.set(true);
		loaded.set(false);
		failed = false;
		errorMessage = "";
		tempTable = new Hashtable();
		FileInputStream fin = null;
		byte[] buf = new byte[4096];
		try {
			fin = new FileInputStream(file);
			CharsetUtils cu = new CharsetUtils();
			String charsetName = cu.getCharset(fin, true);

			// The charset probe reads the first stream, so a fresh stream is opened for the scan;
			// UTF-8 stays in use unless a charset name is detected.
			fin = new FileInputStream(file);
			if (StringUtils.isNotNull(charsetName)) {
				charset = charsetName;
			}

			int bufSize = 0;
			FileChannel fc = fin.getChannel();
			long pos = 0;

			int lastLine = 0;
			while (true) {
				if (pos == 0 && fc.size() > 0) // a non-empty file has at least one line
					lineCount++;
				// Read the file in 2GB chunks
				int start = (int) Math.min(Integer.MAX_VALUE, fc.size() - pos);
				// Each pass maps at most Integer.MAX_VALUE bytes starting at pos, which keeps the
				// int length valid for files above 2 GB.
				MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, pos, start);
				bufSize = 0;
				while (bb.hasRemaining()) {
					int getSize = Math.min(bb.remaining(), buf.length);
					bb.get(buf, 0, getSize);
					for (int x = 0; x < getSize; x++) {
						if (running.get()) {
							if (buf[x] == '\n') {
								// pos + bufSize + x is the absolute file offset: chunk start, plus
								// the bytes already copied out of this chunk, plus the index in
								// buf.
								lineOffsets.put(++lastLine, pos + bufSize + x);
								lineCount++;
							}
						} else {
							break;
						}
					}
					bufSize += getSize;
				}
				pos += start;
				bb.clear();

				// The scan stops after the last chunk, or early when stopTask has cleared running.
				if (!(pos < fc.size())) {
					break;
				}
				if (!running.get()) {
					break;
				}
			}
			fc.close();
		} catch (Exception e) {
			// Failures are recorded for onPostExecute, which shows errorMessage as a toast instead
			// of the content.
			failed = true;
			if (e.getMessage() != null) {
				errorMessage = e.getMessage();
			}
			LogUtil.e(e);
		} catch (OutOfMemoryError oome) {
			failed = true;
			if (oome.getMessage() != null) {
				errorMessage = oome.getMessage();
			}
			LogUtil.e(oome);
		} finally {
			loaded.set(true);
			try {
				if (fin != null)
					fin.close();
			} catch (IOException e) {
				LogUtil.e(e);
			}
		}
		firstLine = 1;
		// Sets the field, not the local counter used above; for a file with 1,000 line breaks it
		// becomes 500.
		lastLine = Math.min(500, lineOffsets.size());
	}

	private void loadLines(LoadRequest request) {
		RandomAccessFile rfile = null;
		if (lineOffsets.size() == 0) {
			try {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				rfile = new RandomAccessFile(file, "r");

				int buffSize = 1024;
				byte b[] = new byte[buffSize];

				int count = 0;
				while ((count = rfile.read(b, 0, buffSize)) != -1) {
					bout.write(b, 0, count);
					if (request.cancelled) {
						return;
					}
				}

				if (request.cancelled) {
					return;
				}
				lineCache.put(1, bout.toString(charset));
			} catch (Exception e) {
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			} finally {
				if (rfile != null) {
					try {
						rfile.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
			return;
		}

		synchronized (this) {
			if (request.cancelled) {
				return;
			}

			firstLine = request.line - 250;
			lastLine = request.line + 250;
			if (firstLine < 1) {
				firstLine = 1;
			}
			if (lastLine > lineCount) {
				lastLine = lineCount;
			}
		}

		try {
			Hashtable temp = new Hashtable();

			if (reader == null) {
				reader = new RandomAccessFile(file, "r");
			}
			for (int i = firstLine; i <= lastLine; i++) {
				long start = 0;
				if (i > 1) {
					start = ((Long) lineOffsets.get(i - 1)).longValue() + 1;
				}
				reader.seek(start);
				Long nextLine = (Long) lineOffsets.get(i);
				if (nextLine == null) {
					nextLine = file.length();
				}
				int len = (int) (nextLine - start);
				byte b[] = new byte[len];
				reader.read(b);
				int count = len;
				if (len > 0) {
					// A trailing '\r' is removed so CRLF files display without it; the '\n' is
					// never included because the range ends before it.
					if (b[count - 1] == '\r') {
						count--;
					}
				}
				if (count > 0) {
					String s = new String(b, 0, count, charset);
					temp.put(i, s);
				} else {
					temp.put(i, "");
				}
				if (request.cancelled) {
					return;
				}
			}

			if (request.cancelled) {
				return;
			}

			// The cache is swapped only after the whole window has been read, so getLine never
			// sees a half-loaded window.
			synchronized (this) {
				lineCache.clear();
				lineCache.putAll(temp);
				if (viewerRef.get() != null) {
					if (((LargeTextFileViewer) viewerRef.get()).adapter != null) {
						// During a scroll the refresh is deferred to the viewer's idle handler;
						// the check runs again on the UI thread because scrolling may have started
						// in between.
						if (((LargeTextFileViewer) viewerRef.get()).scrolling.get()) {
							((LargeTextFileViewer) viewerRef.get()).pendingRefresh.set(true);
						} else {
							((LargeTextFileViewer) viewerRef.get()).runOnUiThread(new Runnable() {
								public void run() {
									if (!request.cancelled) {
										if (viewerRef.get() != null) {
											if (((LargeTextFileViewer) viewerRef.get()).scrolling
													.get()) {
												((LargeTextFileViewer) viewerRef.get()).pendingRefresh
														.set(true);
											} else {
												((LargeTextFileViewer) viewerRef.get()).adapter
														.notifyDataSetChanged();

											}
										}
									}
								}
							});
						}
					}
				}
			}

		} catch (Exception e) {
			LogUtil.e(e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
		}
	}

	/**
	 * Takes a zero-based list position and returns null when that line is outside the cached
	 * window.
	 */
	public String getLine(int index) {
		String str = (String) lineCache.get(Integer.valueOf(index + 1));
		return str;
	}

	public int getLineCount() {
		return lineCount;
	}

	/**
	 * Requests made before indexing finishes are dropped, not queued.
	 */
	public void requestLine(int line) {
		boolean b = loaded.get();
		if (!b) {
			return;
		}
		LoadRequest req = new LoadRequest(line);
		loaderThread.enqueue(req);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (running.get()) {
			isCancelled();
		}
	}

	/**
	 * Stops indexing, the loader thread and the shared reader; the running flag also makes
	 * onPostExecute skip the UI update.
	 */
	public void stopTask() {
		try {
			if (running.get()) {
				this.cancel(false);
			}
			if (loaderThread != null) {
				loaderThread.terminate();
			}
			running.set(false);
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}

	/**
	 * Indexing and the first window run on the task's background thread; later windows run on the
	 * LoaderThread.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		if (running.get()) {
			if (!isCancelled()) {
				indexLines();
				LoadRequest req = new LoadRequest(0);
				loadLines(req);
			}
		}
		return null;
	}

	/**
	 * On the UI thread, shows the error toast or calls showContent, unless the task was stopped or
	 * the activity is finishing.
	 */
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (running.get()) {
			if (!this.isCancelled()) {
				try {
					if (viewerRef.get() != null && !((LargeTextFileViewer)viewerRef.get()).isFinishing()) {
						if (failed && !TextUtils.isEmpty(errorMessage)) {
							ToastUtil.show((Context) viewerRef.get(), errorMessage, Toast.LENGTH_LONG);
						} else {
							((LargeTextFileViewer) viewerRef.get()).showContent();
						}
					}
				} catch (Exception e) {
					LogUtil.e(e);
				}
			}
		}
	}
}
