/*
 * Mutable holder for one connection profile: id, host, port, user, password, start directory, text
 * encoding, retry count, mode and secure flag. The no-argument constructor fills in defaults,
 * copyFrom overwrites every field from another instance, and the ten-argument constructor sets all
 * fields at once. Every field has a getter, but retries and mode have no setters, so after
 * construction only the full constructor or copyFrom can change them.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class SessionSettings {

    private int id;
    private String host;
    private int port;
    private String user;
    private String password;
    private String directory;
    private String encoding;
    private int retries;
    private int mode;
    private boolean secure;

    public SessionSettings() {
        super();
        // -1 is the default id; this class gives it no other meaning.
        this.id = -1;
        this.host = "";
        // 21 is the standard FTP control port. The empty-string defaults keep the string getters
        // from returning null until a setter stores null.
        this.port = 21;
        this.user = "";
        this.password = "";
        this.directory = "";
        this.encoding = "UTF-8";
        this.retries = 0;
        this.mode = 0;
        this.secure = false;

    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public String getHost() {
        return host;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public int getRetries() {
        return retries;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public String getEncoding() {
        return encoding;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public int getId() {
        return id;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public String getUser() {
        return user;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public String getPassword() {
        return password;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public String getDirectory() {
        return directory;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public int getPort() {
        return port;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public int getMode() {
        return mode;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public boolean isSecure() {
        return secure;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void copyFrom(SessionSettings settings) {

        // Copies field by field, reading the argument's private fields directly. Strings are
        // shared rather than duplicated, and since a String cannot change, sharing it has no side
        // effect. A null argument throws NullPointerException on this first read, before any field
        // is changed.
        this.id = settings.id;
        this.host = settings.host;
        this.port = settings.port;
        this.user = settings.user;
        this.password = settings.password;
        this.directory = settings.directory;
        this.encoding = settings.encoding;
        this.retries = settings.retries;
        this.mode = settings.mode;
        this.secure = settings.secure;
    }

    //----------------------------------------------------------------------------------------------------------------------------------
    public void setHost(String host) {
        this.host = host;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void setId(int id) {
        this.id = id;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void setUser(String user) {
        this.user = user;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void setPassword(String password) {
        this.password = password;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void setDirectory(String directory) {
        this.directory = directory;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public void setPort(int port) {
        this.port = port;
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public String toString() {
        // Returns only the host, so a list of profiles rendered through toString shows their
        // hosts, and two profiles with the same host look identical.
        return (this.host);
    }
    //----------------------------------------------------------------------------------------------------------------------------------
    public SessionSettings(int id, String host, int port, String user, String password, String directory, String encoding, int retries, int mode, boolean secure) {
        // Stores every argument as given, with no range check on port or retries and no null check
        // on the strings.
        super();
        this.id = id;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.directory = directory;
        this.encoding = encoding;
        this.retries = retries;
        this.mode = mode;
        this.secure = secure;
    }

}
//----------------------------------------------------------------------------------------------------------------------------------
