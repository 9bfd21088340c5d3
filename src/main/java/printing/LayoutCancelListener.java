/*
 * Connects a print layout CancellationSignal to a background worker: when the framework cancels
 * the layout, onCancel marks the worker cancelled.
 */
package printing;

import android.os.CancellationSignal;

class LayoutCancelListener implements CancellationSignal.OnCancelListener {

	final TextPrinter.CancelableWorker worker;
	
	final TextPrintAdapter owner;

	LayoutCancelListener(TextPrintAdapter owner, TextPrinter.CancelableWorker worker) {
		this.owner = owner;
		this.worker = worker;
	}

	@Override
	public void onCancel() {
		worker.cancel();
	}
}
