package archive;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.test.flashtest.util.LogUtil;

/**
 * Tells whether an executable carries an archive that the 7-Zip preview opens (a self-extracting
 * 7z or RAR): it looks for the 7z or RAR signature in the file after its first bytes.
 */
public class ArchiveVerifier {
    private static final byte[] SIG_7Z = { '7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C };
    private static final byte[] SIG_RAR = { 'R', 'a', 'r', '!', 0x1A, 0x07 };

    private final String path;

    public ArchiveVerifier(String path) {
        this.path = path;
    }

    public boolean isExecutable() {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(path));
            int m7z = 0, mRar = 0;
            int b;
            while ((b = in.read()) != -1) {
                m7z = advance(SIG_7Z, m7z, (byte) b);
                mRar = advance(SIG_RAR, mRar, (byte) b);
                if (m7z == SIG_7Z.length || mRar == SIG_RAR.length) {
                    return true;
                }
            }
        } catch (IOException e) {
            LogUtil.e(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return false;
    }

    /** The matched length after byte b; the signatures repeat no prefix, so a miss restarts at b. */
    private static int advance(byte[] sig, int matched, byte b) {
        if (sig[matched] == b) {
            return matched + 1;
        }
        return sig[0] == b ? 1 : 0;
    }
}
