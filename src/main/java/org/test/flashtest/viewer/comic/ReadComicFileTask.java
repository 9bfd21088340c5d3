/*
 * Loads a comic off the main thread through activity.loadComicFile and records the opened file in
 * the comic history database. On the main thread it then builds the page adapter, chooses the
 * first page and sets up the thumbnail list. The progress layout is shown in onPreExecute and
 * hidden in onPostExecute unless the activity is finishing. The running flag is true from
 * onPreExecute until either the pager is set up or stopTask is called.
 */
package org.test.flashtest.viewer.comic;

import android.view.View;
import android.widget.Toast;

import thumbnail.ThumbnailAdapter;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.viewer.comic.imgfastloader.GalleryViewPager;

import app.comichistory.ComicDao;

public class ReadComicFileTask extends CommonTask<Void, Void, Void> {

    private boolean running;
    private final ComicViewerFastActivity activity;

    public ReadComicFileTask(ComicViewerFastActivity activity) {
        this.activity = activity;
    }

    private void initPageAdapter() {
        // Tapping a thumbnail jumps to that page without a scroll animation, then hides the top
        // panel.
        activity.thumbnailAdapter = new ThumbnailAdapter(activity, position -> {
            GalleryViewPager pager = activity.galleryPager;
            if (pager != null) {
                pager.setCurrentItem(position, false);
            }
            ComicViewerHelper.hideTopPanel(activity);
        });
        activity.thumbnailRecycler.setAdapter(activity.thumbnailAdapter);
    }

    /**
     * Calls clear only while activity.pendingRefresh is false, then sets the flag, so later loads
     * in the same activity skip the clear. Next it updates the row for this path or inserts a new
     * one, using the current time and currentFile's length. Errors are logged and do not stop the
     * load.
     */
    private void recordHistory() {
        try {
            ComicDao dao = new ComicDao(ImageViewerApp.comicHistoryDb);
            if (!activity.pendingRefresh) {
                activity.pendingRefresh = true;
                dao.clear();
            }
            Integer recenId = dao.findIdByPath(activity.openedFile.getAbsolutePath());
            if (recenId != null) {
                dao.update(recenId, activity.sourceType, activity.openedFile.getAbsolutePath(),
                        System.currentTimeMillis(), activity.currentFile.length(), "");
            } else {
                dao.insert(activity.sourceType, activity.openedFile.getAbsolutePath(), System.currentTimeMillis(),
                        activity.currentFile.length(), "");
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        activity.progressLayout.setVisibility(View.VISIBLE);
        running = true;
    }

    /**
     * Cancels the source's loading before cancel(false). cancel(false) does not interrupt a background step
     * already running.
     */
    public void stopTask() {
        running = false;
        try {
            if (activity.comicSource != null) {
                activity.comicSource.cancel();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        cancel(false);
    }

    @Override
    protected Void doInBackground(Void... params) {

        activity.loadComicFile();

        recordHistory();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // Once the activity is finishing, no view is touched, not even the progress layout.
        if (activity.isFinishing()) {
            return;
        }

        activity.progressLayout.setVisibility(View.GONE);

        // A cancelled task hides the progress layout but builds no pager.
        if (isCancelled()) {
            return;
        }

        activity.pagerAdapter = new ComicPagerAdapter(activity, activity.getSupportFragmentManager());
        activity.galleryPager.setAdapter(activity.pagerAdapter);
        // Keeps two pages on each side of the current page alive.
        activity.galleryPager.setOffscreenPageLimit(2);

        running = false;

        if (activity.comicSource.getCount() > 0) {
            activity.pageText.setVisibility(View.VISIBLE);
            activity.showPageTextTemporarily();

            int selpos = 0;
            // For sourceType 1 the start page is currentFile's index in the source, or page 0 when
            // it is absent. Other types start at page 0.
            if (activity.sourceType == 1) {
                activity.currentPagePath = activity.currentFile.getAbsolutePath();
                selpos = activity.comicSource.indexOf(activity.currentPagePath);
                if (selpos < 0) {
                    selpos = 0;
                    activity.currentPagePath = activity.comicSource.getPath(0);
                }
            } else {
                activity.currentPagePath = activity.comicSource.getPath(0);
            }
            // A saved last position that is still in the source overrides the start page. For
            // example, if lastOpenLoc is at index 7, selpos becomes 7 and a toast tells the user
            // about the jump.
            if (activity.rememberLastPos && StringUtils.isNotNull(activity.lastOpenLoc)) {
                int idx = activity.comicSource.indexOf(activity.lastOpenLoc);
                if (idx >= 0) {
                    selpos = idx;
                    activity.currentPagePath = activity.lastOpenLoc;
                    ToastUtil.show(activity, R.string.move_lastpos_automatically_when_open, Toast.LENGTH_SHORT);
                }
            }
            // Recording the chosen page lets the delayed task below check whether the user has
            // since moved.
            activity.pagerAdapter.selectedPosition = selpos;
            activity.galleryPager.setCurrentItem(selpos);
            // After 1.5 seconds, zoom is applied only if the pager still shows the chosen page and
            // the activity is not finishing.
            activity.galleryPager.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        try {
                            if (activity.pagerAdapter != null
                                    && activity.pagerAdapter.selectedPosition == activity.galleryPager.getCurrentItem()) {
                                activity.applyZoomToPage(activity.pagerAdapter.selectedPosition);
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                    }
                }
            }, 1500);

            initPageAdapter();

            if (activity.autoMoveEnabled) {
                activity.startAutoPage();
            }

        } else {
            // For an empty source, the page text is hidden and a message is shown; no thumbnails
            // or auto paging start.
            activity.pageText.setVisibility(View.INVISIBLE);
            activity.showToast(activity.getString(R.string.msg_imgfile_not_exist));
        }

        // Runs for both empty and non-empty sources.
        ComicViewerHelper.refreshPageIndicator(activity);

    }

}
