/*
 * Draws the selected text lines into a PDF on a background thread and writes it to the print
 * destination, breaking pages the same way LayoutWorker counts them. Each line is inflated in the
 * owner's printer-density context, measured at the printable width and drawn onto the current page
 * canvas. That canvas is scaled from printer dots to the PDF content rectangle. Only pages inside
 * the requested ranges are started; lines of other pages are measured but not drawn. Every page
 * number written is appended to pageMap, which becomes the range list reported on success.
 */
package printing;

import android.graphics.pdf.PdfDocument;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

class WriteWorker extends TextPrinter.CancelableWorker {

	final PrintDocumentAdapter.WriteResultCallback callback;

	final PrintedPdfDocument document;

	final ParcelFileDescriptor descriptor;

	final PageRange[] ranges;

	/**
	 * Keys run 0, 1, 2 in write order; values are the page numbers written.
	 */
	final SparseIntArray pageMap;
	
	final TextPrintAdapter owner;

	WriteWorker(TextPrintAdapter owner, PrintedPdfDocument document, PageRange[] ranges, SparseIntArray pageMap, ParcelFileDescriptor destination,
			PrintDocumentAdapter.WriteResultCallback callback) {
		// the worker base class is an inner class of the printer
		owner.printer.super();
		this.owner = owner;
		this.document = document;
		this.ranges = ranges;
		this.pageMap = pageMap;
		this.descriptor = destination;
		this.callback = callback;
	}

	/**
	 * Marks the worker cancelled; the worker thread reports cancellation and closes the document.
	 */
	@Override
	public void cancel() {
		super.cancel();
	}

	/**
	 * Reports cancellation and closes the document. An IllegalStateException from close is
	 * only logged.
	 */
	private void finishCancelled() {
		callback.onWriteCancelled();
		try {
			document.close();
		} catch (IllegalStateException ise) {
			LogUtil.logError(ise);
		}
	}

	@Override
	public void run() {
		// Checked before any work, so a cancel that arrives between start and run still reports
		// and closes the document.
		if (isCancelled()) {
			finishCancelled();
			return;
		}

		TextListAdapter adapter = new TextListAdapter(owner.context, owner.adapter.getSource());

		int wmp = View.MeasureSpec.makeMeasureSpec(owner.view.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int wms = owner.pageWidth;

		LinearLayout pageLayout = new LinearLayout(owner.context);
		pageLayout.setOrientation(LinearLayout.VERTICAL);

		// Layout used printer dots, so the canvas is scaled onto the PDF content rectangle by the
		// smaller factor to keep the aspect ratio: a 540-point-wide content rect over 2480 dots
		// gives about 0.218.
		float widthScale = (float)document.getPageContentRect().width() / (float)owner.pageWidth;
		float heightScale = (float)document.getPageContentRect().height() / (float)owner.pageHeight;
		float scale = Math.min(widthScale, heightScale);

		// Starts at -1 so the first line always opens page 0 in the check below.
		int pageIndex = -1;
		int pageHeight = 0;
		PdfDocument.Page page = null;

		long t1 = System.currentTimeMillis();
		int index = owner.startIndex;
		while (index <= owner.endIndex) {
			if (isCancelled()) {
				finishCancelled();
				return;
			}
			View child = adapter.getTextItemView(index, null, pageLayout, true);
			child.measure(View.MeasureSpec.makeMeasureSpec(wms, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int height = child.getMeasuredHeight();
			pageHeight += height;

			// A line that pushes the running height past the printable height starts the new page,
			// so pageHeight restarts at that line's height.
			if (pageIndex < 0 || pageHeight > owner.pageHeight) {
				pageIndex++;
				if (page != null) {
					document.finishPage(page);
				}
				// Pages outside the requested ranges leave page null, so their lines are still
				// measured to keep later page numbers right but are not drawn.
				if (owner.isPageInRanges(ranges, pageIndex)) {
					page = document.startPage(pageIndex);
					page.getCanvas().scale(scale, scale);
					// Appending under the next key keeps pageMap in page order, as toPageRanges
					// expects.
					pageMap.append(pageMap.size(), pageIndex);
				} else {
					page = null;
				}
				pageHeight = height;
			}

			if (page != null) {
				// Layout must come before draw; translate then moves the canvas down by this
				// line's height for the next line.
				child.layout(0, 0, child.getMeasuredWidth(), height);
				child.draw(page.getCanvas());
				page.getCanvas().translate(0, child.getHeight());
			}

			index++;
		}

		long t2 = System.currentTimeMillis();

		LogUtil.log("PrintDocument", "consumeTime2= " + (t2 - t1));

		// The last page is still open after the loop.
		if (page != null) {
			document.finishPage(page);
		}

		// Write the document.
		try {
			document.writeTo(new FileOutputStream(descriptor.getFileDescriptor()));

			// Reports the pages actually written, merged into consecutive ranges.
			PageRange[] writtenPages = owner.toPageRanges(pageMap);

			callback.onWriteFinished(writtenPages);
		} catch (IOException ioe) {
			callback.onWriteFailed(null);
		} finally {
			try {
				// Runs on both success and I/O failure; an IllegalStateException from close is
				// only logged.
				document.close();
			} catch (IllegalStateException ise) {
				LogUtil.logError(ise);
			}
		}
	}
}
