/*
 * Lists and extracts archives through the native UnEgg calls. loadArchiveInfo must succeed first,
 * because it is the only place that sets archivePath; it also records the encrypted flag and the
 * entry count. extract and extractSelected then write into outputDir using password and report the
 * native result code through err_code. A static flag shared by all instances is set under a
 * class-level lock, so a second call returns false while one is running. An output directory that
 * cannot be written is accepted only when it is a secondary external SD folder with access
 * granted.
 */
package app.archive;

import android.content.Context;
import android.os.Environment;

import decorder.scapDec.UnEgg;

import java.io.File;
import java.io.IOException;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class ArchiveExtractor {

    private String archivePath;
    public String outputDir = "";
    public int fileCount = 0;
    public String password = "";
    /**
     * Static, so one running operation blocks every instance; each entry point returns false while
     * it is set.
     */
    private static volatile boolean extracting = false;
    private boolean encrypted = false;

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public boolean loadArchiveInfo(File archiveFile) {
        if (extracting) return false;
        if (archiveFile.exists() && archiveFile.isFile()) {
            this.archivePath = archiveFile.getAbsolutePath();
        } else
            return false;
        // printListTask fills result[0] with 1 when the archive is encrypted and result[1] with
        // its entry count.
        final int[] result = new int[2];
        try {
            int ret = UnEgg.printListTask(archivePath, result);
            // A nonzero native return means the listing failed, so encrypted and fileCount keep
            // their previous values.
            if (ret != 0) { // failed
                extracting = false;
                return false;
            }
            extracting = false;
            encrypted = (result[0] == 1 ? true : false);
            fileCount = result[1];
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        }

        return true;
    }

    public boolean extract(int[] err_code) throws IOException {
        if (extracting) return false;
        File outDir = new File(this.outputDir);
		if (!outDir.exists()) { // Check the output directory
			outDir.mkdirs();
		}
        final Context context = ImageViewerApp.instance;
        // If the directory is still not writable after mkdirs, only a secondary SD folder path
        // continues. When its permission is missing, the permission activity is started and an
        // IOException is thrown, so the caller gets an exception instead of false.
        if (!(outDir.exists() && outDir.isDirectory() && outDir.canWrite())) {
            if (LollipopFileMgr.isSecondExternalSDFolder(context, outDir.getAbsolutePath())) {
                if (!LollipopFileUtils.checkHasRootPermission(context, outDir)) {
                    LollipopFileMgr.startLollipopFileAct(context, outDir);
                    throw new IOException(context.getString(R.string.error_extract_file)); // does not have permissions
                }
            } else {
                return false;
            }
        }
        // The flag is checked again under the lock because the unsynchronized check at the top can
        // race with another thread starting an extraction.
        synchronized (ArchiveExtractor.class) {
            if (extracting) return false;
            extracting = true;
        }
        int ret = UnEgg.extractTask(archivePath, outputDir, password, Environment.getExternalStorageDirectory().getAbsolutePath());
        // err_code needs at least one slot; it receives the native code, where 0 means success.
        err_code[0] = ret;
        if (ret == 0) {
            extracting = false;
            return true;
        } else {
            extracting = false;
            return false;
        }
    }

    public boolean extractSelected(int[] err_code, long[] hdr_offsets) throws IOException {
        if (extracting) return false;
        File outDir = new File(outputDir);
		if (!outDir.exists()) { // Check the output directory
			outDir.mkdirs();
		}
        final Context context = ImageViewerApp.instance;
        if (!(outDir.exists() && outDir.isDirectory() && outDir.canWrite())) {
            if (LollipopFileMgr.isSecondExternalSDFolder(context, outDir.getAbsolutePath())) {
                if (!LollipopFileUtils.checkHasRootPermission(context, outDir)) {
                    LollipopFileMgr.startLollipopFileAct(context, outDir);
                    throw new IOException(context.getString(R.string.error_extract_file)); // does not have permissions
                }
            } else {
                return false;
            }
        }
        synchronized (ArchiveExtractor.class) {
            if (extracting) return false;
            extracting = true;
        }
        // hdr_offsets and its length select which entries are extracted.
        int ret = UnEgg.selArrExtractTask(archivePath, outputDir, password, Environment.getExternalStorageDirectory().getAbsolutePath(), hdr_offsets, hdr_offsets.length);
        err_code[0] = ret;
        // Unlike extract, a native return of 1 also counts as success here.
        if (ret == 0 || ret == 1) {
            extracting = false;
            return true;
        } else {
            extracting = false;
            return false;
        }
    }

    public void release() {
    }

}
