/*
 * Shared base for subtitle formats that encodes a finished text body in the named charset and
 * writes it to a file, closing the stream even if writing fails.
 */
package app.subtitles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class AbstractSubtitleFormat implements org.lordevia.SubtitleFormat {

    protected void writeFile(String encoding, File file, String body) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            fileOutputStream.write(body.getBytes(encoding));
        } finally {
            fileOutputStream.close();
        }
    }
}
