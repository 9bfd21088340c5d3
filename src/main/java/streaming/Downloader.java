package streaming;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import model.WebDavFile;
import upload.WebDavClient;

import org.test.flashtest.util.LogUtil;

/**
 * Streams a file of the WebDAV server to a media player on this device: serve offers the file (or,
 * by name, one of files) at getBaseUrl() + "/" + its name; each request GETs it from the asked
 * offset through the session.
 */
public class Downloader extends LocalStreamServer {
    private WebDavClient api;
    private WebDavFile file;
    private List<WebDavFile> files;

    public void serve(WebDavClient api, WebDavFile file, List<WebDavFile> files) {
        this.api = api;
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
            for (WebDavFile f : files) {
                if (f != null && f.getName().equals(name))
                    return f;
            }
        }
        return null;
    }

    @Override
    protected long sizeOf(Object f) {
        return ((WebDavFile) f).getSize();
    }

    @Override
    protected InputStream openRemote(Object f, long offset) throws IOException {
        InputStream in = api.openDownloadStream(((WebDavFile) f).getPath(), offset, null);
        if (in == null)
            throw new IOException("GET " + ((WebDavFile) f).getPath() + " failed");
        return in;
    }
}
