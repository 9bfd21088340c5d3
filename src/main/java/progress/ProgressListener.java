package progress;

/**
 * What zipreader.ArchiveReader reports while it writes a zip: each file's start, bytes and end,
 * the whole work's percent, success or an error. cancel() asks the reader to stop after the
 * current file.
 */
public abstract class ProgressListener {

	protected long percentDone;

	private volatile boolean cancelled;

	public abstract void onFileStart(String fileName, int attributes, long fileSize);

	public abstract void onBytesWritten(long bytesWritten);

	public abstract void onFileEnd(String archiveName);

	public void onError(Throwable e) {
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void onSuccess() {
	}

	public void onPercent(long percent) {
		percentDone = percent;
	}
}
