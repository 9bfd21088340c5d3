package server.wifi;

/**
 * A view of the receiver's transfers that wants each new transfer row.
 */
public interface ReceiveFragment {
    void addTransferItem(TransferItem item);
}
