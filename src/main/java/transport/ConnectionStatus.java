package transport;

/**
 * Connection status interface.
 */
public interface ConnectionStatus {

    /**
     * The only query here; implementations report whether the connection is up.
     */
    boolean isConnected();

}
