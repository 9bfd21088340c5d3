/*
 * Adapts a range of text-list lines to the Android print framework. onLayout turns the chosen
 * media size and minimum margins into a printable area in printer dots. It also builds a context
 * whose density matches the printer resolution, then either reuses the last page count or starts a
 * LayoutWorker. onWrite starts a WriteWorker that draws the pages into a PDF. Each worker is tied
 * to its cancellation signal through a listener, and both read this adapter's fields (context,
 * page size, index range) as shared state.
 */
package printing;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

/**
 * {@link PrintDocumentAdapter} implementation that prints a range of text lines scaled to fit the page.
 */
class TextPrintAdapter extends PrintDocumentAdapter {
	
	/**
	 * Attributes of the last layout that started a worker; onWrite builds its PDF from them.
	 */
	private PrintAttributes attributes;
	
	final String jobName;
	
	/**
	 * Built from baseContext with densityDpi set to the printer dpi; rebuilt in onLayout whenever
	 * that dpi changes.
	 */
	Context context;

	final Context baseContext;
	
	final TextPrinter printer;
	
	/**
	 * Last result from LayoutWorker; null until a layout finishes.
	 */
	PrintDocumentInfo info;
	
	final PrintAttributes.Margins margins;
	
	final TextListAdapter adapter;
	
	final ListView view;
	
	/**
	 * Zero-based, inclusive line indexes as computed by TextPrinter.printText.
	 */
	final int startIndex;
	
	final int endIndex;
	
	/**
	 * Printable width and height in printer dots, set by onLayout and read by both workers.
	 */
	int pageWidth;
	
	int pageHeight;

	TextPrintAdapter(TextPrinter printer, PrintAttributes.Margins margins, Context context, TextListAdapter adapter, ListView view, int startIndex, int endIndex, String jobName) {
		this.printer = printer;
		this.margins = margins;
		this.baseContext = context;
		this.adapter = adapter;
		this.view = view;
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.jobName = jobName;
	}

	/**
	 * Merges the page numbers stored as values in pageMap, in index order, into ranges of
	 * consecutive pages: values 0, 1, 2, 5, 6 give [0-2] and [5-6]; an empty map gives an empty
	 * array.
	 */
	final PageRange[] toPageRanges(SparseIntArray pageMap) {
		int val = 0, st = 0;
		List<PageRange> ranges = new ArrayList<PageRange>();
		for (int i = 0, n = pageMap.size(); i < n;) {
			st = pageMap.valueAt(i++);
			val = st;
			while ((i < n) && pageMap.valueAt(i) - val <= 1) {
				val = pageMap.valueAt(i++);
			}

			ranges.add(new PageRange(st, val));
		}

		PageRange[] re = new PageRange[ranges.size()];
		ranges.toArray(re);
		return re;
	}
	
	/**
	 * Both range ends are inclusive; an empty array gives false.
	 */
	final boolean isPageInRanges(PageRange[] ranges, int page) {
		for (int i = 0, n = ranges.length; i < n; i++) {
			if ((ranges[i].getStart() <= page) && (ranges[i].getEnd() >= page)) {
				return true;
			}
		}
		return false;
	}
	
	// print dialog layout
	@Override
	public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
			LayoutResultCallback callback, Bundle metadata) {
		if (cancellationSignal.isCanceled()) {
			callback.onLayoutCancelled();
			return;
		}

		//최소여백 설정
		try {
			// Copies the configured margins and sets them as minimum margins on the new attributes
			// through reflection; any failure is only logged, and the attributes' own margins
			// stay.
			PrintAttributes.Margins mg = new PrintAttributes.Margins(margins.getLeftMils(), margins.getTopMils(), margins.getRightMils(), margins.getBottomMils());
			Method method = newAttributes.getClass().getMethod("setMinMargins", new Class<?>[] {PrintAttributes.Margins.class});
			if (method != null) {
				method.invoke(newAttributes, mg);
			}
		} catch (Throwable e) {
			LogUtil.logError(e);
		}

		boolean needLayout = false;
		
		// The larger resolution serves as one dot size for both axes.
		int dpi = Math.max(newAttributes.getResolution().getHorizontalDpi(), newAttributes.getResolution().getVerticalDpi());
		
		// Printable width in dots
		int width = (int) (newAttributes.getMediaSize().getWidthMils() * (float) dpi / 1000f);
		// Mils are thousandths of an inch: A4 is 8268 mils wide, so at 300 dpi width is 2480 dots
		// before the margins, converted the same way, are subtracted.
		int w1 = (int) (newAttributes.getMinMargins().getLeftMils() * (float) dpi / 1000f);
		int w2 = (int) (newAttributes.getMinMargins().getRightMils() * (float) dpi / 1000f);
		width = width - w1 - w2;
		// A change in either width or height forces a fresh page count.
		if (this.pageWidth != width) {
			this.pageWidth = width;
			needLayout = true;
		}
		
		// Printable height in dots
		int height = (int) (newAttributes.getMediaSize().getHeightMils() * (float) dpi / 1000f);
		w1 = (int) (newAttributes.getMinMargins().getTopMils() * (float) dpi / 1000f);
		w2 = (int) (newAttributes.getMinMargins().getBottomMils() * (float) dpi / 1000f);
		height = height - w1 - w2;
		if (this.pageHeight != height) {
			this.pageHeight = height;
			needLayout = true;
		}

		// Lines are later inflated in this context, so their dp sizes scale to printer dots and
		// measured heights share units with pageHeight.
		if (context == null || context.getResources().getConfiguration().densityDpi != dpi) {
			Configuration configuration = new Configuration();
			configuration.densityDpi = dpi;
			context = baseContext.createConfigurationContext(configuration);
			context.setTheme(android.R.style.Theme_Holo_Light);
		}

		// An unchanged page size reuses the last result with changed=false. If no layout has
		// finished yet, info is null and the layout runs again.
		if (!needLayout && info != null) {
			if (info != null) {
				callback.onLayoutFinished(info, false);
			}
			return;
		}
		// The worker reports through callback from its own thread; the listener registered next
		// lets a cancel reach it.
		LayoutWorker worker = new LayoutWorker(this, callback);
		worker.start();

		cancellationSignal.setOnCancelListener(new LayoutCancelListener(this, worker));
		// Saved only when a worker starts, for onWrite's PDF.
		attributes = newAttributes;
	}
	
	// write text pages
	@Override
	public void onWrite(final PageRange[] pageRanges, final ParcelFileDescriptor destination, final CancellationSignal cancellationSignal,
			final WriteResultCallback callback) {
		// Check if cancelled.
		if (cancellationSignal.isCanceled()) {
			callback.onWriteCancelled();
			return;
		}

		// Filled by the worker with each page number it writes, in order, then merged into the
		// ranges reported as written.
		final SparseIntArray pageMap = new SparseIntArray();
		PrintedPdfDocument document = new PrintedPdfDocument(baseContext, attributes);
		WriteWorker worker = new WriteWorker(this, document, pageRanges, pageMap, destination, callback);
		worker.start();

		cancellationSignal.setOnCancelListener(new WriteCancelListener(this, worker));
	}
}
