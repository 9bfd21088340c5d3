/*
 * Copies a local folder tree to the FTP server through FtpTransfer. uploadFolder creates a server
 * folder named after the local one, enters it, uploads files and recurses into subfolders, and
 * then goes back to the saved server directory. The shared AtomicBoolean is checked before each
 * entry and is passed on to every upload so it can be stopped.
 */
package mirenix;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import ftp.FtpTransfer;

public class FolderUploader {

    private FtpTransfer client;

    public FolderUploader(FtpTransfer client) {
        this.client = client;
    }

    /**
     * Only calls makeDir. The folder is created in the current server directory, and entering it
     * is left to uploadFolder.
     */
    private synchronized void changeDirectory(String newDirectory)
            throws org.apache.commons.net.ftp.FTPConnectionClosedException,
            org.nornevio.com.enterprisedt.net.ftp.FTPException {
        client.makeDir(newDirectory);
    }

    private String[] listLocalFiles(String dirLoc) {
        File dirLocObj = new File(dirLoc);
        return dirLocObj.list();
    }

    /**
     * The last path segment names the remote folder, so "/sdcard/docs" becomes "docs". A missing
     * or unreadable local folder lists as null, and the loop is skipped. Anything that is not a
     * regular file is treated as a folder and recursed into.
     */
    public void uploadFolder(String path, AtomicBoolean stopped)
            throws IOException, org.nornevio.com.enterprisedt.net.ftp.FTPException {

        // create dir
        int idx = path.lastIndexOf(File.separator);
        String folderName = path.substring(idx + 1);
        changeDirectory(folderName);

        String saveDir = client.currentDir();

        client.changeDir(folderName);

        String[] flist = listLocalFiles(path);

        for (int i = 0; flist != null && i < flist.length && !stopped.get(); i++) {
            File f = new File(path + File.separator + flist[i]);
            if (f.isFile()) {
                uploadFile(path + File.separator + flist[i], f.length(), stopped);
            } else {
                uploadFolder(path + File.separator + flist[i], stopped);
            }
        }

        // Returns to the saved directory so that the next sibling is uploaded into the parent
        // folder on the server, not into this one.
        client.changeDir(saveDir);
    }

    public void uploadFile(String filePath, long fileSize, AtomicBoolean stopped)
            throws IOException, org.nornevio.com.enterprisedt.net.ftp.FTPException {

        // The remote name is the local base name, and it is written into whatever server directory
        // is current at that moment.
        int idx = filePath.lastIndexOf(File.separator);
        String name = filePath.substring(idx + 1);

        client.upload(filePath, name, fileSize, stopped);
    }

}
