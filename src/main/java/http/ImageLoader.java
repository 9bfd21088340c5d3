package http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.simpleframework.http.Part;

/**
 * One part of a multipart request body (an uploaded file or a form field).
 */
public class ImageLoader {
    private final Part part;

    public ImageLoader(Part part) {
        this.part = part;
    }

    public boolean isFile() {
        return part.isFile();
    }

    public String getFileName() {
        return part.getFileName();
    }

    public InputStream getInputStream() throws IOException {
        return part.getInputStream();
    }

    /**
     * The file the part is buffered in; the Simple framework keeps it to itself, so there is none.
     */
    public File getTempFile() {
        return null;
    }
}
