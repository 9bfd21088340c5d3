/*
 * Command carrying the name of a folder to create. It passes its static commandName,
 * "CreateFolder", to FtpCommand, which also starts it as not done with an empty response list.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class CreateFolderCommand extends FtpCommand {
    static public String commandName = "CreateFolder";
    public String folderName;
    //------------------------------------------------------------------------------------------------------------------------------
    public CreateFolderCommand(String folderName) {
        super(commandName);
        this.folderName = folderName;
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
