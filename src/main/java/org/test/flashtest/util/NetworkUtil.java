/*
 * Fetches the device's public IP address from a remote check service and hands it to a callback,
 * with the request made on a new thread.
 */
package org.test.flashtest.util;

import dialog.ResultCallback2;

public class NetworkUtil {

    public static void getIpAddressWithAmazonAws(final ResultCallback2 postRunnable) {
        int[] getCd = new int[2];
        HttpGetReader httpRequest = new HttpGetReader();
        String ip = httpRequest.getUrl("http://checkip.amazonaws.col", null, null, getCd);
        // An empty string is passed when the HTTP status stored in getCd[0] is not 200.
        postRunnable.run(getCd[0] == 200 ? ip : "");
    }

    /**
     * The callback runs on the new worker thread, not on the caller's thread.
     */
    public static void getMobileIPAddress(final ResultCallback2 postRunnable) {
        new Thread(new Runnable()
        {
            public void run()
            {
                getIpAddressWithAmazonAws(postRunnable);
            }
        }).start();
    }
}
