package org.test.flashtest.browser.filebrowser;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import archive.ZipArchive;
import archive.ArchiveVerifier;

import net.lingala.zip4j.exception.ZipException;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

import model.FileItem;

/**
 * In the background, this checks whether the item is a valid zip or an archive recognised by
 * ArchiveVerifier. It then either extracts the item or opens it, on the UI thread.
 */
public class ExeFileExecuteTask extends CommonTask<Void, Void, Void> {
	private final FileBrowserActivity activity;
	private WeakReference<FileItem> itemRef;
	private boolean stopped = false;
	private boolean extracted = false;
	private boolean encrypted = false;

	public ExeFileExecuteTask(FileBrowserActivity activity, FileItem fileItem) {
		this.activity = activity;
		// The item is held weakly, and every use rechecks get(), because the item may be gone by
		// then.
		itemRef = new WeakReference<FileItem>(fileItem);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.dismissProgress();
		activity.showReadingProgress();
	}

	public void stopTask() {
		if (!stopped) {
			stopped = true;
			this.cancel(false);
			activity.dismissProgress();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (itemRef!=null && itemRef.get()!=null) {
			if (itemRef.get().file!=null) {
				ZipArchive za = new ZipArchive(itemRef.get().file);
				try {
					za.validate();
					extracted = true;
					// The type is set here, on the worker, so it is in place when extractItem
					// reads the item.
					itemRef.get().mediaType = 94;
				} catch (ZipException e) {
					LogUtil.e(e);
				}
				// ArchiveVerifier is consulted only when zip validation failed.
				if (!extracted) {
					ArchiveVerifier av = new ArchiveVerifier(itemRef.get().path);
					encrypted = av.isArchive();
					if (encrypted) {
						itemRef.get().mediaType = 128;
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// When stopped or finishing, the result is dropped. stopTask has already dismissed the
		// progress.
		if (activity.isFinishing() || stopped) return;

		activity.dismissProgress();

		if (itemRef.get()!=null) {
			if (extracted || encrypted) {
				activity.extractItem(itemRef.get());

				if (activity.viewMode == 0) {
					activity.listAdapter.notifyDataSetChanged();
				} else {
					activity.gridAdapter.notifyDataSetChanged();
				}
			} else {
				if (activity.skipNextOpen) {
					// The skip flag is one-shot: it is cleared before the file is opened.
					activity.skipNextOpen = false;
					activity.openFileWithoutPrompt(itemRef.get());
				} else {
					Util.startRelativeViewer(activity, itemRef.get().file, false);
				}
			}
			// Clearing the reference makes any later use of it see null.
			itemRef.clear();
		}
	}

}
