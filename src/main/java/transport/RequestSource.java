package transport;

import org.apache.http.ProtocolException;

import request.ProtocolRequest;

/**
 * Reader of sequences of request lines.
 */
public interface RequestSource {

    /**
     * Reads a request line.
     */
    ProtocolRequest getRequest() throws ProtocolException;

}
