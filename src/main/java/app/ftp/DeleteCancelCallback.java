/*
 * Turns a cancel from the delete progress dialog into a stop of the session's FTP work: it raises
 * the flag that the delete loop polls, then asks the owner's client to cancel its current
 * transfer.
 */
package app.ftp;

import java.util.concurrent.atomic.AtomicBoolean;

import dialog.ResultCallback2;

import org.test.flashtest.util.LogUtil;

class DeleteCancelCallback extends ResultCallback2 {
  final FtpSessionThread owner;
  final AtomicBoolean cancelled;

  DeleteCancelCallback(FtpSessionThread owner, AtomicBoolean cancelled) {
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
