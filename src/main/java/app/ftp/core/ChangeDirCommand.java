/*
 * Command asking to change into the directory held in path. The static commandName is handed to
 * FtpCommand, so getName returns "ChangeDir" unless that static field is reassigned.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class ChangeDirCommand extends FtpCommand {
    static public String commandName = "ChangeDir";
    public String path;
    //------------------------------------------------------------------------------------------------------------------------------
    public ChangeDirCommand(String path) {
        super(commandName);
        this.path = path;
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
