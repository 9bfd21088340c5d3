package decorder.scapDec;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class FileDescriptorUtil {

    /**
     * Opens the file, duplicates its descriptor into a ParcelFileDescriptor, and reads the int
     * through the FileDescriptor method getInt$, found by reflection. The finally block always
     * closes the stream and closes the duplicate unless it was detached. On success only the
     * duplicate stays open, and the caller now owns it.
     */
    public static int getFileDescId(File f) {
        int fd = -1;
        FileInputStream fis = null;
        ParcelFileDescriptor pfd = null;
        try {
            fis = new FileInputStream(f);
            pfd = ParcelFileDescriptor.dup(fis.getFD());
            FileDescriptor fileDescriptor = pfd.getFileDescriptor();
            Class<?> clazz = FileDescriptor.class;
            Method mGetInt = clazz.getDeclaredMethod("getInt$");
            Object ret = mGetInt.invoke(fileDescriptor);
            if (ret != null && ret instanceof Integer) {
                fd = (Integer) ret;
                // Detaching keeps the duplicate open once the ParcelFileDescriptor is dropped, and
                // clearing pfd stops the finally block from closing it.
                pfd.detachFd();
                pfd = null;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            try {
                if (pfd != null) {
                    pfd.close();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return fd;
    }

    public static int getFileDescriptor(String path) {
        int fd = -1;
        if (StringUtils.isNotNull(path)) {
            if (path.startsWith("/")) {
                if (path.length() > 1) {
                    path = path.substring(1);
                }
            }
            if (path.startsWith("file:///") || path.startsWith("content://")) {
                int index = path.lastIndexOf("|");
                if (index > 0) {
                    path = path.substring(0, index);
                }
                try {
                    Uri uri = Uri.parse(path);
                    if ("file".equalsIgnoreCase(uri.getScheme())) {
                        String fdstr = path.substring(8).trim();
                        if (fdstr.length() > 0) {
                            try {
                                return Integer.parseInt(fdstr);
                            } catch (Exception e) {
                                LogUtil.e(e);
                            }
                        }
                        File f = new File(uri.getPath());
                        if (f.exists()) {
                            fd = getFileDescId(f);
                        }
                    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                        ImageViewerApp app = ImageViewerApp.getInstance();
                        ContentResolver resolver = app.getContentResolver();
                        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r");
                        // The detached descriptor is returned as is and stays open for the caller;
                        // a null result or failure from openFileDescriptor is caught below and
                        // yields -1.
                        return pfd.detachFd();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }
        return fd;
    }

}
