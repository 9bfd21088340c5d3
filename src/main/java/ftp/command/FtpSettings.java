/*
 * Holds one connection profile: host, port, credentials, remote directory, encoding, mode, limit
 * and a secure flag. The no-argument constructor fills in defaults, while the ten-argument
 * constructor and copyFrom set every field at once. mode and limit have getters but no setters, so
 * only those two paths change them.
 */
package ftp.command;

public class FtpSettings {
    private int index;
    private String host;
    private int port;
    private String username;
    private String password;
    private String remoteDir;
    private String encoding;
    private int mode;
    private int limit;
    private boolean secure;


    public FtpSettings() {
        // Defaults are index -1, port 21 (the standard FTP control port), UTF-8 encoding, mode and
        // limit 0, and not secure. Strings start empty rather than null, so the getters return no
        // null until a setter stores one.
        this.index = -1;
        this.host = "";
        this.port = 21;
        this.username = "";
        this.password = "";
        this.remoteDir = "";
        this.encoding = "UTF-8";
        this.mode = 0;
        this.limit = 0;
        this.secure = false;
    }

    public String getHost() {
        return this.host;
    }

    public int getMode() {
        return this.mode;
    }

    public String getEncoding() {
        return this.encoding;
    }

    public int getIndex() {
        return this.index;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getRemoteDir() {
        return this.remoteDir;
    }

    public int getPort() {
        return this.port;
    }

    public int getLimit() {
        return this.limit;
    }

    public boolean isSecure() {
        return this.secure;
    }

    public void copyFrom(FtpSettings rhs) {
        // Copies every field from rhs, including index; the strings become shared references to
        // the same immutable objects. A null rhs throws NullPointerException.
        this.index = rhs.index;
        this.host = rhs.host;
        this.port = rhs.port;
        this.username = rhs.username;
        this.password = rhs.password;
        this.remoteDir = rhs.remoteDir;
        this.encoding = rhs.encoding;
        this.mode = rhs.mode;
        this.limit = rhs.limit;
        this.secure = rhs.secure;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setRemoteDir(String remoteDir) {
        this.remoteDir = remoteDir;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    public String toString() {
        // Returns only the host, so the text form of a profile shows neither port nor credentials;
        // an empty host gives an empty string.
        return this.host;
    }

    public FtpSettings(int index, String host, int port, String username, String password, String remoteDir, String encoding, int mode, int limit, boolean secure) {
        // Stores every argument as given, with no defaults or checks, so null strings pass
        // straight through to the getters.
        this.index = index;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.remoteDir = remoteDir;
        this.encoding = encoding;
        this.mode = mode;
        this.limit = limit;
        this.secure = secure;
    }


}
