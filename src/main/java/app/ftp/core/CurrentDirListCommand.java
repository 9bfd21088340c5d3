/*
 * Command with no parameters requesting a listing of the current directory; FtpCommand gives it
 * the name "CurrentDirList", a false done flag and an empty responses vector.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class CurrentDirListCommand extends FtpCommand {
    static public String commandName = "CurrentDirList";
    //------------------------------------------------------------------------------------------------------------------------------
    public CurrentDirListCommand() {
        super(commandName);
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
