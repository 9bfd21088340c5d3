/*
 * Process-wide single holder, created at class load, whose public settings field starts as a
 * default FtpSettings and can be replaced.
 */
package ftp.command;

public class SessionHolder {
    private static SessionHolder instance = new SessionHolder();
    public FtpSettings settings = null;

    private SessionHolder() {
        this.settings = new FtpSettings();
    }

    public static SessionHolder getInstance() {
        return instance;
    }
}
