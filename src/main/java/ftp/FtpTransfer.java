package ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.nornevio.com.enterprisedt.net.ftp.FTPException;

/**
 * The FTP session of an FtpClient (commons-net's FTPClient): folder commands and the transfers
 * of single files, with their progress told to the client's TransferListener. A refused command
 * throws FTPException with the server's reply; a failure of the control connection throws
 * FTPConnectionClosedException, after which the session must connect again.
 */
public class FtpTransfer {
    final FTPClient ftp = new FTPClient();
    TransferListener listener;
    int notifyInterval = 65536;
    int bufferSize = 8192;
    volatile boolean cancelled;

    private void check(boolean ok) throws FTPException {
        if (!ok) {
            String text = ftp.getReplyString();
            throw new FTPException(new FtpReply(String.valueOf(ftp.getReplyCode()), text != null ? text.trim() : ""));
        }
    }

    static FTPConnectionClosedException closed(IOException e) {
        if (e instanceof FTPConnectionClosedException) return (FTPConnectionClosedException) e;
        FTPConnectionClosedException c = new FTPConnectionClosedException(e.getMessage());
        c.initCause(e);
        return c;
    }

    public void changeDir(String dir) throws FTPConnectionClosedException, FTPException {
        try {
            check(ftp.changeWorkingDirectory(dir));
        } catch (FTPException e) {
            throw e;
        } catch (IOException e) {
            throw closed(e);
        }
    }

    public void changeDirUp() throws FTPConnectionClosedException, FTPException {
        try {
            check(ftp.changeToParentDirectory());
        } catch (FTPException e) {
            throw e;
        } catch (IOException e) {
            throw closed(e);
        }
    }

    public String currentDir() throws FTPConnectionClosedException, FTPException {
        try {
            String dir = ftp.printWorkingDirectory();
            check(dir != null);
            return dir;
        } catch (FTPException e) {
            throw e;
        } catch (IOException e) {
            throw closed(e);
        }
    }

    public void makeDir(String dir) throws FTPConnectionClosedException, FTPException {
        try {
            check(ftp.makeDirectory(dir));
        } catch (FTPException e) {
            throw e;
        } catch (IOException e) {
            throw closed(e);
        }
    }

    public void removeDir(String dir) throws FTPConnectionClosedException, FTPException {
        try {
            check(ftp.removeDirectory(dir));
        } catch (FTPException e) {
            throw e;
        } catch (IOException e) {
            throw closed(e);
        }
    }

    /** Deletes one remote file, unless stopper is already set. */
    public void delete(String path, AtomicBoolean stopper) throws FTPConnectionClosedException, FTPException {
        if (stopper != null && stopper.get()) return;
        try {
            check(ftp.deleteFile(path));
        } catch (FTPException e) {
            throw e;
        } catch (IOException e) {
            throw closed(e);
        }
    }

    /** Downloads the remote file name of the current folder into localDir/name. */
    public void download(String localDir, String name, long size, AtomicBoolean stopper) throws IOException, FTPException {
        cancelled = false;
        if (listener != null) listener.onDownloadStarted("", name, size);
        File dest = new File(localDir, name);
        InputStream in;
        try {
            in = ftp.retrieveFileStream(name);
        } catch (IOException e) {
            throw closed(e);
        }
        check(in != null);
        boolean stopped;
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(dest))) {
            stopped = copy(new BufferedInputStream(in, bufferSize), out, name, stopper);
        } catch (IOException e) {
            in.close();
            try {
                finishTransfer(true);
            } finally {
                dest.delete();
            }
            throw e;
        } finally {
            in.close();
        }
        finishTransfer(stopped);
        if (stopped) {
            dest.delete();
            return;
        }
        if (listener != null) listener.onDownloadCompleted("", name);
    }

    /** Uploads the local file localPath as name into the current remote folder. */
    public void upload(String localPath, String name, long size, AtomicBoolean stopper) throws IOException, FTPException {
        cancelled = false;
        if (listener != null) listener.onUploadStarted("", name, size);
        OutputStream out;
        try {
            out = ftp.storeFileStream(name);
        } catch (IOException e) {
            throw closed(e);
        }
        check(out != null);
        boolean stopped;
        try (InputStream in = new BufferedInputStream(new FileInputStream(localPath), bufferSize)) {
            stopped = copy(in, out, name, stopper);
        } catch (IOException e) {
            out.close();
            finishTransfer(true);
            ftp.deleteFile(name);
            throw e;
        } finally {
            out.close();
        }
        finishTransfer(stopped);
        if (stopped) {
            try {
                ftp.deleteFile(name);
            } catch (IOException e) {
                throw closed(e);
            }
            return;
        }
        if (listener != null) listener.onUploadCompleted("", name);
    }

    /** Returns true when the copy was stopped before the end. */
    private boolean copy(InputStream in, OutputStream out, String name, AtomicBoolean stopper) throws IOException {
        byte[] buff = new byte[bufferSize];
        long total = 0;
        long lastNotified = 0;
        int n;
        while ((n = in.read(buff)) != -1) {
            if (cancelled || (stopper != null && stopper.get())) return true;
            out.write(buff, 0, n);
            total += n;
            if (listener != null && total - lastNotified >= notifyInterval) {
                lastNotified = total;
                listener.onBytesTransferred("", name, total);
            }
        }
        if (listener != null && total != lastNotified) listener.onBytesTransferred("", name, total);
        return false;
    }

    private void finishTransfer(boolean stopped) throws FTPException, FTPConnectionClosedException {
        try {
            boolean ok = ftp.completePendingCommand();
            // a stopped transfer may end with the server's "426 aborted"
            if (!stopped) check(ok || FTPReply.isPositiveCompletion(ftp.getReplyCode()));
        } catch (FTPException e) {
            throw e;
        } catch (IOException e) {
            throw closed(e);
        }
    }
}
