/*
 * Connects a print write CancellationSignal to a WriteWorker, which checks the flag before each
 * line and then reports the cancel itself.
 */
package printing;

import android.os.CancellationSignal;

class WriteCancelListener implements CancellationSignal.OnCancelListener {

	final TextPrinter.CancelableWorker worker;
	
	final TextPrintAdapter owner;

	WriteCancelListener(TextPrintAdapter owner, TextPrinter.CancelableWorker worker) {
		this.owner = owner;
		this.worker = worker;
	}

	@Override
	public void onCancel() {
		this.worker.cancel();
	}
}
