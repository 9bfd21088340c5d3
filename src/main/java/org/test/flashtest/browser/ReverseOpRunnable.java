/*
 * Saves the handler's title and path as a favorite through a new FavoriteDao on
 * ImageViewerApp.favoriteDb. ResultHandler queues it for choice -2.
 */
package org.test.flashtest.browser;

import favorite.FavoriteDao;

import org.test.flashtest.ImageViewerApp;

class ReverseOpRunnable implements Runnable {
    final ResultHandler resultHandler;

    ReverseOpRunnable(ResultHandler handler) {
        this.resultHandler = handler;
    }

    @Override
    public void run() {
        FavoriteDao favDao = new FavoriteDao(ImageViewerApp.favoriteDb);
        ResultHandler handler = this.resultHandler;
        // addFavorite takes the title first, the reverse of addBookmark's path-then-title order in
        // ScanRunnable.
        favDao.addFavorite(handler.title, handler.path);
    }
}
