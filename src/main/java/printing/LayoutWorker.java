/*
 * Counts, off the UI thread, how many printed pages the selected text lines fill, then reports
 * that count to the print framework's layout callback. run measures each line at the owner's
 * printable width and starts a new page whenever the running height passes the owner's printable
 * height. The built PrintDocumentInfo is stored in owner.info so later layouts with an unchanged
 * page size can reuse it. cancel and a finished layout both go through claimReport, so at most one
 * of them reports to the callback.
 */
package printing;

import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;
import android.widget.LinearLayout;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

class LayoutWorker extends TextPrinter.CancelableWorker {

	final PrintDocumentAdapter.LayoutResultCallback callback;

	final TextPrintAdapter owner;

	/**
	 * Set once the callback has received a finished or cancelled result; read and written only
	 * under this object's lock.
	 */
	private boolean reported;

	/**
	 * Returns true only to the first caller, so cancel on the UI thread and run on the worker
	 * thread cannot both report.
	 */
	private synchronized boolean claimReport() {
		if (reported) {
			return false;
		}
		reported = true;
		return true;
	}

	LayoutWorker(TextPrintAdapter owner, PrintDocumentAdapter.LayoutResultCallback callback) {
		// the worker base class is an inner class of the printer
		owner.printer.super();
		this.owner = owner;
		this.callback = callback;
	}

	@Override
	public void cancel() {
		super.cancel();
		if (claimReport()) {
			callback.onLayoutCancelled();
		}
	}

	@Override
	public void run() {
		if (isCancelled()) {
			return;
		}

		PrintDocumentInfo info = null;
		try {
			long t1 = System.currentTimeMillis();

			// A new adapter over the same source, bound to the owner's printer-density context so
			// measured heights come out in printer dots.
			TextListAdapter adapter = new TextListAdapter(owner.context, owner.adapter.getSource());

			int wmp = View.MeasureSpec.makeMeasureSpec(owner.view.getWidth(), View.MeasureSpec.UNSPECIFIED);
			int wms = owner.pageWidth;

			LinearLayout pageLayout = new LinearLayout(owner.context);
			pageLayout.setOrientation(LinearLayout.VERTICAL);

			int index = owner.startIndex;
			int pageCount = 0;
			int pageHeight = 0;
			while (index <= owner.endIndex) {
				// Returns without reporting; the cancel that cleared the flag reports
				// onLayoutCancelled itself.
				if (isCancelled()) {
					return;
				}
				View child = adapter.getTextItemView(index, null, pageLayout, false);
				// Each line gets exactly the printable width and whatever height it needs.
				child.measure(View.MeasureSpec.makeMeasureSpec(wms, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
				int h = child.getMeasuredHeight();
				pageHeight += h;
				// pageCount counts page breaks: with a page height of 100 and lines of 60, 50 and
				// 30, the second line makes 110, so pageCount becomes 1 and pageHeight restarts at
				// 50; the third line makes 80, with no break.
				if (pageHeight > owner.pageHeight) {
					pageCount++;
					pageHeight = h;
				}
				index++;
			}

			long t2 = System.currentTimeMillis();

			LogUtil.log("PrintDocument", "consumeTime1= " + (t2 - t1));

			// Breaks count only full pages, so one is added for the last, partly filled page; the
			// example above gives 2 pages.
			info = new PrintDocumentInfo.Builder(owner.jobName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pageCount+1).build();

			if (claimReport()) {
				callback.onLayoutFinished(info, true);
			}
		} catch (Exception ex) {
			LogUtil.logError(ex);
			callback.onLayoutFailed(null);
		} finally {
			// owner.info is what onLayout hands back with changed=false while the page size stays
			// the same.
			if (info != null) {
				owner.info = info;
			}
		}
	}
}
