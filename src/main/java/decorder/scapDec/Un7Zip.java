/*
 * Java bridge to the native 7za library: static wrappers for extracting and listing 7z and zip
 * archives, natives for archiving, and static callbacks that fan file and progress events out to
 * registered ISevenNotify listeners. The static initializer loads the library. If loading fails it
 * sets gLoadLibFail and posts an error toast to the main thread, and then each *Task wrapper
 * returns without entering native code. The class also has helpers for deleting, opening and
 * creating files on the second external SD card.
 */
package decorder.scapDec;

import android.content.ContentResolver;
import android.os.ParcelFileDescriptor;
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
import org.test.flashtest.zip.seven.ISevenNotify;

/**
 * 7zJNI正常的進入點class
 */
public class Un7Zip {
    /**
     * Result codes from the native calls; the wrappers reuse RESULT_KFATAL_ERROR (2) when the
     * library failed to load.
     */
    public static final int RESULT_KUSER_ERROR = 7;
    public static final int RESULT_KMEMORY_ERROR = 8;
    public static final int RESULT_KNOPASSWORD_ERROR = 20;
    public static final int RESULT_KINVALIDPASSWORD_ERROR = 21;
    public static final int RESULT_KUSERBREAK = 255;
    public static final int RESULT_KWARNING = 1;
    public static final int RESULT_KFATAL_ERROR = 2;
    public static final int RESULT_KSUCCESS = 0;
    /**
     * Set only by the static initializer; each *Task wrapper checks it, since calling a native
     * method whose library never loaded throws UnsatisfiedLinkError.
     */
    private static boolean gLoadLibFail = false;
    private static String TAG = "7zaJNI"; //$NON-NLS-1$
    /**
     * Shared static list read by the on* callbacks; Vector synchronizes each single call, and
     * addListener keeps duplicates out.
     */
    public static Vector<ISevenNotify> listeners = new Vector<ISevenNotify>();

    /**
     * The two private natives can be reached only through their *Task wrappers, which check
     * gLoadLibFail first.
     */
    private static native int extract7Zip(String archiveFullPathName,
                                          String targetDirPath, String charset, int openmodel);

    private static native int extract7ZipPassword(String archiveFullPathName,
                                                  String targetDirPath, String strPasswd, String charset,
                                                  int openmodel);

    /**
     * From here the natives are public, so callers can also invoke them without a *Task wrapper.
     */
    public static native int list7Zip(String archiveFullPathName,
                                      String targetDirPath, String charset, int openmodel);

    public static native int extractZip(String archiveFullPathName,
                                        String targetDirPath,
                                        String charset,
                                        String password);

    public static native int extractZipPassword2(String archiveFullPathName,
                                                 String targetDirPath,
                                                 String charset,
                                                 String password,
                                                 String file);

    /**
     * Takes its own ISevenNotify object as a parameter, separate from the static listener list.
     */
    public static native int archiveZipPassword(String targetDirPath,
                                                String archivename,
                                                String charset,
                                                String password,
                                                String option,
                                                String targetpath,
                                                String mastpath_archiveExt,
                                                String fileDesc,
                                                String tempDir,
                                                ISevenNotify notify);

    public static native int archive7ZipPassword(String targetDirPath,
                                                 String archivename,
                                                 String charset,
                                                 String password,
                                                 String option,
                                                 String targetPath);

    public static native int archive7ZipPassword2(String targetDirPath,
                                                  String archivename,
                                                  String charset,
                                                  String password,
                                                  String option,
                                                  String targetPath,
                                                  String fileDesc,
                                                  String tempDir);

    public static native int a7za_print_usage();


    public static native int cancel();

    public static native int getProgressValue();

    public static native int listZip(String archiveFullPathName,
                                     String targetDirPath,
                                     String charset,
                                     String password);

    public static native int selArrExtract(String archiveFullPathName,
                                           String targetDirPath,
                                           String charset,
                                           String password,
                                           int openmodel,
                                           long selindex[],
                                           int selcount);

    public static native int selArrZipExtract(String archiveFullPathName,
                                              String targetDirPath,
                                              String charset,
                                              String password,
                                              String file,
                                              long selindex[],
                                              int selcount);


    static {
        try {
            // Loading runs once when the class is initialized, before any wrapper or native call
            // here.
            System.loadLibrary("7za"); //$NON-NLS-1$
        } catch (UnsatisfiedLinkError e) {
            // The flag is set before the toast is posted, so the wrappers fail fast even if the
            // toast itself later throws.
            gLoadLibFail = true;
            LogUtil.e(e);

            // The toast is posted to the main handler because class initialization may happen on
            // any thread, and a Toast needs a thread with a Looper.
            ImageViewerApp.instance.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String msg = ImageViewerApp.instance.getString(R.string.error_failed_to_load_7zip_so);
                        // 어떤 Cpu는 7za.so에서 지원되지 않는 cpu일때는 loading에서 exception이 발생한다.
                        if (Util.isX86Cpu()) {
                            msg += "\n" + ImageViewerApp.instance.getString(R.string.error_not_support_x86_7zip_so);
                        }
                        ToastUtil.show(ImageViewerApp.instance, msg, Toast.LENGTH_SHORT);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            });
        }
    }

    /**
     * Calls through only when the library loaded, otherwise returns RESULT_KFATAL_ERROR (2); every
     * wrapper below follows this pattern with its own native.
     */
    public static int extract7ZipTask(String archiveFullPathName, String targetDirPath, String charset, int openmodel) {
        if (!gLoadLibFail) {
            return extract7Zip(archiveFullPathName, targetDirPath, charset, openmodel);
        } else {
            return RESULT_KFATAL_ERROR;
        }
    }

    public static int extract7ZipPasswordTask(String archiveFullPathName, String targetDirPath, String strPasswd, String charset, int openmodel) {
        if (!gLoadLibFail) {
            return extract7ZipPassword(archiveFullPathName, targetDirPath, strPasswd, charset, openmodel);
        } else {
            return RESULT_KFATAL_ERROR;
        }
    }

    public static int list7ZipTask(String archiveFullPathName, String targetDirPath, String charset, int openmodel) {
        if (!gLoadLibFail) {
            return list7Zip(archiveFullPathName, targetDirPath, charset, openmodel);
        } else {
            return RESULT_KFATAL_ERROR;
        }
    }

    public static int extractZipTask(String archiveFullPathName, String targetDirPath, String charset, String password) {
        if (!gLoadLibFail) {
            return extractZip(archiveFullPathName, targetDirPath, charset, password);
        } else {
            return RESULT_KFATAL_ERROR;
        }
    }

    public static int extractZipPassword2Task(String archiveFullPathName, String targetDirPath, String charset, String password, String file) {
        if (!gLoadLibFail) {
            return extractZipPassword2(archiveFullPathName, targetDirPath, charset, password, file);
        } else {
            return RESULT_KFATAL_ERROR;
        }
    }

    public static int listZipTask(String archiveFullPathName, String targetDirPath, String charset, String password) {
        if (!gLoadLibFail) {
            return listZip(archiveFullPathName, targetDirPath, charset, password);
        } else {
            return RESULT_KFATAL_ERROR;
        }
    }

    /**
     * With no library this returns 0, the value of RESULT_KSUCCESS, so a cancel then looks
     * successful rather than failed.
     */
    public static int cancelTask() {
        if (!gLoadLibFail) {
            return cancel();
        } else {
            return 0;
        }
    }

    /**
     * The selection array and count are passed unchanged to the native call; this wrapper adds
     * only the load check.
     */
    public static int selArrExtractTask(String archiveFullPathName,
                                        String targetDirPath,
                                        String charset,
                                        String password,
                                        int openmodel,
                                        long selindex[],
                                        int selcount) {
        if (!gLoadLibFail) {
            return selArrExtract(archiveFullPathName,
                    targetDirPath,
                    charset,
                    password,
                    openmodel,
                    selindex,
                    selcount);
        } else {
            return RESULT_KFATAL_ERROR;
        }

    }

    public static int selArrZipExtractTask(String archiveFullPathName,
                                           String targetDirPath,
                                           String charset,
                                           String password,
                                           String file,
                                           long selindex[],
                                           int selcount) {
        if (!gLoadLibFail) {
            return selArrZipExtract(archiveFullPathName,
                    targetDirPath,
                    charset,
                    password,
                    file,
                    selindex,
                    selcount);
        } else {
            return RESULT_KFATAL_ERROR;
        }

    }


    /**
     * Writes each string of the array as its own debug log line; nothing reaches the listeners.
     */
    public static void notifyStatus(String[] str) {
        for (int i = 0; i < str.length; i++) {
            LogUtil.d(TAG, str[i]);
        }
    }

    public static void onNotifyValue(String str) {
        LogUtil.d(TAG, str);
    }

    /**
     * The total count is logged and then delivered to each listener through onError(cnt).
     */
    public static void onTotalFileCnt(int cnt) {
        LogUtil.d(TAG, "onTotalFileCnt: " + cnt);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onError(cnt);
        }
    }

    /**
     * idx is accepted but not forwarded; listeners receive only the name.
     */
    public static void onFileStart(String name, int idx) {
        LogUtil.d(TAG, "onFileStart: " + name);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFileStart(name);
        }
    }

    /**
     * Mirrors onFileStart: the name is logged and then passed to each listener's onFileEnd, and
     * idx is dropped.
     */
    public static void onFileEnd(String name, int idx) {
        LogUtil.d(TAG, "onFileEnd: " + name);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFileEnd(name);
        }
    }

    /**
     * Progress goes straight to the listeners without logging, unlike the file events.
     */
    public static void onProgressUpdate(int percent) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onProgress(percent);
        }
    }

    /**
     * fileinfoarray must be non-null, since its length is logged before the listeners get the
     * array.
     */
    public static void onFileInfoList(String[] fileinfoarray) {
        LogUtil.d(TAG, "onFileInfoList: " + fileinfoarray.length);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onFilesListed(fileinfoarray);
        }
    }

    /**
     * The contains check stops a listener from being added twice, which would make it receive
     * every event twice.
     */
    public static void addListener(ISevenNotify notify) {
        if (!listeners.contains(notify)) {
            listeners.add(notify);
        }
    }

    /**
     * Vector.remove drops the first matching entry; since addListener prevents duplicates, that is
     * the only one.
     */
    public static void removeListener(ISevenNotify notify) {
        listeners.remove(notify);
    }

    public static void clearListener() {
        listeners.clear();
    }

    /**
     * Returns true when nothing exists at path. On the second external SD card the file or folder
     * is deleted and the result of that delete is returned. Any other path, or an exception
     * during the check, returns false.
     */
    public static boolean deleteFile(String path) {
        File tempFile = new File(path);

        if (!tempFile.exists()) {
            return true;
        }

        try {
            if (LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, path)) {
                File f = new File(path);
                // A plain File.delete is tried first; only if it fails does the DocumentFile route
                // (looked up with the RENAME command) run, and its delete result is returned.
                if (f.delete()) {
                    return true;
                }
                DocumentFile documentFile = LollipopFileUtils.getDocumentFile(ImageViewerApp.instance, f, f.isDirectory(), true, LollipopFileUtils.Command.RENAME);
                return documentFile != null && documentFile.delete();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return false;
    }


    /**
     * Same as the two-argument form with renameTest false, so the DocumentFile lookup uses
     * CREATE_FILE.
     */
    public static int getFileDescriptor(String path) {
        return getFileDescriptor(path, false);
    }

    /**
     * Returns a detached descriptor that stays open for the caller, or -1. Paths on the second
     * external SD card are opened "rw" through a DocumentFile, and all other paths go to
     * FileDescriptorUtil.getFileDescriptor. Exceptions are logged and yield -1.
     */
    public static int getFileDescriptor(String path, boolean renameTest) {
        int fd = -1;
        try {
            // second external sd card의 파일은 DocumentFile을 통해 연다.
            if (LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, path)) {
                try {
                    File f = new File(path);
                    // An existing directory returns -1 here, since fd has not changed.
                    if (f.exists() && f.isDirectory()) {
                        return fd;
                    }

                    DocumentFile documentFile = null;
                    // CREATE_FILE is the default lookup command; renameTest switches it to RENAME.
                    LollipopFileUtils.Command policy = LollipopFileUtils.Command.CREATE_FILE;
                    if (renameTest) {
                        policy = LollipopFileUtils.Command.RENAME;
                    }
                    documentFile = LollipopFileUtils.getDocumentFile(ImageViewerApp.instance, new File(path), false, true, policy);
                    ContentResolver resolver = ImageViewerApp.instance.getContentResolver();
                    // If getDocumentFile returns null, getUri throws; the exception is caught and
                    // logged, and -1 comes back.
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(documentFile.getUri(), "rw");
                    fd = pfd.detachFd();
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            } else {
                fd = FileDescriptorUtil.getFileDescriptor(path);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return fd;
    }

    /**
     * True if the directory already exists. Otherwise only second-SD paths are created, through
     * LollipopFileUtils.mkdir, and any other path returns false without an attempt to create it.
     */
    public static boolean createFolder(String path) {
        File f = new File(path);
        if (f.exists() && f.isDirectory()) {
            return true;
        }

        // second external sd card에는 LollipopFileUtils로 폴더를 만든다.
        if (LollipopFileMgr.isSecondExternalSDFolder(ImageViewerApp.instance, path)) {
            try {
                if (LollipopFileUtils.mkdir(ImageViewerApp.instance, new File(path))) {
                    return true;
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return false;
    }
}
