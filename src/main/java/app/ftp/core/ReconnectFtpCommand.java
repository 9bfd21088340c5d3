/*
 * Command with no parameters named "ReconnectFtpCmd", a string that differs from the class name;
 * it carries only the state that FtpCommand sets up.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class ReconnectFtpCommand extends FtpCommand {
    static public String commandName = "ReconnectFtpCmd";
    //------------------------------------------------------------------------------------------------------------------------------
    public ReconnectFtpCommand() {
        super(commandName);
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
