/*
 * Writes text to a file through a BufferedWriter over FileWriter. When that open fails for a file
 * in a second external SD folder, it writes through an OutputStream from LollipopFileUtils
 * instead. write and close act on whichever of the two was set, and close logs failures rather
 * than throwing.
 */
package fileio;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class SafeFileWriter {
    private BufferedWriter writer;
    private OutputStream os;

    public SafeFileWriter(Context context, File lsFile) throws IOException {
        try {
            this.writer = new BufferedWriter(new FileWriter(lsFile));
        } catch (FileNotFoundException e) {
            LogUtil.e(e);
            if (LollipopFileMgr.isSecondExternalSDFolder(context, lsFile.getParentFile().getAbsolutePath())) {
                this.os = LollipopFileUtils.getOutputStreamForFileCopy(context, lsFile);
            }
            // No stream on either path means the original FileNotFoundException is rethrown.
            if (this.os == null) {
                throw e;
            }
        }
    }

    public void close() {
        BufferedWriter bufferedWriter = this.writer;
        if (bufferedWriter != null) {
            try {
                bufferedWriter.close();
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
        OutputStream outputStream = this.os;
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e2) {
                LogUtil.e(e2);
            }
        }
    }

    public void write(String text) throws IOException {
        BufferedWriter bufferedWriter = this.writer;
        if (bufferedWriter != null) {
            bufferedWriter.write(text);
        }
        OutputStream outputStream = this.os;
        if (outputStream != null) {
            // getBytes uses the platform default charset, the same one FileWriter uses, so both
            // paths encode the text alike.
            outputStream.write(text.getBytes());
        }
    }
}
