/*
 * Gives read, write, seek and length access to a file, using a RandomAccessFile opened in "rw"
 * mode when possible. If that open fails and the parent folder is a second external SD folder, it
 * opens the file through a DocumentFile and the content resolver instead. It then works on a
 * FileChannel over the resulting descriptor. In that mode the class keeps its own position, and it
 * swaps between an input-stream channel and an output-stream channel on the same descriptor,
 * depending on whether the call is a read or a write.
 */
package fileio;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class FallbackRandomAccessFile {
    private FileChannel channel;
    private RandomAccessFile file;
    /**
     * True while channel is the read-side channel from FileInputStream, and false after a write
     * has swapped in a FileOutputStream channel.
     */
    private boolean fallbackMode;
    private ParcelFileDescriptor fd;
    /**
     * Used only in channel mode, where it starts at 0.
     */
    private long position;

    public FallbackRandomAccessFile(Context context, File lsFile) throws FileNotFoundException {
        try {
            this.file = new RandomAccessFile(lsFile, "rw");
        } catch (FileNotFoundException e) {
            this.file = null;
            if (LollipopFileMgr.isSecondExternalSDFolder(context, lsFile.getParentFile().getAbsolutePath())) {
                DocumentFile docOfFile = LollipopFileUtils.getDocumentFile(context, lsFile, false, false, LollipopFileUtils.Command.CREATE_FILE);
                this.fd = context.getContentResolver().openFileDescriptor(docOfFile.getUri(), "rw");
                // Channel mode starts with a read-side channel.
                this.channel = new FileInputStream(this.fd.getFileDescriptor()).getChannel();
                this.fallbackMode = true;
            }
            // A null channel here means no fallback was possible, so the original
            // FileNotFoundException is rethrown.
            if (this.channel == null) {
                throw e;
            }
        }
    }

    public void close() {
        // With a RandomAccessFile the method returns right after closing it. In every branch,
        // close failures are logged rather than thrown.
        if (this.file != null) {
            try {
                this.file.close();
                return;
            } catch (IOException e) {
                LogUtil.e(e);
                return;
            }
        }
        try {
            if (this.fd != null) {
                this.fd.close();
            }
        } catch (Exception e2) {
            LogUtil.e(e2);
        }
        try {
            if (this.channel != null) {
                this.channel.close();
            }
        } catch (IOException e3) {
            LogUtil.e(e3);
        }
    }

    public long getPosition() throws IOException {
        if (this.file != null) {
            return this.file.getFilePointer();
        }
        return this.position;
    }

    public long getLength() throws IOException {
        if (this.file != null) {
            return this.file.length();
        }
        return this.channel.size();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (this.file != null) {
            return this.file.read(b, off, len);
        }
        // Swaps to a read channel when the previous call was a write.
        if (!this.fallbackMode) {
            try {
                this.channel.close();
                this.channel = new FileInputStream(this.fd.getFileDescriptor()).getChannel();
                this.fallbackMode = true;
            } catch (IOException ioe) {
                LogUtil.e(ioe);
            }
        }
        try {
            // The channel may have been replaced since the last call, so the tracked position is
            // applied before every read and taken back afterwards: seek(100) followed by a 20-byte
            // read leaves position at 120.
            this.channel.position(this.position);
            int rslt = this.channel.read(ByteBuffer.wrap(b, off, len));
            this.position = this.channel.position();
            return rslt;
        } catch (IOException ioe2) {
            LogUtil.e(ioe2);
            // Errors are logged and rethrown so they are not taken for end of stream.
            throw ioe2;
        }
    }

    public void seek(long pos) throws IOException {
        if (this.file != null) {
            this.file.seek(pos);
        } else {
            // In channel mode seek only records the offset, which takes effect at the next read or
            // write.
            this.position = pos;
        }
    }

    public int write(byte[] b, int off, int len) throws IOException {
        if (this.file != null) {
            this.file.write(b, off, len);
            // RandomAccessFile.write writes all len bytes or throws, so len is the byte count.
            return len;
        }
        // Swaps to a write channel when the previous call was a read.
        if (this.fallbackMode) {
            try {
                this.channel.close();
                this.channel = new FileOutputStream(this.fd.getFileDescriptor()).getChannel();
                this.fallbackMode = false;
            } catch (IOException ioe) {
                LogUtil.e(ioe);
            }
        }
        try {
            this.channel.position(this.position);
            int rslt = this.channel.write(ByteBuffer.wrap(b, off, len));
            this.position = this.channel.position();
            return rslt;
        } catch (IOException ioe2) {
            LogUtil.e(ioe2);
            // Write failures are also logged and rethrown.
            throw ioe2;
        }
    }

    public final void writeByte(byte v) throws IOException {
        write(new byte[]{v}, 0, 1);
    }
}
