/*
 * Deletes files and directory trees on an FTP server and reports each removed path to a progress
 * dialog. deleteDirectory lists a directory, enters it, deletes files and recurses into
 * subdirectories by their relative names, then goes up and removes the directory. This order
 * depends on the server's current directory, which it shares with FtpTransfer: each recursive call
 * has to start inside the parent directory. The AtomicBoolean is checked before each entry.
 */
package mirenix;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nornevio.com.enterprisedt.net.ftp.FTPException;
import org.nornevio.dialog.FtpDeleteProgressDialog;

import ftp.FtpClient;
import ftp.FtpFile;
import ftp.FtpTransfer;

public class FtpDeleter {

    private FtpClient ftpClient;
    private FtpTransfer connection;

    public FtpDeleter(FtpClient ftpClient, FtpTransfer connection) {
        this.ftpClient = ftpClient;
        this.connection = connection;
    }

    /**
     * Child names are relative to the server's current directory, which is why the changeDir into
     * dirPath must happen before the loop and changeDirUp before removeDir. removeDir still runs
     * after a stop, when some entries can still be inside.
     */
    public void deleteDirectory(String dirPath, FtpDeleteProgressDialog progDlg, AtomicBoolean stopper)
            throws IOException, ParseException, FTPException {
        // find out list of all files/dirs within current path
        FtpFile[] dirList = ftpClient.listFiles(dirPath);

        connection.changeDir(dirPath);

        // loop thru all and delete
        String name;
        FtpFile file;
        for (int i = 0; i < dirList.length && !stopper.get(); i++) {
            file = dirList[i];
            name = file.getName();
            // Skipping "." and ".." stops the recursion from going into the directory itself or
            // its parent.
            if (name == null || name.length() == 0
                    || name.equals(".") || name.equals(".."))
                continue;

            if (file.isDirectory())
                deleteDirectory(name, progDlg, stopper);
            else
                deleteFile(name, progDlg, stopper);

        }

        connection.changeDirUp();
        // do delete below
        connection.removeDir(dirPath);
        progDlg.setCurrentFile(dirPath);
    }

    public void deleteFile(String path, FtpDeleteProgressDialog progDlg, AtomicBoolean stopper)
            throws org.apache.commons.net.ftp.FTPConnectionClosedException, org.nornevio.com.enterprisedt.net.ftp.FTPException {
        connection.delete(path, stopper);
        progDlg.setCurrentFile(path);
    }

}
