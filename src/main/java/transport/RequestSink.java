package transport;

import java.io.IOException;

import request.ProtocolRequest;

/**
 * Receiver of sequences of request lines.
 */
public interface RequestSink {

    /**
     * Writes a request line.
     */
    void sendRequest(ProtocolRequest request)
        throws IOException;

}
