/*
 * Cancel callback for the FTP delete progress dialog. Whatever result it receives, it raises the
 * shared cancel flag and asks the transfer thread's client to cancel all transfers.
 */
package app.ftp;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.LogUtil;

import dialog.ResultCallback2;

class DeleteCallback extends ResultCallback2 {
    final FtpTransferThread thread;
    final AtomicBoolean canceler;

    DeleteCallback(FtpTransferThread thread, AtomicBoolean canceler) {
        this.thread = thread;
        this.canceler = canceler;
    }

    public void onComplete(Boolean result) {
        // The flag is set first, so the delete loop stops even if cancelAllTransfers throws,
        // including on a null client.
        this.canceler.set(true);
        try {
            this.thread.client.cancelAllTransfers();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    public void run(Object result) {
        onComplete((Boolean) result);
    }
}
