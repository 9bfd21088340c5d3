/*
 * Runs a short while after a page load and, if the activity is alive and on the mail host, clicks
 * the compose button. It also turns autoWrite off so the click happens only once.
 */
package org.test.flashtest.naverattach;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.StringUtils;

class DelayedWriteTask implements Runnable {
    final PageClient pageClient;
    DelayedWriteTask(PageClient client) {
        pageClient = client;
    }
    @Override
    public void run() {
        if (!ActivityUtil.isActivityDestroyed(pageClient.activity)) {
            if (StringUtils.isNotNull(pageClient.activity.lastUrl)) {
                if (pageClient.activity.lastUrl.startsWith("https://m.mail.naver.com")) {
                    // An empty decodedUrl, which is what a failed decode leaves, counts as not yet
                    // on the write page. The lowercase test matches "movetowrite" in any letter
                    // case.
                    if (!StringUtils.isNotNull(pageClient.activity.decodedUrl)
                            || !pageClient.activity.decodedUrl.toLowerCase().contains("movetowrite")) {
                        pageClient.activity.autoWrite = false;
                        pageClient.activity.clickWriteButton();
                    }
                }
            }
        }
    }
}
