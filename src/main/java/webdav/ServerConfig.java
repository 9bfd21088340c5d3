package webdav;

/**
 * Holds the WebDAV server the user picked, for the browse screen that connects to it.
 */
public class ServerConfig {
    private static final ServerConfig instance = new ServerConfig();

    public ServerInfo server;

    private ServerConfig() {
    }

    public static ServerConfig getInstance() {
        return instance;
    }
}
