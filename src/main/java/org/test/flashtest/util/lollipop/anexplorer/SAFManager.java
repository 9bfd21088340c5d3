/*
 * Gets the document ID from a storage access framework URI. A tree URI gives its tree document ID,
 * and any other URI gives its plain document ID.
 */
package org.test.flashtest.util.lollipop.anexplorer;

import android.net.Uri;

public class SAFManager {
    public static String getRootUri(Uri root) {
        if (isTreeUri(root)) {
            return android.provider.DocumentsContract.getTreeDocumentId(root);
        } else {
            return android.provider.DocumentsContract.getDocumentId(root);
        }
    }

    private static boolean isTreeUri(Uri rootUri) {
        return android.provider.DocumentsContract.isTreeUri(rootUri);
    }
}
