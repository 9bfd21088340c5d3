/*
 * Command carrying a raw-typed list of files and a destination directory, named
 * "DownloadFileArray". Both are stored as given; the list is shared with the caller, not copied,
 * so changing it afterwards changes what the command holds.
 */
package app.ftp.core;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------------------------------------------------
public class DownloadFileArrayCommand extends FtpCommand {
    static public String commandName = "DownloadFileArray";
    //------------------------------------------------------------------------------------------------------------------------------
    public ArrayList files;
    public String destDir;
    //------------------------------------------------------------------------------------------------------------------------------
    public DownloadFileArrayCommand(ArrayList files, String destDir) {
        super(commandName);
        this.files = files;
        this.destDir = destDir;
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
