package meltatro;

import server.wifi.TransferItem;

/**
 * A view of the sender's transfers that wants each new transfer row.
 */
public interface FileBrowserListener {
    void onItemAdded(TransferItem item);
}
