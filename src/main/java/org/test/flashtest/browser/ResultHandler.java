/*
 * Handles a choice for a folder path and title. Choice -1 queues ScanRunnable to add a bookmark,
 * and choice -2 queues ReverseOpRunnable to add a favorite. Both are handed to ImageViewerApp's
 * task queue.
 */
package org.test.flashtest.browser;

import listener.ChoiceListener;

import org.test.flashtest.ImageViewerApp;

class ResultHandler implements ChoiceListener {
    final FileBrowserActivity browser;
    final String path;
    final String title;

    ResultHandler(FileBrowserActivity activity, String path, String title) {
        this.browser = activity;
        this.path = path;
        this.title = title;
    }

    @Override
    public void onChoice(Object obj) {
        onResult((Integer) obj);
    }

    public void onResult(Integer choice) {
        // Null and any value other than -1 or -2 are ignored.
        if (choice != null) {
            if (choice == -1) {
                ImageViewerApp.getTaskQueue().execute(new ScanRunnable(this));
            } else if (choice == -2) {
                ImageViewerApp.getTaskQueue().execute(new ReverseOpRunnable(this));
            }
        }
    }
}
