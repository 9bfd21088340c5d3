/*
 * Command with no parameters named "Login". It holds no credentials, only the name, the false done
 * flag and the empty responses list that FtpCommand sets up.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class LoginCommand extends FtpCommand {
    static public String commandName = "Login";
    //------------------------------------------------------------------------------------------------------------------------------
    public LoginCommand() {
        super(commandName);
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
