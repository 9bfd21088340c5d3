/*
 * Fills in the superclass's two read hooks. Each hook passes the open RandomAccessFile to one of
 * two helper objects created per instance and returns that helper's b result unchanged.
 */
package audio;

import java.io.IOException;
import java.io.RandomAccessFile;

import mediaextract.audioformats.exceptions.CannotReadException;

public class FileAudioReader extends jc.c_2 {
    private ic.a_2 headerParser = new ic.a_2();
    private ic.b_2 tagParser = new ic.b_2();

    @Override
    protected ec.c_2 a(RandomAccessFile raf) throws IOException, CannotReadException {
        return this.headerParser.b(raf);
    }

    @Override
    protected ec.d_2 b(RandomAccessFile raf) throws IOException, CannotReadException {
        return this.tagParser.b(raf);
    }
}
