/*
 * Decides what the browser shows after a copy job finishes. resolveTarget builds the destination
 * folder from jobSelectCallback.destDir on an io thread. When that path does not exist but is a
 * Marshmallow OTG path, it uses a document-backed OtgFile instead. Back on the main thread it
 * opens that folder when the OPEN_BUTTON extra is true, and otherwise it refreshes the list.
 */
package org.test.flashtest.browser;

import java.io.File;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.otg.OTGFileUtils;

import io.reactivex.rxjava3.core.Maybe;

import dialog.ResultCallback2;

class CopyJobCallback extends ResultCallback2 {
    final JobSelectCallback jobSelectCallback;

    CopyJobCallback(JobSelectCallback jobSelectCallback) {
        this.jobSelectCallback = jobSelectCallback;
    }

    @Override
    public void run(Object obj) {
        // The dialog result must be a Boolean or null; any other type throws ClassCastException
        // here.
        resolveTarget((Boolean) obj);
    }

    public void resolveTarget(Boolean done) {
        Maybe.fromCallable(() -> {
            File file = new File(this.jobSelectCallback.destDir);
            // Only a true result resolves a folder. For false or null the callable returns null,
            // so the Maybe completes empty and the completion handler refreshes the list.
            if (done != null && done) {
                if (!file.exists()) {
                    if (OTGFileUtils.isMarshMallowOTGPath(file.getAbsolutePath())) {
                        androidx.documentfile.provider.DocumentFile documentFolder = org.test.flashtest.util.otg.OTGFileUtils.getDocumentFolder(this.jobSelectCallback.browser, file);
                        if (documentFolder != null) {
                            return new org.test.flashtest.util.otg.OtgFile(this.jobSelectCallback.browser, documentFolder.getUri(), true, file.getName());
                        }
                        // Null here means no document folder was found for the OTG path, so the
                        // list is refreshed and no folder is opened.
                        return null;
                    }
                }
                return file;
            }
            return null;
        }).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(file -> {
            if (file != null) {
                Boolean openButton = (Boolean) getExtra("OPEN_BUTTON");
                if (openButton == null || !openButton) {
                    this.jobSelectCallback.browser.refreshList();
                    return;
                } else {
                    this.jobSelectCallback.browser.openFolder2(file, false);
                    return;
                }
            }
            this.jobSelectCallback.browser.refreshList();
        }, error -> {
            // Errors are only logged; the list is not refreshed in that case.
            LogUtil.e("Error", error.getMessage());
        }, () -> this.jobSelectCallback.browser.refreshList());
    }
}
