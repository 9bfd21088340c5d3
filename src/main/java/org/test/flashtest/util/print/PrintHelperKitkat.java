package org.test.flashtest.util.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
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

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prints one bitmap on one page through the system print service, inside the given margins
 * (pixels): fitted whole (SCALE_MODE_FIT) or filling the page (SCALE_MODE_FILL), in colour or
 * monochrome.
 */
public class PrintHelperKitkat {
    public static final int SCALE_MODE_FIT = 1;
    public static final int SCALE_MODE_FILL = 2;
    public static final int COLOR_MODE_MONOCHROME = PrintAttributes.COLOR_MODE_MONOCHROME;
    public static final int COLOR_MODE_COLOR = PrintAttributes.COLOR_MODE_COLOR;

    public interface OnPrintFinishCallback {
        void onFinish();
    }

    private final Context context;
    private int scaleMode = SCALE_MODE_FILL;
    private int colorMode = COLOR_MODE_COLOR;

    public PrintHelperKitkat(Context context) {
        this.context = context;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public void setColorMode(int colorMode) {
        this.colorMode = colorMode;
    }

    public void printBitmap(final String jobName, final Bitmap bitmap, final PrintAttributes.Margins margins,
                            final OnPrintFinishCallback callback) {
        if (bitmap == null) {
            return;
        }
        PrintAttributes.MediaSize mediaSize = bitmap.getWidth() > bitmap.getHeight()
                ? PrintAttributes.MediaSize.UNKNOWN_LANDSCAPE : PrintAttributes.MediaSize.UNKNOWN_PORTRAIT;
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(mediaSize).setColorMode(colorMode).build();
        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
        printManager.print(jobName, new PrintDocumentAdapter() {
            private PrintAttributes layoutAttributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle extras) {
                layoutAttributes = newAttributes;
                if (cancellationSignal.isCanceled()) {
                    layoutResultCallback.onLayoutCancelled();
                    return;
                }
                PrintDocumentInfo info = new PrintDocumentInfo.Builder(jobName)
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build();
                layoutResultCallback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
                PrintedPdfDocument pdf = new PrintedPdfDocument(context, layoutAttributes);
                try {
                    PdfDocument.Page page = pdf.startPage(0);
                    drawBitmap(page.getCanvas(), bitmap, margins);
                    pdf.finishPage(page);
                    FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                    pdf.writeTo(out);
                    writeResultCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                } catch (IOException e) {
                    writeResultCallback.onWriteFailed(e.getMessage());
                } finally {
                    pdf.close();
                }
            }

            @Override
            public void onFinish() {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }, attributes);
    }

    /** Draws the bitmap into the page's canvas, inside the margins, by the scale mode. */
    void drawBitmap(Canvas canvas, Bitmap bitmap, PrintAttributes.Margins margins) {
        RectF content = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        if (margins != null) {
            content.set(margins.getLeftMils(), margins.getTopMils(),
                    canvas.getWidth() - margins.getRightMils(), canvas.getHeight() - margins.getBottomMils());
        }
        float scaleX = content.width() / bitmap.getWidth();
        float scaleY = content.height() / bitmap.getHeight();
        float scale = scaleMode == SCALE_MODE_FIT ? Math.min(scaleX, scaleY) : Math.max(scaleX, scaleY);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(content.left + (content.width() - bitmap.getWidth() * scale) / 2f,
                content.top + (content.height() - bitmap.getHeight() * scale) / 2f);
        canvas.save();
        canvas.clipRect(content);
        canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        canvas.restore();
    }
}
