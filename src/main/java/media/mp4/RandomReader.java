/*
 * A byte source with seeking, positioned reads, a current position and closing.
 */
package media.mp4;

import java.io.IOException;

public interface RandomReader {
    void seek(long position) throws IOException;

    byte[] readBytes(int count) throws IOException;

    void close() throws IOException;

    long getPosition() throws IOException;
}
