/*
 * Checks a one-based line range, turns it into zero-based indexes and hands a TextPrintAdapter to
 * the system PrintManager with monochrome A4 defaults. Also defines the cancellable thread base
 * that both print workers extend.
 */
package printing;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.widget.ListView;

import org.test.flashtest.viewer.text.LongText.TextListAdapter;

public class TextPrinter {
	
	public void printText(final Context context, final String jobName, final PrintAttributes.Margins margins, final ListView view, final TextListAdapter adapter, int startPage, int endPage) {
		// startPage must be at least 1; endPage is either -1, meaning through the last line, or at
		// least 1. With 10 lines, 3 and -1 give indexes 2 to 9.
		if (startPage <= 0 || endPage == 0 || endPage < -1) {
			return;
		}
		if (startPage > adapter.getCount() || endPage > adapter.getCount()) {
			return;
		}
		if (endPage != -1 && startPage > endPage) {
			return;
		}
		final int startIndex = startPage - 1;
		final int endIndex = (endPage == -1) ? adapter.getCount() - 1 : endPage - 1;

		PrintAttributes attributes = new PrintAttributes.Builder()
				.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				.setMinMargins(margins)
				.build();
		PrintManager manager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
		PrintDocumentAdapter pda = new TextPrintAdapter(this, margins, context, adapter, view, startIndex, endIndex, jobName);
		manager.print(jobName, pda, attributes);
	}
	
	/**
	 * An inner class, so each subclass needs an enclosing TextPrinter instance for its super call.
	 */
	abstract class CancelableWorker extends Thread {
		
		/**
		 * volatile so a cancel made on the UI thread is seen by the running worker loop.
		 */
		protected volatile boolean active = true;

		protected boolean isCancelled() {
			return !active;
		}

		public void cancel() {
			this.active = false;
		}
	}
}
