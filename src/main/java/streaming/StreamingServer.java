package streaming;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import ftp.FtpClient;
import ftp.FtpFile;

import org.test.flashtest.util.LogUtil;

/**
 * Streams a file of the FTP server to a media player on this device: start serves the file (or,
 * by name, one of files) at getBaseUrl() + "/" + its name; each request reads it from the asked
 * offset on its own session of the client's server.
 */
public class StreamingServer extends LocalStreamServer {
    private FtpClient client;
    private FtpFile file;
    private List<FtpFile> files;

    public void start(FtpClient client, FtpFile file, List<FtpFile> files) {
        this.client = client;
        this.file = file;
        this.files = files;
        try {
            listen();
        } catch (IOException e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected Object find(String name) {
        if (file != null && file.getName().equals(name))
            return file;
        if (files != null) {
            for (FtpFile f : files) {
                if (f != null && f.getName().equals(name))
                    return f;
            }
        }
        return null;
    }

    @Override
    protected long sizeOf(Object f) {
        return ((FtpFile) f).getSize();
    }

    @Override
    protected InputStream openRemote(Object f, long offset) throws IOException {
        FtpFile ftpFile = (FtpFile) f;
        String parent = ftpFile.getParent() != null ? ftpFile.getParent() : "";
        String path = parent.endsWith("/") ? parent + ftpFile.getName() : parent + "/" + ftpFile.getName();
        try {
            return client.openStream(path, offset);
        } catch (org.nornevio.com.enterprisedt.net.ftp.FTPException e) {
            throw new IOException(e.getMessage());
        }
    }
}
