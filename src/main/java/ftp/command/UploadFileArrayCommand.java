/*
 * Command named "UploadFileArray" holding a file list, kept by reference rather than copied, and a
 * destination directory.
 */
package ftp.command;

import java.util.ArrayList;

public class UploadFileArrayCommand extends BaseCommand {
    public static String commandName = "UploadFileArray";
    public ArrayList files;
    public String destDir;

    public UploadFileArrayCommand(ArrayList files, String destDir) {
        super(commandName);
        this.files = files;
        this.destDir = destDir;
    }


}
