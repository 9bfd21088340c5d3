/*
 * Process-wide singleton holding one SessionSettings object. The instance is created eagerly when
 * the class loads, and settings is a public mutable field, so every caller of getInstance shares,
 * and can change or replace, the same settings.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class SessionManager {

    private static SessionManager instance = new SessionManager();
    // -----------------------------------------------------------------------------------------
    public SessionSettings settings = null;

    private SessionManager() {
        settings = new SessionSettings();
    }

    public static SessionManager getInstance() {
        return ( instance);
    }



}
//----------------------------------------------------------------------------------------------------------------------------------
