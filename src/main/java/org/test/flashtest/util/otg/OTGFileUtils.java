package org.test.flashtest.util.otg;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

import prefs.AppPrefs;

/**
 * File access on a USB-OTG volume through the document tree that OTGFileActivity stores
 * (OTGFileMgr.PREF_KEY_DOC_TREE_URI): from Android 6 such a volume is listed under /storage but
 * cannot be read or written through java.io.File.
 */
public class OTGFileUtils {

    public static String gPrefKeyDocTreeUri = "";

    public enum Command {
        GET, CREATE_FILE, CREATE_FOLDER, DELETE, RENAME
    }

    private static Uri getTreeUri(Context context) {
        if (TextUtils.isEmpty(gPrefKeyDocTreeUri)) {
            gPrefKeyDocTreeUri = AppPrefs.getStringOr(context, OTGFileMgr.PREF_KEY_DOC_TREE_URI, "");
        }
        if (TextUtils.isEmpty(gPrefKeyDocTreeUri)) {
            return null;
        }
        return Uri.parse(gPrefKeyDocTreeUri);
    }

    /**
     * A path on a removable volume (/storage/XXXX-XXXX or /mnt/media_rw/XXXX-XXXX) whose root
     * java.io.File cannot read, on Android 6 and above.
     */
    public static boolean isMarshMallowOTGPath(String path) {
        if (Build.VERSION.SDK_INT < 23 || TextUtils.isEmpty(path)) {
            return false;
        }
        String rest;
        if (path.startsWith("/storage/")) {
            rest = path.substring("/storage/".length());
        } else if (path.startsWith("/mnt/media_rw/")) {
            rest = path.substring("/mnt/media_rw/".length());
        } else {
            return false;
        }
        int slash = rest.indexOf('/');
        String volume = slash >= 0 ? rest.substring(0, slash) : rest;
        if (volume.length() == 0 || volume.equals("emulated") || volume.equals("self")) {
            return false;
        }
        File volumeRoot = new File(path.substring(0, path.indexOf(volume) + volume.length()));
        return !volumeRoot.canRead();
    }

    /**
     * The file system path of a tree or document Uri of the external storage provider, e.g.
     * content://...tree/1A2B-3C4D%3ADCIM gives /storage/1A2B-3C4D/DCIM.
     */
    public static String getFullPathFromTreeUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String docId;
        try {
            docId = DocumentsContract.isDocumentUri(context, uri) ? DocumentsContract.getDocumentId(uri)
                    : DocumentsContract.getTreeDocumentId(uri);
        } catch (Exception e) {
            docId = LollipopFileUtils.getTreeDocumentId(uri);
        }
        if (docId == null) {
            return null;
        }
        String[] split = docId.split(":", 2);
        String volumeId = split[0];
        String volumePath = LollipopFileUtils.getVolumePath(context, volumeId);
        if (TextUtils.isEmpty(volumePath)) {
            volumePath = "/storage/" + volumeId;
        }
        if (volumePath.endsWith(File.separator)) {
            volumePath = volumePath.substring(0, volumePath.length() - 1);
        }
        String documentPath = split.length > 1 ? split[1] : "";
        if (documentPath.endsWith(File.separator)) {
            documentPath = documentPath.substring(0, documentPath.length() - 1);
        }
        if (documentPath.length() == 0) {
            return volumePath;
        }
        return documentPath.startsWith(File.separator) ? volumePath + documentPath
                : volumePath + File.separator + documentPath;
    }

    /**
     * For a path on a USB drive that the stored tree does not cover, starts the screen that asks the
     * user for the drive's tree (OTGFileActivity) and returns true: the caller stops and is tried
     * again after the grant. False when the path needs no grant or the user has granted it.
     */
    public static boolean didOtgPermStarted(Context context, String path) {
        if (!isMarshMallowOTGPath(path) || checkHasRootPermission(context, new File(path))) {
            return false;
        }
        OTGFileMgr.startMarshFileAct(context);
        return true;
    }

    public static boolean checkHasRootPermission(Context context, File targetFile) {
        Uri treeUri = getTreeUri(context);
        if (treeUri == null || targetFile == null) {
            return false;
        }
        String rootPath = getFullPathFromTreeUri(context, treeUri);
        String targetPath = targetFile.getAbsolutePath();
        return rootPath != null && (targetPath.equals(rootPath) || targetPath.startsWith(rootPath + File.separator));
    }

    /**
     * Walks the stored tree down to the file; for the create commands a missing last segment is
     * created (and missing folders on the way when createDirectories is set).
     */
    public static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory, boolean createDirectories, Command type) {
        if (file instanceof OtgFile && type == Command.GET) {
            return DocumentFile.fromSingleUri(context, ((OtgFile) file).getUri());
        }
        Uri treeUri = getTreeUri(context);
        if (treeUri == null || file == null) {
            return null;
        }
        String rootPath = getFullPathFromTreeUri(context, treeUri);
        String targetPath = file.getAbsolutePath();
        if (rootPath == null || !(targetPath.equals(rootPath) || targetPath.startsWith(rootPath + File.separator))) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        if (document == null || targetPath.equals(rootPath)) {
            return document;
        }
        String[] dirs = targetPath.substring(rootPath.length() + 1).split("/");
        try {
            for (int i = 0; i < dirs.length && document != null; i++) {
                DocumentFile next = document.findFile(dirs[i]);
                if (next == null && (type == Command.CREATE_FILE || type == Command.CREATE_FOLDER)) {
                    if (i < dirs.length - 1) {
                        if (!createDirectories) {
                            return null;
                        }
                        next = document.createDirectory(dirs[i]);
                    } else if (isDirectory) {
                        next = document.createDirectory(dirs[i]);
                    } else {
                        next = document.createFile(FileUtil.getMimeType(dirs[i]), dirs[i]);
                    }
                }
                document = next;
            }
        } catch (SecurityException e) {
            LogUtil.e(e);
            return null;
        }
        return document;
    }

    public static DocumentFile getDocumentFolder(Context context, File folder) {
        return getDocumentFile(context, folder, true, false, Command.GET);
    }

    public static boolean existFile(Context context, String path) {
        DocumentFile document = getDocumentFile(context, new File(path), false, false, Command.GET);
        return document != null && document.exists();
    }

    public static boolean createFile(Context context, File targetFile) {
        DocumentFile document = getDocumentFile(context, targetFile, false, false, Command.CREATE_FILE);
        return document != null && document.exists();
    }

    public static boolean mkdir(Context context, File targetFile) {
        DocumentFile document = getDocumentFile(context, targetFile, true, true, Command.CREATE_FOLDER);
        return document != null && document.exists();
    }

    public static boolean rename(Context context, File baseFolder, String from, String to) {
        if (from.equals(to)) {
            return true;
        }
        if (getDocumentFile(context, new File(baseFolder, to), false, false, Command.GET) != null) {
            return false;
        }
        DocumentFile document = getDocumentFile(context, new File(baseFolder, from), false, false, Command.RENAME);
        return document != null && document.renameTo(to);
    }

    public static InputStream getInputStreamForFile(Context context, File file) throws FileNotFoundException {
        DocumentFile document = getDocumentFile(context, file, false, false, Command.GET);
        if (document == null) {
            return null;
        }
        return context.getContentResolver().openInputStream(document.getUri());
    }

    public static OutputStream getOutputStreamForFile(Context context, File file) throws FileNotFoundException {
        DocumentFile document = getDocumentFile(context, file, false, false, Command.GET);
        if (document == null) {
            return null;
        }
        return context.getContentResolver().openOutputStream(document.getUri());
    }

    /**
     * Creates the file (and missing folders) in the tree and opens it; the new document goes to
     * documentRef[0].
     */
    public static OutputStream getOutputStreamForFileCopy(Context context, File file, DocumentFile[] documentRef) throws FileNotFoundException {
        DocumentFile document = getDocumentFile(context, file, false, true, Command.CREATE_FILE);
        if (document == null) {
            return null;
        }
        if (documentRef != null && documentRef.length > 0) {
            documentRef[0] = document;
        }
        return context.getContentResolver().openOutputStream(document.getUri());
    }
}
