/*
 * Implements RandomReader over a file opened read-only on first use. Every operation goes through
 * openFile, which creates the RandomAccessFile lazily and caches it in the file field. close drops
 * that cached handle, so a later call reopens the file from position 0.
 */
package media.mp4;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileRandomReader implements RandomReader {
    private RandomAccessFile file;
    private File sourceFile;

    public FileRandomReader(File file) {
        this.sourceFile = file;
    }

    @Override
    public void seek(long position) throws IOException {
        openFile().seek(position);
    }

    // Reads at most the remaining bytes of the file.
    @Override
    public byte[] readBytes(int count) throws IOException {
        // A non-positive count returns null, not an empty array.
        if (count <= 0) {
            return null;
        }
        RandomAccessFile openFile = openFile();
        long length = openFile.length();
        long filePointer = openFile.getFilePointer();
        long size = 0;
        // Clamps the request to the bytes left: 10 requested with 4 left gives a 4-byte array.
        // With the pointer past the end, remaining is negative and size stays 0.
        long remaining = length - filePointer;
        long requested = (long) count;
        if (requested < remaining) {
            size = requested;
        } else if (remaining >= 0) {
            size = remaining;
        }
        byte[] bytes = new byte[((int) size)];
        openFile.read(bytes);
        return bytes;
    }

    public File getSourceFile() {
        return this.sourceFile;
    }

    @Override
    public void close() throws IOException {
        // On a reader never used, this opens the file only to close it.
        openFile().close();
        this.file = null;
    }

    public RandomAccessFile openFile() throws FileNotFoundException {
        if (this.file == null) {
            this.file = new RandomAccessFile(this.sourceFile, "r");
        }
        return this.file;
    }

    @Override
    public long getPosition() throws IOException {
        return openFile().getFilePointer();
    }
}
