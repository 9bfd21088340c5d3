/*
 * Receives the resolved URLs for an entry. When streaming is possible, it asks the user whether to
 * stream through StreamLauncher or to download and play through DownloadAndPlay; otherwise it
 * opens the entry directly.
 */
package org.test.flashtest.browser.dropbox;

import app.grid.CacheEntry;

import dialog.ResultCallback2;

import org.test.flashtest.util.DialogUtil;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.StringUtil;

class StreamOrDownload extends ResultCallback2 {
    final DropboxFileBrowserAct browser;
    final CacheEntry entry;
    final int action;

    StreamOrDownload(DropboxFileBrowserAct act, CacheEntry w_, int i) {
        browser = act;
        entry = w_;
        action = i;
    }

    @Override
    public void run(Object obj) {
        run((String[]) obj);
    }

    public void run(String[] urls) {
        if (browser.isFinishing()) {
            return;
        }

        // Streaming is offered only for exactly two URLs with a non-empty first one; null, any
        // other length or an empty first URL falls back to openEntry with the stored action.
        if ((urls != null) && (urls.length == 2) && StringUtil.isNotEmpty(urls[0])) {
            DialogUtil.showConfirm(browser, entry.name,
                    browser.getString(R.string.msg_do_you_execute_streaming_play),
                    browser.getString(R.string.streaming), new StreamLauncher(this, urls),
                    browser.getString(R.string.download_and_play), new DownloadAndPlay(this),
                    true);
        } else {
            browser.openEntry(entry, action);
        }
    }
}
