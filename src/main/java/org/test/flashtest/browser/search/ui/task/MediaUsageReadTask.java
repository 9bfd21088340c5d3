/*
 * Gathers storage usage for four media categories in the background and shows each total size and
 * file count on the page's text views. All state is shared through the page. onPreExecute shows
 * the page's loading progress bar. The background step then fills page.musicStats, imageStats,
 * videoStats and docStats in turn. onPostExecute hides the bar and writes each non-null pair into
 * its two views. The stop flag and cancellation are checked around every query, so stopTask can
 * end the run early, and a stopped run leaves the text views untouched.
 */
package org.test.flashtest.browser.search.ui.task;

import android.text.format.Formatter;
import android.util.Pair;
import android.view.View;

import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.browser.search.ui.SearchMediaFilePage;
import org.test.flashtest.util.CommonTask;

public class MediaUsageReadTask extends CommonTask<Void, Void, Void> {
    private final String tag = MediaUsageReadTask.class.getSimpleName();

    private final SearchMediaFilePage page;
    /**
     * Set by stopTask or when a stop is seen between queries; nothing here resets it, so an
     * instance cannot resume after stopping.
     */
    private boolean stopped = false;

    public MediaUsageReadTask(SearchMediaFilePage page) {
        this.page = page;
    }

    /**
     * True when stopTask set the flag or the task was cancelled another way; each phase checks it
     * so a stopped task skips its remaining work.
     */
    private boolean shouldStop() {
        return stopped || isCancelled();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (shouldStop())
            return;
        page.mediaSearchLoadPb.setVisibility(View.VISIBLE);
    }

    /**
     * Only the first call has an effect: it flags, requests cancellation with false, and hides the
     * progress bar at once instead of waiting for the background step.
     */
    public void stopTask() {
        if (!stopped) {
            stopped = true;
            cancel(false);
            page.mediaSearchLoadPb.setVisibility(View.GONE);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (shouldStop())
            return null;
        FileSearcher fs = new FileSearcher();
        // Queries run in the order music (2), images (1), video (3), documents (0); each result is
        // stored on the page before the next stop check, so a stop midway keeps the stats already
        // fetched.
        page.musicStats = fs.getMediaUsage(page.activity, 2);
        if (shouldStop()) {
            stopped = true;
            return null;
        }

        page.imageStats = fs.getMediaUsage(page.activity, 1);
        if (shouldStop()) {
            stopped = true;
            return null;
        }

        page.videoStats = fs.getMediaUsage(page.activity, 3);
        if (shouldStop()) {
            stopped = true;
            return null;
        }

        page.docStats = fs.getMediaUsage(page.activity, 0);
        if (shouldStop()) {
            stopped = true;
            return null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The bar is hidden before the stop check so it does not stay visible when a stop arrives
        // after the queries ended.
        page.mediaSearchLoadPb.setVisibility(View.GONE);
        if (shouldStop()) {
            stopped = true;
            return;
        }

        // Each pair holds the total size as first, cast to Long for Formatter, and the file count
        // as second, printed by String.valueOf without separators, e.g. 1234 shows as "1234"; a
        // null pair hides both views of that category.
        if (page.musicStats != null) {
            page.musicFileSizeTv.setText(Formatter.formatFileSize(page.activity, (Long) page.musicStats.first));
            page.musicFileCntTv.setText(String.valueOf(page.musicStats.second));
            page.musicFileSizeTv.setVisibility(View.VISIBLE);
            page.musicFileCntTv.setVisibility(View.VISIBLE);
        } else {
            page.musicFileSizeTv.setVisibility(View.GONE);
            page.musicFileCntTv.setVisibility(View.GONE);
        }

        if (page.imageStats != null) {
            page.imageFileSizeTv.setText(Formatter.formatFileSize(page.activity, (Long) page.imageStats.first));
            page.imageFileCntTv.setText(String.valueOf(page.imageStats.second));
            page.imageFileSizeTv.setVisibility(View.VISIBLE);
            page.imageFileCntTv.setVisibility(View.VISIBLE);
        } else {
            page.imageFileSizeTv.setVisibility(View.GONE);
            page.imageFileCntTv.setVisibility(View.GONE);
        }

        if (page.videoStats != null) {
            page.videoFileSizeTv.setText(Formatter.formatFileSize(page.activity, (Long) page.videoStats.first));
            page.videoFileCntTv.setText(String.valueOf(page.videoStats.second));
            page.videoFileSizeTv.setVisibility(View.VISIBLE);
            page.videoFileCntTv.setVisibility(View.VISIBLE);
        } else {
            page.videoFileSizeTv.setVisibility(View.GONE);
            page.videoFileCntTv.setVisibility(View.GONE);
        }

        if (page.docStats != null) {
            page.docFileSizeTv.setText(Formatter.formatFileSize(page.activity, (Long) page.docStats.first));
            page.docFileCntTv.setText(String.valueOf(page.docStats.second));
            page.docFileSizeTv.setVisibility(View.VISIBLE);
            page.docFileCntTv.setVisibility(View.VISIBLE);
        } else {
            page.docFileSizeTv.setVisibility(View.GONE);
            page.docFileCntTv.setVisibility(View.GONE);
        }
    }

}
