/*
 * Java bridge to the native egg library: static wrappers that extract all or selected entries,
 * list entries, and cancel, plus callbacks that forward file and progress events to registered
 * ExtractCallback listeners. The static initializer loads the library. If loading fails it sets
 * gLoadLibFail and posts an error toast to the main thread. Each *Task wrapper then skips native
 * code and returns RESULT_ERROR (-1), or null for getFileInfoListTask. Helpers create folders and
 * open descriptors on the second external SD card.
 */
package decorder.scapDec;

import android.content.ContentResolver;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.Vector;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.lollipop.LollipopFileMgr;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

import app.archive.ExtractCallback;

public class UnEgg {
    /**
     * Result codes; RESULT_ERROR (-1) is what every int-returning wrapper gives back when the
     * library is missing.
     */
    public static final int Result_Success = 0;
    public static final int Result_Skip = 1;
    public static final int Result_NeedMoreStream = 18;
    public static final int Result_NoPassword = 19;
    public static final int Result_InvaildPassword = 20;
    public static final int RESULT_ERROR = -1;
    /**
     * Shared static listener list read by the on* callbacks; addListener keeps each callback in it
     * at most once.
     */
    public static Vector<ExtractCallback> listeners = new Vector<ExtractCallback>();
    /**
     * Set only when the library fails to load; each *Task wrapper checks it before any native
     * call.
     */
    private static boolean gLoadLibFail = false;

    public static native int extract(String strPathEgg, String strPathOut, String strCharSet, String strPass);

    public static native int selExtract(String strPathEgg, String strPathOut, String strCharSet, String strPass, int listIndex);

    public static native int selArrExtract(String strPathEgg, String strPathOut, String strCharSet, String strPass, long arrayIndex[], int listCnt);

    public static native int printList(String strPathEgg, int[] size);

    public static native String[] getFileInfoList(String strPathEgg);

    public static native int cancel();

    static {
        try {
            System.loadLibrary("egg");
        } catch (UnsatisfiedLinkError e) {
            gLoadLibFail = true;
            LogUtil.e(e);

            // The toast is posted to the main handler because class initialization may run on any
            // thread, and a Toast needs a Looper thread.
            ImageViewerApp.instance.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_egg_so);
                        // 어떤 Cpu는 egg.so에서 지원되지 않는 cpu일때는 loading에서 exception이 발생한다.
                        if (Util.isX86Cpu()) {
                            msg += "\n" + ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so);
                        }
                        ToastUtil.show(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            });

            String msg = e.getMessage();
            if (msg == null) {
                msg = "";
            }
            new Exception(msg);
        }
    }

    /**
     * Calls the native extract only if the library loaded; the wrappers below all use this check.
     */
    public static int extractTask(String strPathEgg, String strPathOut, String strCharSet, String strPass) {
        if (!gLoadLibFail) {
            return extract(strPathEgg, strPathOut, strCharSet, strPass);
        } else {
            return RESULT_ERROR;
        }
    }

    public static int selExtractTask(String strPathEgg, String strPathOut, String strCharSet, String strPass, int listIndex) {
        if (!gLoadLibFail) {
            return selExtract(strPathEgg, strPathOut, strCharSet, strPass, listIndex);
        } else {
            return RESULT_ERROR;
        }
    }

    public static int selArrExtractTask(String strPathEgg, String strPathOut, String strCharSet, String strPass, long arrayIndex[], int listCnt) {
        if (!gLoadLibFail) {
            return selArrExtract(strPathEgg, strPathOut, strCharSet, strPass, arrayIndex, listCnt);
        } else {
            return RESULT_ERROR;
        }
    }

    public static int printListTask(String strPathEgg, int[] size) {
        if (!gLoadLibFail) {
            return printList(strPathEgg, size);
        } else {
            return RESULT_ERROR;
        }
    }

    /**
     * Returns null rather than an empty array when the library is missing, so callers must check
     * for null.
     */
    public static String[] getFileInfoListTask(String strPathEgg) {
        if (!gLoadLibFail) {
            return getFileInfoList(strPathEgg);
        } else {
            return null;
        }
    }

    /**
     * Returns -1 with no library, where Un7Zip.cancelTask returns 0 in the same case.
     */
    public static int cancelTask() {
        if (!gLoadLibFail) {
            return cancel();
        } else {
            return RESULT_ERROR;
        }
    }

    /**
     * Logs each string as its own debug line; listeners are not notified.
     */
    public static void notifyStatus(String[] str) {
        for (int i = 0; i < str.length; i++) {
            final String TAG = "UnEgg";
            LogUtil.d(TAG, str[i]);
        }
    }

    /**
     * Logs the name and then forwards it to each listener's onFileStart.
     */
    public static void onFileStart(String name) {
        final String TAG = "UnEgg";
        LogUtil.d(TAG, "onFileStart " + name);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFileStart(name);
        }
    }

    /**
     * End events reach listeners through onFileDone.
     */
    public static void onFileEnd(String name) {
        final String TAG = "UnEgg";
        LogUtil.d(TAG, "onFileEnd " + name);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFileDone(name);
        }
    }

    /**
     * Progress is forwarded to the listeners without logging.
     */
    public static void onProgressUpdate(int percent) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onProgress(percent);
        }
    }

    /**
     * The contains check stops a duplicate registration, which would deliver every event twice.
     */
    public static void addListener(ExtractCallback callback) {
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public static void removeListener(ExtractCallback callback) {
        listeners.remove(callback);
    }

    public static void clearListener() {
        listeners.clear();
    }

    /**
     * Only second-SD paths are handled. The exists check runs only inside that branch, so an
     * existing folder elsewhere still returns false, unlike Un7Zip.createFolder.
     */
    public static boolean createFolder(String path) {
        // second external sd card에는 LollipopFileUtils로 폴더를 만든다.
        if (LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, path)) {
            try {
                File f = new File(path);
                if (f.exists() && f.isDirectory()) {
                    return true;
                }

                if (LollipopFileUtils.mkdir(ImageViewerApp.instance, new File(path))) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return false;
    }

    /**
     * Opens second-SD paths "rw" through a DocumentFile found with CREATE_FILE and returns the
     * detached descriptor. Other paths go to FileDescriptorUtil.getFileDescriptor. Failures on the
     * SD path are logged and return -1.
     */
    public static int getFileDescriptor(String path) {
        int fd = -1;
        // second external sd card의 파일은 DocumentFile을 통해 연다.
        if (LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, path)) {
            try {
                File f = new File(path);
                if (f.exists() && f.isDirectory()) {
                    // An existing directory on the second SD card returns 0 here rather than -1.
                    return 0;
                }
                DocumentFile documentFile = LollipopFileUtils.getDocumentFile(ImageViewerApp.instance, new File(path), false,
                        true, LollipopFileUtils.Command.CREATE_FILE);
                ContentResolver resolver = ImageViewerApp.instance.getContentResolver();
                android.os.ParcelFileDescriptor pfd = resolver.openFileDescriptor(documentFile.getUri(), "rw");
                // The descriptor is detached, so it stays open for the caller after the
                // ParcelFileDescriptor is dropped.
                fd = pfd.detachFd();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else {
            fd = FileDescriptorUtil.getFileDescriptor(path);
        }
        return fd;
    }
}
