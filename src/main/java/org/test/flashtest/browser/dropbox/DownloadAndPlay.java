/*
 * Opens the entry with its stored action once the user picks download-and-play, unless the
 * activity is already finishing.
 */
package org.test.flashtest.browser.dropbox;

class DownloadAndPlay implements Runnable {
    final StreamOrDownload owner;

    DownloadAndPlay(StreamOrDownload t1) {
        owner = t1;
    }

    @Override
    public void run() {
        if (owner.browser.isFinishing()) {
            return;
        }

        owner.browser.openEntry(owner.entry, owner.action);
    }
}
