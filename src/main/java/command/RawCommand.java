package command;

import java.io.IOException;
import java.io.Writer;

/**
 * A command whose output is passed on unchanged (a file's bytes from "cat"). It ends when the
 * expected number of bytes has arrived; with nothing expected it ends once written.
 */
public class RawCommand extends Command {
    protected final long expectedSize;
    public long bytesRead = 0;

    public RawCommand(int id, long expectedSize, String[] commands) {
        super(id, commands);
        this.expectedSize = expectedSize;
    }

    @Override
    public void appendOutput(byte[] buff, int offset, int length, boolean lastChunk) {
        bytesRead += length;
        if (bytesRead >= expectedSize) {
            finish(true);
        }
    }

    @Override
    public void write(Writer out) throws IOException {
        super.write(out);
        if (expectedSize <= 0) {
            out.flush();
            finish(true);
        }
    }
}
