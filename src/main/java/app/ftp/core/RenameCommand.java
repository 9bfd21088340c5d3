/*
 * Command carrying an old and a new name for a rename, under the name "Rename". Neither value is
 * checked; both are stored as given, so null or identical names are passed along unchanged.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class RenameCommand extends FtpCommand {
    static public String commandName = "Rename";
    //------------------------------------------------------------------------------------------------------------------------------
    public String oldName;
    public String newName;
    //------------------------------------------------------------------------------------------------------------------------------
    public RenameCommand(String oldName, String newName) {
        super(commandName);
        this.oldName = oldName;
        this.newName = newName;
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
