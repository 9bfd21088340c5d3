package org.test.flashtest.viewer.comic;

import java.util.ArrayList;

/**
 * The page paths of a comic page source, in page order.
 */
public class SelectionHelper extends ArrayList<String> {

    public int indexOfPath(String path) {
        return indexOf(path);
    }
}
