/*
 * Checks in the background whether a tapped file is an archive, then either extracts it or opens
 * it. doInBackground first validates it as a zip with ZipArchive. If that fails, it asks
 * ArchiveVerifier instead; a positive result from either sets the item's mediaType and a flag.
 * onPostExecute does nothing when the activity is finishing or stopTask ran. Otherwise it extracts
 * through the activity and refreshes the adapter for the current view mode, or it opens the file.
 */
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

public class ExeFileExecuteTask extends CommonTask<Void, Void, Void> {
	private final FileBrowserActivity activity;
	private WeakReference<FileItem> itemRef;
	private boolean stopped = false;
	private boolean extracted = false;
	private boolean encrypted = false;

	public ExeFileExecuteTask(FileBrowserActivity activity, FileItem fileItem) {
		this.activity = activity;
		// The item is held weakly; each step reads get() once and checks it, because the item may
		// be gone by then.
		itemRef = new WeakReference<FileItem>(fileItem);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		activity.dismissProgress();
		// Any progress already showing is replaced by the reading progress, which stopTask or
		// onPostExecute dismisses.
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
		FileItem item = itemRef!=null ? itemRef.get() : null;
		if (item!=null) {
			if (item.file!=null) {
				ZipArchive za = new ZipArchive(item.file);
				try {
					za.validate();
					// Reached only when validate does not throw; a ZipException just leaves
					// extracted false.
					extracted = true;
					item.mediaType = 94;
				} catch (ZipException e) {
					LogUtil.e(e);
				}
				if (!extracted) {
					ArchiveVerifier av = new ArchiveVerifier(item.path);
					encrypted = av.isArchive();
					if (encrypted) {
						item.mediaType = 128;
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (activity.isFinishing() || stopped) return;

		activity.dismissProgress();

		FileItem item = itemRef.get();
		if (item!=null) {
			if (extracted || encrypted) {
				activity.extractItem(item);

				if (activity.viewMode == 0) {
					activity.listAdapter.notifyDataSetChanged();
				} else {
					activity.gridAdapter.notifyDataSetChanged();
				}
			} else {
				if (activity.skipNextOpen) {
					// One-shot flag: cleared here, so only this open skips the prompt.
					activity.skipNextOpen = false;
					activity.openFileWithoutPrompt(item);
				} else {
					Util.startRelativeViewer(activity, item.file, false);
				}
			}
			itemRef.clear();
		}
	}

}
