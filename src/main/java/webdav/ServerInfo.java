package webdav;

/**
 * One saved WebDAV server: its address (a host or a URL), port, login and start folder.
 */
public class ServerInfo {
    private int id = -1;
    private String address = "";
    private int port;
    private String userName = "";
    private String password = "";
    private String path = "";

    public ServerInfo() {
    }

    public ServerInfo(int id, String address, int port, String userName, String password, String path) {
        this.id = id;
        this.address = address;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The server as the chooser's rows show it: its address. */
    @Override
    public String toString() {
        return address;
    }

    /**
     * The server's URL: the address ("http://" added when it names no scheme), the port when one
     * is set, then the start folder.
     */
    public String getUrl() {
        String url = address.contains("://") ? address : "http://" + address;
        if (port > 0) {
            int hostStart = url.indexOf("://") + 3;
            int slash = url.indexOf('/', hostStart);
            String host = slash > -1 ? url.substring(0, slash) : url;
            String rest = slash > -1 ? url.substring(slash) : "";
            if (host.indexOf(':', hostStart) < 0) url = host + ":" + port + rest;
        }
        if (path != null && path.length() > 0) {
            url = (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + (path.startsWith("/") ? path : "/" + path);
        }
        return url;
    }
}
