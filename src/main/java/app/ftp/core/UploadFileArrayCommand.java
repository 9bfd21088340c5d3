/*
 * Command carrying a raw-typed list of files and a remote target directory, named
 * "UploadFileArray". It mirrors the download batch command, with remoteDir in place of destDir,
 * and the list is held by reference, not copied.
 */
package app.ftp.core;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------------------------------------------------
public class UploadFileArrayCommand extends FtpCommand {
    static public String commandName = "UploadFileArray";
    //------------------------------------------------------------------------------------------------------------------------------
    public ArrayList files;
    public String remoteDir;
    //------------------------------------------------------------------------------------------------------------------------------
    public UploadFileArrayCommand( ArrayList files, String remoteDir) {
        super(commandName);
        this.files = files;
        this.remoteDir = remoteDir;
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
