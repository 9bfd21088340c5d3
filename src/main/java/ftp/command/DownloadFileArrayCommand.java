/*
 * Command named "DownloadFileArray" holding a file list, kept by reference rather than copied, and
 * a destination directory, both as public fields.
 */
package ftp.command;

import java.util.ArrayList;

public class DownloadFileArrayCommand extends BaseCommand {
    public static String commandName = "DownloadFileArray";
    public ArrayList files;
    public String destDir;

    public DownloadFileArrayCommand(ArrayList files, String destDir) {
        super(commandName);
        this.files = files;
        this.destDir = destDir;
    }
}
