package app.filetransfer;

/**
 * A packet read from a Wi-Fi transfer peer.
 */
public interface IncomingMessage {
}
