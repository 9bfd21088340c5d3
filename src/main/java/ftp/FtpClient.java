package ftp;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.nornevio.com.enterprisedt.net.ftp.FTPException;

/**
 * An FTP client over commons-net: the server and login set before connect, then the folder
 * commands, listings and file transfers of one session (its FtpTransfer, getConnection()).
 * Passive mode is used, so it works from behind NAT.
 */
public class FtpClient {
    private String remoteHost;
    private int remotePort = 21;
    private String userName;
    private String password;
    private String controlEncoding = "UTF-8";
    private FileType contentType = FileType.BINARY;
    private final FtpTransfer connection = new FtpTransfer();
    private final AdvancedSettings advancedSettings = new AdvancedSettings();
    private final TransferSettings transferSettings = new TransferSettings();

    public class AdvancedSettings {
        /** Bytes between two onBytesTransferred calls. */
        public void setNotifyInterval(int bytes) {
            connection.notifyInterval = bytes;
        }

        public void setBufferSize(int bytes) {
            connection.bufferSize = bytes;
            connection.ftp.setBufferSize(bytes);
        }
    }

    public class TransferSettings {
        public void setContentType(FileType type) throws IOException {
            contentType = type;
            if (connection.ftp.isConnected()) {
                connection.ftp.setFileType(type == FileType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
            }
        }
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setControlEncoding(String controlEncoding) {
        this.controlEncoding = controlEncoding;
    }

    public void setTransferListener(final TransferListener listener) {
        connection.listener = listener;
        connection.ftp.addProtocolCommandListener(new ProtocolCommandListener() {
            @Override
            public void protocolCommandSent(ProtocolCommandEvent event) {
                String msg = event.getMessage().trim();
                // the password is not shown in the log
                if ("PASS".equalsIgnoreCase(event.getCommand())) msg = "PASS ********";
                listener.onCommandSent("", msg);
            }

            @Override
            public void protocolReplyReceived(ProtocolCommandEvent event) {
                listener.onReplyReceived("", event.getMessage().trim());
            }
        });
    }

    public AdvancedSettings getAdvancedSettings() {
        return advancedSettings;
    }

    public TransferSettings getTransferSettings() {
        return transferSettings;
    }

    public FtpTransfer getConnection() {
        return connection;
    }

    /** Connects and logs in (anonymously when no user name is set). */
    public void connect() throws IOException, FTPException {
        connection.ftp.setControlEncoding(controlEncoding);
        connection.ftp.connect(remoteHost, remotePort);
        if (!FTPReply.isPositiveCompletion(connection.ftp.getReplyCode())) {
            FtpReply reply = new FtpReply(String.valueOf(connection.ftp.getReplyCode()), connection.ftp.getReplyString());
            connection.ftp.disconnect();
            throw new FTPException(reply);
        }
        String user = userName == null || userName.length() == 0 ? "anonymous" : userName;
        if (!connection.ftp.login(user, password == null ? "" : password)) {
            FtpReply reply = new FtpReply(String.valueOf(connection.ftp.getReplyCode()), connection.ftp.getReplyString());
            connection.ftp.disconnect();
            throw new FTPException(reply);
        }
        connection.ftp.enterLocalPassiveMode();
        connection.ftp.setFileType(contentType == FileType.ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE);
    }

    public boolean isConnected() {
        return connection.ftp.isConnected();
    }

    public void disconnect() throws IOException {
        if (!connection.ftp.isConnected()) return;
        try {
            connection.ftp.logout();
        } catch (IOException e) {
            // the session ends below in any case
        } finally {
            connection.ftp.disconnect();
        }
    }

    /** Lists a remote folder, relative to the current one or absolute. */
    public FtpFile[] listFiles(String path) throws IOException, FTPException {
        org.apache.commons.net.ftp.FTPFile[] entries;
        String parent;
        int listCode;
        String listReply;
        try {
            entries = connection.ftp.listFiles(path);
            listCode = connection.ftp.getReplyCode();
            listReply = connection.ftp.getReplyString();
            parent = connection.ftp.printWorkingDirectory();
        } catch (IOException e) {
            throw FtpTransfer.closed(e);
        }
        if (!FTPReply.isPositiveCompletion(listCode)) {
            throw new FTPException(new FtpReply(String.valueOf(listCode), listReply));
        }
        if (!".".equals(path) && path != null && path.length() > 0) {
            parent = path.startsWith("/") ? path : (parent.endsWith("/") ? parent : parent + "/") + path;
        }
        FtpFile[] files = new FtpFile[entries.length];
        for (int i = 0; i < entries.length; i++) {
            files[i] = new FtpFile(entries[i], parent);
        }
        return files;
    }

    public void changeDirectory(String dir) throws FTPConnectionClosedException, FTPException {
        connection.changeDir(dir);
    }

    public void changeToParentDirectory() throws FTPConnectionClosedException, FTPException {
        connection.changeDirUp();
    }

    public String getRemoteDirectory() throws FTPConnectionClosedException, FTPException {
        return connection.currentDir();
    }

    public void createDirectory(String dir) throws FTPConnectionClosedException, FTPException {
        connection.makeDir(dir);
    }

    public void rename(String from, String to) throws FTPConnectionClosedException, FTPException {
        try {
            if (!connection.ftp.rename(from, to)) {
                throw new FTPException(new FtpReply(String.valueOf(connection.ftp.getReplyCode()), connection.ftp.getReplyString()));
            }
        } catch (FTPException e) {
            throw e;
        } catch (IOException e) {
            throw FtpTransfer.closed(e);
        }
    }

    /** Downloads the remote file name of the current folder into localDir/name. */
    public void downloadFile(String localDir, String name, long size, AtomicBoolean cancel) throws IOException, FTPException {
        connection.download(localDir, name, size, cancel);
    }

    /** Stops the transfer under way at its next block. */
    public void cancelAllTransfers() {
        connection.cancelled = true;
    }

    /**
     * Opens the remote file at path from byte offset on a second session with this client's
     * server and login (the first one stays free for the folder commands). Closing the stream
     * ends that session.
     */
    public java.io.InputStream openStream(String path, long offset) throws IOException, FTPException {
        final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
        ftp.setControlEncoding(controlEncoding);
        ftp.connect(remoteHost, remotePort);
        String user = userName == null || userName.length() == 0 ? "anonymous" : userName;
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password == null ? "" : password)) {
            FtpReply reply = new FtpReply(String.valueOf(ftp.getReplyCode()), ftp.getReplyString());
            ftp.disconnect();
            throw new FTPException(reply);
        }
        java.io.InputStream in;
        try {
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.setRestartOffset(offset);
            in = ftp.retrieveFileStream(path);
        } catch (IOException e) {
            ftp.disconnect();
            throw e;
        }
        if (in == null) {
            FtpReply reply = new FtpReply(String.valueOf(ftp.getReplyCode()), ftp.getReplyString());
            ftp.disconnect();
            throw new FTPException(reply);
        }
        return new java.io.FilterInputStream(in) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    ftp.disconnect();
                }
            }
        };
    }
}
