/*
 * Command with no parameters for moving to the parent directory; it carries nothing beyond the
 * "ChangeParentDir" name that FtpCommand stores and getName returns.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class ChangeParentDirCommand extends FtpCommand {
    static public String commandName = "ChangeParentDir";
    //------------------------------------------------------------------------------------------------------------------------------
    public ChangeParentDirCommand() {
        super(commandName);
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
