/*
 * Cancel handler for a download of several entries: setting the shared flag ends the loop over the
 * selected entries before the next one, and cancelTransfer on the owner's client aborts the entry
 * being transferred; a failure there is only logged.
 */
package app.ftp;

import java.util.concurrent.atomic.AtomicBoolean;

import dialog.ResultCallback2;

import org.test.flashtest.util.LogUtil;

class FileDownloadCancelCallback extends ResultCallback2 {
    final FtpSessionThread owner;
    final AtomicBoolean cancelled;

    FileDownloadCancelCallback(FtpSessionThread owner, AtomicBoolean cancelled) {
        this.owner = owner;
        this.cancelled = cancelled;
    }

    public void onCancelRequested(Boolean result) {
        this.cancelled.set(true);

        try {
            this.owner.ftpClient.cancelTransfer();
        } catch (Exception e) {
            LogUtil.logError(e);
        }

    }

    @Override
    public void run(Object result) {
        this.onCancelRequested((Boolean) result);
    }
}
