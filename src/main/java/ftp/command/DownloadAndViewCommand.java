/*
 * Command named "DownloadAndView" bundling a remote path, a local path, a MIME type, flags and a
 * size. All are public fields, stored as given by the constructor without any checks.
 */
package ftp.command;

public class DownloadAndViewCommand extends BaseCommand {
    public static String commandName = "DownloadAndView";
    public String remotePath;
    public String localPath;
    public String mimeType;
    public int flags;
    public long size;

    public DownloadAndViewCommand(String remotePath, String localPath, String mimeType, int flags, long size) {
        super(commandName);
        this.remotePath = remotePath;
        this.localPath = localPath;
        this.mimeType = mimeType;
        this.flags = flags;
        this.size = size;
    }
}
