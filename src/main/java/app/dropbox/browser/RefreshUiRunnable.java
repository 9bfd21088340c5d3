/*
 * Performs that refresh on the UI thread by navigating the controller's tree to the stored path.
 */
package app.dropbox.browser;

class RefreshUiRunnable implements Runnable {
    final RefreshRunnable refresh;

    RefreshUiRunnable(final RefreshRunnable refresh) {
        this.refresh = refresh;
    }

    @Override
    public void run() {
        this.refresh.controller.navigateTo(this.refresh.path, false);
    }
}
