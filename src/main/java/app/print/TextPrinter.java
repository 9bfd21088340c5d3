/*
 * Prints a chosen range of list items through Android's PrintManager, paginating them onto PDF
 * pages. printText validates 1-based bounds and converts them to zero-based indices. It then
 * submits a PrintAdapter with monochrome A4 defaults. The adapter's onLayout derives the printable
 * area in printer pixels from dpi, margins and media size, builds a context with that density, and
 * starts a LayoutThread that counts pages by measuring each item. onWrite starts a WriteThread
 * that repeats the same pagination and draws only the pages in the requested ranges. Both workers
 * read the printable size, the context and the attributes that onLayout stores, and cancel
 * listeners stop either worker through a shared volatile flag.
 */
package app.print;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.viewer.text.LongText.TextListAdapter;

/**
 * Prints a range of text list items through the Android print framework,
 * laying them out onto A4 pages of a PDF document.
 */
@SuppressLint("NewApi")
public class TextPrinter {
    public TextPrinter() {
    }

    /**
     * Prints items nStartPageNo through nEndPageNo, 1-based and inclusive, where an end of -1
     * means through the last item. Invalid bounds return without printing.
     */
    public void printText(Context context, String jobName, final PrintAttributes.Margins margins, final ListView contentLayout,
                          final TextListAdapter listAdapter, int nStartPageNo, int nEndPageNo) {
        // The start must be at least 1, and the end either -1 or at least 1; zero and other
        // negative values are rejected.
        if (nStartPageNo > 0 && nEndPageNo != 0 && nEndPageNo >= -1) {
            // Both bounds are checked against the adapter's item count, so they act as item
            // positions, and the start may not exceed an explicit end.
            if (nStartPageNo <= listAdapter.getCount() && nEndPageNo <= listAdapter.getCount()
                    && !(nEndPageNo != -1 && nStartPageNo > nEndPageNo)) {
                final Context baseContext = context;
                //convert to zero based page number
                nStartPageNo--;
                final int startIndex = nStartPageNo;
                // With 10 items, a start of 3 and an end of -1 give startIndex 2 and endIndex 9.
                final int endIndex = (nEndPageNo == -1) ? listAdapter.getCount() - 1 : nEndPageNo - 1;

                PrintDocumentAdapter adapter = new PrintAdapter(this, margins, baseContext, listAdapter, contentLayout, startIndex, endIndex, jobName);
                // Monochrome A4 with the given margins is only the starting setup; the user's
                // final choice arrives in onLayout.
                PrintAttributes printAttributes = new PrintAttributes.Builder()
                        .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).setMediaSize(
                                PrintAttributes.MediaSize.ISO_A4)
                        .setMinMargins(margins).build();
                PrintManager pm = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                pm.print(jobName, adapter, printAttributes);

            }
        }
    }

    /**
     * Answers the print framework's layout and write requests for the fixed item range. onLayout
     * fills in the printable size, density context, cached document info and attributes that the
     * worker threads and onWrite read later.
     */
    class PrintAdapter extends PrintDocumentAdapter {
        TextListAdapter listAdapter;
        Context baseContext;
        Context context;
        int startIndex;
        int endIndex;
        String jobName;
        PrintDocumentInfo documentInfo;
        int printableWidth;
        int printableHeight;
        PrintAttributes.Margins margins;
        private PrintAttributes attributes;
        private final ListView listView;
        final TextPrinter textPrinter;

        PrintAdapter(TextPrinter textPrinter, PrintAttributes.Margins margins, final Context baseContext, final TextListAdapter listAdapter, final ListView listView, final int startIndex, final int endIndex, String jobName) {
            this.textPrinter = textPrinter;
            this.margins = margins;
            this.baseContext = baseContext;
            this.listAdapter = listAdapter;
            this.listView = listView;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.jobName = jobName;
        }

        /**
         * Turns the page numbers stored as values, in insertion order, into inclusive ranges. A
         * value joins the current range when it is at most one above that range's end. For
         * example, values 0,1,2,5,6 give [0-2] and [5-6], and an empty array gives no ranges.
         */
        final PageRange[] collectPageRanges(SparseIntArray array) {
            List<PageRange> rangeList = new ArrayList<PageRange>();
            int size = array.size();
            for (int i = 0; i < size; i++) {
                int start = array.valueAt(i);
                int end = start;
                while (i + 1 < size && array.valueAt(i + 1) - end <= 1) {
                    i++;
                    end = array.valueAt(i);
                }
                PageRange pageRange = new PageRange(start, end);
                rangeList.add(pageRange);
            }
            final PageRange[] pageRangeArray = new PageRange[rangeList.size()];
            rangeList.toArray(pageRangeArray);
            return pageRangeArray;
        }

        /**
         * Bounds are inclusive, so [3-3] matches page 3, and PageRange.ALL_PAGES, which ends at
         * Integer.MAX_VALUE, matches every page.
         */
        final boolean containsPage(PageRange[] pageRanges, int page) {
            final int pageRangeCount = pageRanges.length;
            for (int i = 0; i < pageRangeCount; i++) {
                if (pageRanges[i].getStart() <= page
                        && pageRanges[i].getEnd() >= page) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes,
                             PrintAttributes newAttributes,
                             CancellationSignal cancellationSignal,
                             LayoutResultCallback callback,
                             Bundle metadata) {
            // A cancelled request is answered at once, without touching cached state.
            if (cancellationSignal.isCanceled()) {
                callback.onLayoutCancelled();
                return;
            }
            boolean bNewLayout = false;

            //apply the requested margins to the new attributes
            try {
                // Puts the margins from printText into the new attributes through a method looked
                // up by name at run time. Any failure is logged, and layout continues with the
                // margins the attributes already have.
                Class<?> attrClass = newAttributes.getClass();
                PrintAttributes.Margins minMargins = new PrintAttributes.Margins(margins.getLeftMils(), margins.getTopMils(), margins.getRightMils(), margins.getBottomMils());
                Method m = attrClass.getMethod("setMinMargins", PrintAttributes.Margins.class);
                if (m != null) {
                    m.invoke(newAttributes, minMargins);
                }
            } catch (Throwable e) {
                LogUtil.e(e);
            }
            //dpi
            int newDpi = Math.max(newAttributes.getResolution().getHorizontalDpi(),
                    newAttributes.getResolution().getVerticalDpi());
            //change in printable area
            int printWidth = (int) ((float) newDpi * newAttributes.getMinMargins().getLeftMils() / 1000F);
            printWidth += (int) ((float) newDpi * newAttributes.getMinMargins().getRightMils() / 1000F);
            // Mils are thousandths of an inch, so pixels = dpi × mils / 1000, using the larger of
            // the horizontal and vertical dpi. At 300 dpi, A4's 8268-mil width gives 2480 pixels,
            // and 500-mil side margins take 150 each, leaving 2180.
            printWidth = (int) ((float) newDpi * newAttributes.getMediaSize().getWidthMils() / 1000F
            ) - printWidth;
            // A change in either dimension forces a new page count. The first call always counts
            // as a change because the fields start at 0, unless the computed size is itself 0.
            if (printableWidth != printWidth) {
                printableWidth = printWidth;
                bNewLayout = true;
            }
            int printHeight = (int) ((float) newDpi * newAttributes.getMinMargins().getTopMils() / 1000F);
            printHeight += (int) ((float) newDpi * newAttributes.getMinMargins().getBottomMils() / 1000F);
            // The same rule applies vertically: at 300 dpi, A4's 11693 mils give 3507 pixels
            // before the top and bottom margins are removed.
            printHeight = (int) ((float) newDpi * newAttributes.getMediaSize().getHeightMils() / 1000F
            ) - printHeight;
            if (printableHeight != printHeight) {
                printableHeight = printHeight;
                bNewLayout = true;
            }

            // Item views are inflated in this context, so setting its density to the printer's dpi
            // makes them measure in printer pixels. The context is rebuilt only when it is absent
            // or the dpi changes.
            if (context == null
                    || context.getResources().getConfiguration().densityDpi != newDpi) {
                Configuration configuration = new Configuration();
                configuration.densityDpi = newDpi;
                context = baseContext.createConfigurationContext(configuration);
                context.setTheme(android.R.style.Theme_Holo_Light);
            }
            // Unchanged size: the cached info is reported with false. If no layout has finished
            // yet, a new layout is started.
            if (!bNewLayout && documentInfo != null) {
                callback.onLayoutFinished(documentInfo, false);
                return;
            }
            // Page counting runs off the calling thread; the cancel listener lets the framework
            // stop it, and stopping it also reports the cancellation.
            LayoutThread thread = new LayoutThread(this, callback);
            thread.start();
            cancellationSignal.setOnCancelListener(new LayoutCancelListener(this, thread));
            // Kept for onWrite, which builds the PDF from these attributes. It is updated only on
            // this path, not when cached info is reported.
            attributes = newAttributes;
        }

        @Override
        public void onWrite(PageRange[] pages,
                            ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                            WriteResultCallback callback) {
            if (cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            // Collects the page numbers actually drawn, keyed by position, for the ranges reported
            // at the end.
            SparseIntArray writtenPages = new SparseIntArray();
            final PrintedPdfDocument document = new PrintedPdfDocument(
                    baseContext, attributes);

            //create new write job and its cancel listener
            WriteThread writeThread = new WriteThread(this, document, pages, writtenPages, destination, callback);
            writeThread.start();
            cancellationSignal.setOnCancelListener(new WriteCancelListener(this, writeThread));
        }

        ///////// print worker thread base ///////////
        abstract class PrintWorker extends Thread {
            /**
             * volatile so that a cancel() made from the framework's thread is seen by the loop in
             * run().
             */
            protected volatile boolean running = true;

            protected boolean isCancelled() {
                return !running;
            }

            public void cancel() {
                this.running = false;
            }
        }

        class LayoutThread extends PrintWorker {
            LayoutResultCallback callback;
            PrintAdapter printAdapter;

            LayoutThread(PrintAdapter printAdapter, LayoutResultCallback callback) {
                this.printAdapter = printAdapter;
                this.callback = callback;
            }

            @Override
            public void cancel() {
                // The cancellation callback is sent here, so run() just returns when it sees the
                // flag and sends nothing more.
                super.cancel();
                callback.onLayoutCancelled();
            }

            @Override
            public void run() {
                if (!running) {
                    return;
                }

                PrintDocumentInfo docInfo = null;
                long consumeTime1 = System.currentTimeMillis();
                try {
                    // A fresh adapter over the same source, bound to the density-adjusted context,
                    // so the measured heights match what WriteThread later draws.
                    TextListAdapter listAdapter = new TextListAdapter(printAdapter.context, printAdapter.listAdapter.getSource());

                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                    int width = printAdapter.printableWidth;

                    LinearLayout tempLayout = new LinearLayout(printAdapter.context);
                    tempLayout.setOrientation(LinearLayout.VERTICAL);

                    int totalHeight = 0;
                    int totalPage = 0;


                    for (int i = startIndex; i <= endIndex; i++) {
                        if (isCancelled()) {
                            return;
                        }
                        View view = listAdapter.getTextItemView(i, null, tempLayout, false);

                        int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
                                View.MeasureSpec.EXACTLY);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(
                                0, View.MeasureSpec.UNSPECIFIED);
                        view.measure(widthSpec, heightSpec);
                        int itemHeight = view.getMeasuredHeight();
                        totalHeight += itemHeight;
                        // An item that pushes the running height past the page starts a new page
                        // holding just that item. With a printableHeight of 1000 and items of 400,
                        // the totals run 400, 800, then 1200, which breaks and carries 400 over.
                        // An item taller than a page still counts as one page.
                        if (totalHeight > printableHeight) {
                            totalPage++;
                            totalHeight = itemHeight;
                        }
                    }

                    long consumeTime2 = System.currentTimeMillis() - consumeTime1;
                    LogUtil.d("PrintDocument", "consumeTime1= " + consumeTime2);

                    docInfo = new PrintDocumentInfo.Builder(jobName).setContentType(
                            PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(totalPage + 1).build();
                    // true tells the framework the content changed, so it will request a new
                    // write.
                    callback.onLayoutFinished(docInfo, true);
                } catch (Exception e) {
                    LogUtil.e(e);
                    callback.onLayoutFailed(null);
                } finally {
                    // Only a successful layout is cached, for onLayout to reuse when the printable
                    // size is unchanged.
                    if (docInfo != null) {
                        printAdapter.documentInfo = docInfo;
                    }
                }


            }
        }

        /**
         * Relays the framework's cancel to the layout worker.
         */
        class LayoutCancelListener implements CancellationSignal.OnCancelListener {
            PrintWorker worker;
            PrintAdapter printAdapter;

            LayoutCancelListener(PrintAdapter printAdapter, PrintWorker worker) {
                this.printAdapter = printAdapter;
                this.worker = worker;
            }

            @Override
            public void onCancel() {
                worker.cancel();
            }
        }

        //////////// print write worker thread ///////////
        class WriteThread extends PrintWorker {
            PrintedPdfDocument document;
            PageRange[] pageRanges;
            SparseIntArray writtenPages;
            ParcelFileDescriptor destination;
            WriteResultCallback callback;
            PrintAdapter printAdapter;

            WriteThread(PrintAdapter printAdapter, PrintedPdfDocument document, PageRange[] pageRanges, SparseIntArray writtenPages, ParcelFileDescriptor destination, WriteResultCallback callback) {
                this.printAdapter = printAdapter;
                this.document = document;
                this.pageRanges = pageRanges;
                this.writtenPages = writtenPages;
                this.destination = destination;
                this.callback = callback;

            }

            @Override
            public void cancel() {
                // Reports the cancellation and closes the document. run() may then hit
                // IllegalStateException on the closed document, which it only logs.
                super.cancel();
                // Cancelling rendering, close PDF
                callback.onWriteCancelled();
                try {
                    document.close();
                } catch (IllegalStateException e) {
                    LogUtil.e(e);
                }
            }

            @Override
            public void run() {
                if (!running) {
                    return;
                }
                TextListAdapter listAdapter = new TextListAdapter(printAdapter.context, printAdapter.listAdapter.getSource());

                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
                int width = printAdapter.printableWidth;

                LinearLayout tempLayout = new LinearLayout(printAdapter.context);
                tempLayout.setOrientation(LinearLayout.VERTICAL);

                // Items are measured in printer pixels, but the page canvas uses the content
                // rectangle's PDF points, which are 1/72 inch, so the canvas is scaled down.
                // Taking the smaller ratio keeps the aspect ratio and makes both dimensions fit.
                float rw = (float) document.getPageContentRect().width() / printAdapter.printableWidth;
                float rh = (float) document.getPageContentRect().height() / printAdapter.printableHeight;
                float ratio = Math.min(rw, rh);


                int totalHeight = 0;

                PdfDocument.Page page = null;
                int pageNumber = -1;

                long consumeTime2 = System.currentTimeMillis();
                for (int i = startIndex; i <= endIndex; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    View view = listAdapter.getTextItemView(i, null, tempLayout, true);

                    int widthSpec = View.MeasureSpec.makeMeasureSpec(width,
                            View.MeasureSpec.EXACTLY);
                    int heightSpec = View.MeasureSpec.makeMeasureSpec(
                            0, View.MeasureSpec.UNSPECIFIED);
                    view.measure(widthSpec, heightSpec);
                    int itemHeight = view.getMeasuredHeight();


                    totalHeight += itemHeight;
                    // pageNumber starts at -1, so the first item always opens page 0. After that
                    // the break rule matches LayoutThread's, so page numbers agree with the count
                    // reported during layout.
                    if (pageNumber < 0
                            || totalHeight > printableHeight) {

                        pageNumber++;


                        if (page != null) {
                            // PdfDocument allows only one open page at a time, so the previous
                            // page is finished before the next one starts.
                            document.finishPage(page);
                        }
                        // Pages outside the requested ranges are still paginated so numbering
                        // stays aligned, but nothing is drawn on them.
                        if (containsPage(pageRanges, pageNumber)) {
                            page = document.startPage(pageNumber);
                            page.getCanvas().scale(ratio, ratio);
                            // Keys run 0,1,2,… in draw order, so the values stay ascending for
                            // collectPageRanges.
                            writtenPages.append(writtenPages.size(), pageNumber);
                        } else {
                            page = null;
                        }
                        totalHeight = itemHeight;
                    }

                    if (page != null) {
                        // Each item is drawn at the canvas origin, and the canvas then moves down
                        // by the item's height, stacking items on the page. The move is in item
                        // pixels because the scale was applied first.
                        view.layout(0, 0, view.getMeasuredWidth(),
                                itemHeight);
                        view.draw(page.getCanvas());
                        page.getCanvas().translate(0, view.getHeight());
                    }
                }
                long consumeTime3 = System.currentTimeMillis() - consumeTime2;
                LogUtil.d("PrintDocument", "consumeTime2= " + consumeTime3);

                // Write PDF document to file
                try {
                    // Finishes the last open page, if the final page was in range.
                    if (page != null) {
                        document.finishPage(page);
                    }
                    document.writeTo(new FileOutputStream(
                            destination.getFileDescriptor()));
                    // Reports only the pages actually written, which may be fewer than were
                    // requested.
                    PageRange[] writtenPageRanges = collectPageRanges(writtenPages);
                    callback.onWriteFinished(writtenPageRanges);
                } catch (IOException e) {
                    callback.onWriteFailed(null);
                } catch (IllegalStateException e) {
                    // The document was closed by cancel(), which already sent the callback.
                    LogUtil.e(e);
                } finally {
                    try {
                        // The document is closed on every path; if cancel() already closed it, the
                        // resulting IllegalStateException is logged.
                        document.close();
                    } catch (IllegalStateException e) {
                        LogUtil.e(e);
                    }
                }

            }
        }

        /**
         * Relays the framework's cancel to the write worker.
         */
        class WriteCancelListener implements CancellationSignal.OnCancelListener {
            PrintWorker worker;
            PrintAdapter printAdapter;

            WriteCancelListener(PrintAdapter printAdapter, PrintWorker worker) {
                this.printAdapter = printAdapter;
                this.worker = worker;
            }

            @Override
            public void onCancel() {
                worker.cancel();
            }
        }

    }
}
