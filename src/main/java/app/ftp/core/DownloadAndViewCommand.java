/*
 * Command describing one file to download and open, named "DownloadAndView". It bundles the url,
 * the file name, a MIME type, an integer mode and the expected size, all stored as given with no
 * checking; nothing here gives the mode values a meaning.
 */
package app.ftp.core;

//----------------------------------------------------------------------------------------------------------------------------------
public class DownloadAndViewCommand extends FtpCommand {
    static public String commandName = "DownloadAndView";
    //------------------------------------------------------------------------------------------------------------------------------
    public String url;
    public String fileName;
    public String mimeType;
    public int mode;
    public long size;
    //------------------------------------------------------------------------------------------------------------------------------
    public DownloadAndViewCommand(String url, String fileName, String mimeType, int mode, long size) {
        super(commandName);
        this.url = url;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.mode = mode;
        this.size = size;
    }
}
//----------------------------------------------------------------------------------------------------------------------------------
