package mirenix;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileMgr;

import ftp.FtpClient;
import ftp.FtpFile;
import ftp.FtpTransfer;

public class FtpUploader {

    private FtpClient ftpClient;
    private FtpTransfer connection;

    public FtpUploader(FtpClient ftpClient, FtpTransfer connection) {
        this.ftpClient = ftpClient;
        this.connection = connection;
    }

    /**
     * Mirrors a remote directory into a local one: remote dirToList becomes local
     * currentDirectory/dirToList. For example, "/sdcard/x" and "pics" give "/sdcard/x/pics". Files
     * go through connection.download, so data moves from server to device.
     */
    public void uploadDirectory(String currentDirectory, String dirToList, AtomicBoolean stopper)
            throws IOException, ParseException, FTPException {
        // find out list of all files/dirs within current path
        FtpFile[] dirList = ftpClient.listFiles(dirToList);

        connection.changeDir(dirToList);

        String newCurrentDirectory = currentDirectory + File.separator + dirToList;
        File curFile = new File(newCurrentDirectory);
        // A missing local folder is created, and failure aborts the whole tree with an
        // FTPException.
        if (!curFile.exists()) {
            boolean created = FileMgr.createFolder(ImageViewerApp.instance, curFile.getParentFile(), curFile.getName());
            if (created == false) {
                throw new FTPException(newCurrentDirectory + " is readonly - cannot write");
            }
        }

        // loop thru all and download
        String name;
        FtpFile file;
        // Stopping is checked once per entry, and the stopper is also passed down so the connection
        // can react within a file.
        for (int i = 0; i < dirList.length && !stopper.get(); i++) {
            file = dirList[i];
            name = file.getName();
            if (name == null || name.length() == 0
                    || name.equals(".") || name.equals("..")
                    || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0)
                continue;

            if (file.isDirectory() == false) {
                long fileSize = file.getSize();
                uploadFile(newCurrentDirectory, name, fileSize, stopper);
            } else {
                uploadDirectory(newCurrentDirectory, name, stopper);
            }
        }

        // Returns the session to the remote directory it was in before the changeDir above, ready
        // for the caller's next sibling.
        connection.changeDirUp();
    }

    public void uploadFile(String newCurrentDirectory, String name, long fileSize, AtomicBoolean stopper)
            throws IOException, FTPException {
        connection.download(newCurrentDirectory, name, fileSize, stopper);
    }

}
