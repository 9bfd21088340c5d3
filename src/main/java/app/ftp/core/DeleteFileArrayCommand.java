/*
 * Command carrying a batch of files to delete under the name "DeleteFileArray". The list is
 * raw-typed and kept by reference, so its element type is set by whoever builds it, and later
 * changes by the caller show through files.
 */
package app.ftp.core;

import java.util.ArrayList;

//----------------------------------------------------------------------------------------------------------------------------------
public class DeleteFileArrayCommand extends FtpCommand {
    static public String commandName = "DeleteFileArray";
    //------------------------------------------------------------------------------------------------------------------------------
    public ArrayList files;
    //------------------------------------------------------------------------------------------------------------------------------
    public DeleteFileArrayCommand( ArrayList files) {
        super(commandName);
        this.files = files;
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
