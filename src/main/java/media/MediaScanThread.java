/*
 * Background thread that uses the MediaStore provider to check whether any image, audio or video
 * entry under a path prefix lies in an excluded directory or equals an excluded file. run scans
 * images, then audio, then videos. The shared found flag ends a scan at its first hit and makes
 * the later scans return at once, so the owning dialog's postShowMediaHint is called at most once.
 * The dialog is held weakly and polled through shouldStop, so cancel, or a dialog that is gone or
 * reports stopped, ends the work between comparisons.
 */
package media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.test.flashtest.util.LogUtil;

public class MediaScanThread extends Thread {
	private static final String LOG_TAG = "a";
	WeakReference owner;
	private String pathPrefix;
	private ArrayList excludeFiles;
	private ArrayList excludeDirs;
	/**
	 * Volatile so a cancel call from another thread is seen by the scanning loops.
	 */
	private volatile boolean stopped;
	/**
	 * Shared by all three scans; once set it is never cleared.
	 */
	private boolean found;

	public MediaScanThread(DeleteConfirmDialog f, String pathPrefix, ArrayList excludeFiles, ArrayList excludeDirs) {
		owner = new WeakReference(f);
		this.pathPrefix = pathPrefix;
		this.excludeFiles = excludeFiles;
		this.excludeDirs = excludeDirs;
		this.stopped = false;
		found = false;
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	private void scanAudio() {
		if (shouldStop() == true)
			return;

		if (found == true)
			return;

		ContentResolver cr = ((DeleteConfirmDialog) owner.get()).getContext().getContentResolver();

		String audioColumns[] = new String[] { MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.DATA };
		// Matches every DATA value starting with the prefix, quoted and escaped by
		// sqlEscapeString; prefix "/sdcard/Music" matches "/sdcard/Music/a.mp3" and also
		// "/sdcard/Music2/b.mp3".
		String audioWhere = MediaStore.Audio.AudioColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(pathPrefix + "%");
		Cursor audioCursor = null;
		try {
			audioCursor = cr.query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns, audioWhere, null, MediaStore.Audio.AudioColumns.DATA + " ASC");
			if (audioCursor != null) {
				audioCursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
				int dataIndex = audioCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);

				// Checking found here stops reading rows after the first hit.
				while (audioCursor.moveToNext() == true && found == false) {
					String filePath = audioCursor.getString(dataIndex);
					// An empty path ends the whole scan, not just this row.
					if (TextUtils.isEmpty(filePath) == true)
						break;

					// Cleared when a stop is seen in the directory loop, so the file loop is
					// skipped for this row.
					boolean cont = true;
					for (int i = 0; i < excludeDirs.size() && found == false; i++) {
						File exFile = (File) excludeDirs.get(i);
						// Substring test, not a prefix test: excluded dir "/a/b" matches
						// "/a/b/c.mp3" and also "/x/a/bc.mp3".
						if (filePath.contains(exFile.getAbsolutePath()) == true) {
							found = true;
							break;
						}

						if (shouldStop() == true) {
							cont = false;
							break;
						}
						// Yields 1 ms per comparison to keep the scan light; an interrupt surfaces
						// as InterruptedException and lands in the catch below.
						Thread.sleep(1l);
					}

					if (shouldStop() == true)
						break;

					if (cont == true) {
						for (int i = 0; i < excludeFiles.size() && found == false; i++) {
							File exFile = (File) excludeFiles.get(i);
							// Files must match the full absolute path exactly.
							if (filePath.equals(exFile.getAbsolutePath()) == true) {
								found = true;
								break;
							}

							if (shouldStop() == true)
								break;
							Thread.sleep(1l);
						}
					}

				}
			}

			// A stop suppresses the hint even if a match was already found.
			if (shouldStop() == true)
				return;

			if (found == true)
				((DeleteConfirmDialog) owner.get()).postShowMediaHint(true);
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (audioCursor != null) {
				audioCursor.close();
			}
		}
	}

	/**
	 * Same steps as scanAudio, run over the images table, with each path also logged.
	 */
	private void scanImages() {
		if (shouldStop() == true)
			return;

		if (found == true)
			return;

		ContentResolver cr = ((DeleteConfirmDialog) owner.get()).getContext().getContentResolver();

		String photoColumns[] = new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA };
		String photoWhere = MediaStore.Images.ImageColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(pathPrefix + "%");
		Cursor photoCursor = null;
		try {
			photoCursor = cr.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photoColumns, photoWhere, null, MediaStore.Images.ImageColumns.DATA + " ASC");
			if (photoCursor != null) {
				photoCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
				int dataIndex = photoCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

				while (photoCursor.moveToNext() == true && found == false) {
					String filePath = photoCursor.getString(dataIndex);
					LogUtil.d(LOG_TAG, "[Img] filePath=" + filePath);
					if (TextUtils.isEmpty(filePath) == true)
						break;

					boolean cont = true;
					for (int i = 0; i < excludeDirs.size() && found == false; i++) {
						File exFile = (File) excludeDirs.get(i);
						if (filePath.contains(exFile.getAbsolutePath()) == true) {
							found = true;
							break;
						}

						if (shouldStop() == true) {
							cont = false;
							break;
						}
						Thread.sleep(1l);
					}

					if (shouldStop() == true)
						break;

					if (cont == true) {
						for (int i = 0; i < excludeFiles.size() && found == false; i++) {
							File exFile = (File) excludeFiles.get(i);
							if (filePath.equals(exFile.getAbsolutePath()) == true) {
								found = true;
								break;
							}

							if (shouldStop() == true)
								break;
							Thread.sleep(1l);
						}
					}
				}
			}

			if (shouldStop() == true)
				return;

			if (found == true)
				((DeleteConfirmDialog) owner.get()).postShowMediaHint(true);
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (photoCursor != null) {
				photoCursor.close();
			}
		}

	}

	/**
	 * Same steps as scanAudio, run over the video table.
	 */
	private void scanVideos() {
		if (shouldStop() == true)
			return;

		if (found == true)
			return;

		ContentResolver cr = ((DeleteConfirmDialog) owner.get()).getContext().getContentResolver();

		String videoColumns[] = new String[] { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA };
		String videoWhere = MediaStore.Video.VideoColumns.DATA + " like " + DatabaseUtils.sqlEscapeString(pathPrefix + "%");
		Cursor videoCursor = null;
		try {
			videoCursor = cr.query(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, videoWhere, null, MediaStore.Video.VideoColumns.DATA + " ASC");
			if (videoCursor != null) {
				videoCursor.getColumnIndex(MediaStore.Video.VideoColumns._ID);
				int dataIndex = videoCursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);

				while (videoCursor.moveToNext() == true && found == false) {
					String filePath = videoCursor.getString(dataIndex);
					if (TextUtils.isEmpty(filePath) == true)
						break;

					boolean cont = true;
					for (int i = 0; i < excludeDirs.size() && found == false; i++) {
						File exFile = (File) excludeDirs.get(i);
						if (filePath.contains(exFile.getAbsolutePath()) == true) {
							found = true;
							break;
						}

						if (shouldStop() == true) {
							cont = false;
							break;
						}
						Thread.sleep(1l);
					}

					if (shouldStop() == true)
						break;

					if (cont == true) {
						for (int i = 0; i < excludeFiles.size() && found == false; i++) {
							File exFile = (File) excludeFiles.get(i);
							if (filePath.equals(exFile.getAbsolutePath()) == true) {
								found = true;
								break;
							}

							if (shouldStop() == true)
								break;
							Thread.sleep(1l);
						}
					}
				}
			}

			if (shouldStop() == true)
				return;

			if (found == true)
				((DeleteConfirmDialog) owner.get()).postShowMediaHint(true);
		} catch (Exception e) {
			LogUtil.e(e);
		} finally {
			if (videoCursor != null) {
				videoCursor.close();
			}
		}

	}

	/**
	 * Latches stopped once the dialog is collected or reports stopped, so later calls skip the
	 * dialog lookup.
	 */
	private boolean shouldStop() {
		if (stopped == true)
			return true;

        if (owner == null || owner.get() == null || ((DeleteConfirmDialog)owner.get()).isStopped() == true) {
            stopped = true;
            return true;
        }
        
		return false;
	}

	public void cancel() {
		this.stopped = true;
	}

	@Override
	public void run() {
		if (shouldStop() == true)
			return;
		try {
			scanImages();
			scanAudio();
			scanVideos();
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (OutOfMemoryError e) {
            LogUtil.e(e);
        }
		
		// Drops the lists, the prefix and the dialog reference so they can be collected even while
		// this Thread object is still referenced.
		try {
		    excludeFiles = null;
		    excludeDirs = null;
		    pathPrefix = null;
		    if (owner.get() != null) {
		        owner.clear();
            }
		    owner = null;
		} catch (Exception e2) {
            LogUtil.e(e2);
        }
	}
}
