package org.test.flashtest.util;

import settings.AppSettings;
import common.FileListItem;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import model.FileItem;
import app.sysinfo.StorageStats;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

public class FileUtil {
    /**
     * HEIF classification is on by default from API 28. Both flags are public and mutable, and
     * getMediaTypeFromExtension reads them on every call, so changing them at runtime changes
     * classification.
     */
    public static boolean gSupport_HEIF_Format = Build.VERSION.SDK_INT >= 28;
    public static boolean gSupport_WEBP_Format = true;

    /**
     * Probes by creating the given path as an empty file and deleting it; an existing file at that
     * path is truncated and removed. Afterwards only the immediate parent is removed, and only
     * when this call created it; higher levels made by mkdirs stay. A failed mkdirs surfaces as
     * the IOException from opening the stream. A path with no parent throws NullPointerException,
     * which is not caught.
     */
    public static boolean checkFileWriteable(File dir) {
        try {
            boolean bMadeDir = false;
            File parent = dir.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
                bMadeDir = true;
            }
            new FileOutputStream(dir).close();
            dir.delete();
            if (bMadeDir) {
                parent.delete();
            }
            return true;
        } catch (IOException ioe) {
            LogUtil.e(ioe);
        }
        return false;
    }

    public static void cleanDirectory(File directory) throws IOException {
        // Unlike deleteDirectory, a missing directory is an error here.
        if (!directory.exists()) {
            String message = directory + " does not exist";
            throw new IllegalArgumentException(message);
        }

        if (!directory.isDirectory()) {
            String message = directory + " is not a directory";
            throw new IllegalArgumentException(message);
        }

        File[] files = directory.listFiles();
        if (files == null) { // null if security restricted
            throw new IOException(
                "Failed to list contents of " + directory);
        }

        // Deletion carries on past failures. Only the last IOException is rethrown and earlier
        // ones are dropped.
        IOException exception = null;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            try {
                forceDelete(file);
            } catch (IOException ioe) {
                exception = ioe;
            }
        }

        if (null != exception) {
            throw exception;
        }
    }

    public static File convertToValidFileName(String fileName, File parentDir, boolean folder) {
        String validName = fileName;
        char[] replaceChars;
        if (folder) {
            // Folder names also have '/' replaced. File names keep it, so a '/' in a file name
            // resolves into a subdirectory of parentDir. For example, "a:b?.txt" becomes
            // "a_b_.txt".
            replaceChars = new char[] { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
        } else {
            replaceChars = new char[] { '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };
        }

        for (int i = 0; i < replaceChars.length; i++) {
            validName = validName.replace(replaceChars[i], '_');
        }

        File file = new File(parentDir + "/" + validName);
        // An existing target gets a numbered name, e.g. "a_b_.txt" becomes "a_b_1.txt".
        if (file.exists()) {
            String uniqueName = getUniqueFileName(validName, parentDir);
            file = new File(parentDir + "/" + uniqueName);
        }
        return file;
    }

    /**
     * Copies a whole directory to a new location preserving the file dates.
     */
    public static void copyDirectory(File srcDir, File destDir) throws IOException {
        copyDirectory(srcDir, destDir, true);
    }

    /**
     * Copies a directory to within another directory preserving the file dates.
     * <p>
     * The files and subdirectories are placed in the destination directory.
     * The destination directory will be created if it does not exist.
     * If the destination directory does exist, then this methods merges
     * the source with the destination, with the source taking precedence.
     *
     * @param srcDir  an existing directory to copy, must not be {@code null}
     * @param destDir the directory to place the copy in, must not be {@code null}
     * @throws NullPointerException     if source or destination is null
     * @throws IllegalArgumentException if source or destination is not a directory
     * @throws IOException              if an IO error occurs during copying
     */
    public static void copyDirectoryToDirectory(final File srcDir, final File destDir) throws IOException {
        // A missing source passes here and is reported later by copyDirectory as
        // FileNotFoundException. The copy lands in destDir under the source directory's own name.
        if (srcDir == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (srcDir.exists() && srcDir.isDirectory() == false) {
            throw new IllegalArgumentException("Source '" + srcDir + "' is not a directory");
        }
        if (destDir == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (destDir.exists() && destDir.isDirectory() == false) {
            throw new IllegalArgumentException("Destination '" + destDir + "' is not a directory");
        }
        copyDirectory(srcDir, new File(destDir, srcDir.getName()), true);
    }

    /**
     * Copies a file to a new location.
     * <p>
     * This method copies the contents of the specified source file
     * to the specified destination file.
     * The directory holding the destination file is created if it does not exist.
     * If the destination file exists, then this method will overwrite it.
     * <p>
     * <strong>Note:</strong> This method tries to preserve the file's last modified
     * date/times using {@link File#setLastModified(long)}, however it is
     * not guaranteed that the operation will succeed.
     * If the modification operation fails, no indication is provided.
     *
     * @param srcFile           an existing file to copy, must not be {@code null}
     * @param destFile          the new file, must not be {@code null}
     * @throws NullPointerException if source or destination is {@code null}
     * @throws IOException          if source or destination is invalid
     * @throws IOException          if an IO error occurs during copying
     * @see #copyFileToDirectory(File, File)
     * @see #copyDirectory(File, File)
     */
    public static void copyFile(File srcFile, File destFile) throws IOException {
        copyFile(srcFile, destFile, true);
    }

    /**
     * Copies a file to a directory preserving the file date.
     * <p>
     * Copies a file to a directory preserving the file date using
     * the {@link #copyFile(File, File)} method.
     * <p>
     * <strong>Note:</strong> This method tries to preserve the file's last modified
     * date/times using {@link File#setLastModified(long)}, however it is
     * not guaranteed that the operation will succeed.
     * If the modification operation fails, no indication is provided.
     *
     * @param srcFile           an existing file to copy, must not be {@code null}
     * @param destDir           the directory to place the copy in, must not be {@code null}
     * @throws NullPointerException if source or destination is null
     * @throws IOException          if source or destination is invalid
     * @throws IOException          if an IO error occurs during copying
     * @see #copyFile(File, File, boolean)
     */
    public static void copyFileToDirectory(File srcFile, File destDir) throws IOException {
        copyFileToDirectory(srcFile, destDir, true);
    }

    public static void createFolderIfNoExist(File folder) {
        try {
            // When a regular file already holds the path, mkdirs fails and nothing reports it.
            if (!folder.exists() || !folder.isDirectory()) {
                folder.mkdirs();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Deletes a directory recursively.
     *
     * @param directory directory to delete
     * @throws IOException in case deletion is unsuccessful
     */
    public static void deleteDirectory(File directory) throws IOException {
        // A missing directory is a no-op here, while cleanDirectory throws for it.
        if (!directory.exists()) {
            return;
        }

        cleanDirectory(directory);
        if (!directory.delete()) {
            String message = "Unable to delete directory " + directory + ".";
            throw new IOException(message);
        }
    }

    /**
     * Deletes a file, never throwing an exception. If file is a directory, delete it and all sub-directories.
     * <p>
     * The difference between File.delete() and this method are:
     * </p>
     * <ul>
     * <li>A directory to be deleted does not have to be empty.</li>
     * <li>No exceptions are thrown when a file or directory cannot be deleted.</li>
     * </ul>
     *
     * @param file file or directory to delete, can be {@code null}
     * @return {@code true} if the file or directory was deleted, otherwise {@code false}
     */
    public static boolean deleteQuietly(File file) {
        if (file == null) {
            return false;
        }
        try {
            // If cleaning fails part way, the delete below fails on the non-empty directory and
            // false is returned.
            if (file.isDirectory()) {
                cleanDirectory(file);
            }
        } catch (Exception ignored) {
        }

        try {
            return file.delete();
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Internal copy directory method.
     *
     * @param srcDir      the validated source directory, must not be {@code null}
     * @param destDir     the validated destination directory, must not be {@code null}
     * @param fileFilter  the filter to apply, null means copy all directories and files
     * @param preserveDirDate whether to preserve the directory modification dates
     * @param exclusionList List of files and directories to exclude from the copy, may be null
     * @throws IOException if an IO error occurs during copying
     */
    private static void doCopyDirectory(final File srcDir, final File destDir, final FileFilter fileFilter, boolean preserveDirDate, List exclusionList) throws IOException {
        // An existing destination is merged into. Files of the same name are overwritten and other
        // entries are kept.
        if (destDir.exists()) {
            if (destDir.isDirectory() == false) {
                throw new IOException("Destination '" + destDir + "' exists but is not a directory");
            }
        } else {
            if (!destDir.mkdirs()) {
                throw new IOException("Destination '" + destDir + "' directory cannot be created");
            }
            if (preserveDirDate) {
                // The date is set only on directories created here, not on ones that already
                // existed. It is set before any children are written, and writing them may change
                // it again.
                destDir.setLastModified(srcDir.lastModified());
            }
        }
        if (!destDir.canWrite()) {
            throw new IOException("Destination '" + destDir + "' cannot be written to");
        }
        // The filter applies at every level, directories included, so a filter that rejects
        // directories stops recursion into them. listFiles returns null when the directory cannot
        // be read.
        File[] srcFiles = fileFilter == null ? srcDir.listFiles() : srcDir.listFiles(fileFilter);
        if (srcFiles == null) {  // null if security restricted
            throw new IOException("Failed to list contents of " + srcDir);
        }
        for (int i = 0; i < srcFiles.length; i++) {
            File dstFile = new File(destDir, srcFiles[i].getName());
            // Exclusion entries are destination paths, checked against the canonical paths of
            // source children. They only match once the recursion walks into the destination tree.
            // There the copies just written show up as source children and are skipped.
            if (exclusionList == null || !exclusionList.contains(getCanonicalPath(srcFiles[i]))) {
                if (srcFiles[i].isDirectory()) {
                    doCopyDirectory(srcFiles[i], dstFile, fileFilter, preserveDirDate, exclusionList);
                } else {
                    // The directory-date flag also decides whether each copied file keeps its
                    // date. This path has no separate file-date option.
                    doCopyFile(srcFiles[i], dstFile, preserveDirDate);
                }
            }
        }
    }

    /**
     * Internal copy file method.
     *
     * @param srcFile   the validated source file, must not be {@code null}
     * @param destFile  the validated destination file, must not be {@code null}
     * @param preserveFileDate whether to preserve the file date
     * @throws IOException if an error occurs
     */
    private static void doCopyFile(File srcFile, File destFile, boolean preserveFileDate) throws IOException {
        // This also covers files reached through a directory copy, which skip copyFile's checks.
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }

        // The source is opened before the destination, so an unreadable source throws before the
        // destination is created or truncated.
        FileInputStream input = new FileInputStream(srcFile);
        try {
            FileOutputStream output = new FileOutputStream(destFile);
            try {
                streams.StreamUtil.copy(input, output);
            } finally {
                streams.StreamUtil.closeQuietly(output);
            }
        } finally {
            streams.StreamUtil.closeQuietly(input);
        }

        // This runs after both streams are closed. Only lengths are compared, not contents. On a
        // mismatch the partial destination stays in place and no date is set.
        if (srcFile.length() != destFile.length()) {
            throw new IOException("Failed to copy full contents from '" +
                srcFile + "' to '" + destFile + "'");
        }
        if (preserveFileDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
    }

    public static void fillItemfoForViewing(Context con, FileItem item, boolean bFullTextMode, int flatMode) {
        fillItemfoForViewing(con, item, bFullTextMode, flatMode, null);
    }

    public static void fillItemfoForViewingOnCloud(Context con, FileItem item, boolean bFullTextMode, int flatMode) {
        item.infoFilled = true;
        String modifiedText = "";
        try {
            if (item.entry != null && item.entry.modified != null) {
                modifiedText = AppSettings.dateFormat.format(item.entry.modified);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        //file name [s]
        if (bFullTextMode && flatMode == 1) {
            if (AppSettings.get().fileNameDisplayMaxLen > 0) {
                if (item.name != null && item.name.length() > AppSettings.get().fileNameDisplayMaxLen) {
                    item.displayName = item.name.substring(0, AppSettings.get().fileNameDisplayMaxLen) + "...";
                }
            }
        } else {
            if (!bFullTextMode) {
                if (item.name != null && item.name.length() > 15) {
                    item.displayName = item.name.substring(0, 15) + "...";
                }
            }
        }
        //file name [e]

        // kind 1: file, 2: folder
        if (item.type == 1) {
            item.modifiedText = modifiedText;
            item.sizeText = Formatter.formatFileSize(con, item.entry.size);
            String lowerFn = item.name.toLowerCase();
            int dotIndex = lowerFn.lastIndexOf('.');
            if (dotIndex >= 0 && dotIndex < lowerFn.length() - 1) {
                String ext = lowerFn.substring(dotIndex + 1);
                int mediaType = getMediaTypeFromExtension(ext, lowerFn);
                item.extension = ext;
                item.mediaType = mediaType;
            }
        } else if (item.type == 2) {
            item.modifiedText = modifiedText;
            try {
                if (item.entry.getMetadata() != null) {
                    // Cloud folders with metadata are marked -1 (not yet counted) instead of
                    // getting a count here. If reading the metadata throws, the count becomes 0.
                    item.childCount = -1;
                }
            } catch (Exception e) {
                item.childCount = 0;
                LogUtil.e(e);
            }
        }
    }

    public static void fillItemfoForViewingOnDialog(Context con, FileItem item, boolean bFullTextMode, int flatMode) {
        item.infoFilled = true;
        Date date = new Date();
        date.setTime(item.file.lastModified());
        String modifiedText = AppSettings.dateFormat.format(date);

        //file name [s]
        if (bFullTextMode && flatMode == 1) {
            if (AppSettings.get().fileNameDisplayMaxLen > 0) {
                if (item.name != null && item.name.length() > AppSettings.get().fileNameDisplayMaxLen) {
                    item.displayName = item.name.substring(0, AppSettings.get().fileNameDisplayMaxLen) + "...";
                }
            }
        } else {
            if (!bFullTextMode) {
                if (item.name != null && item.name.length() > 15) {
                    item.displayName = item.name.substring(0, 15) + "...";
                }
            }
        }
        //file name [e]

        // kind 1: file, 2: folder
        if (item.type == 1) {
            item.modifiedText = modifiedText;
            item.sizeText = Formatter.formatFileSize(con, item.file.length());
            String lowerFn = item.file.getName().toLowerCase();
            int dotIndex = lowerFn.lastIndexOf('.');
            if (dotIndex >= 0 && dotIndex < lowerFn.length() - 1) {
                String ext = lowerFn.substring(dotIndex + 1);
                int mediaType = getMediaTypeFromExtension(ext, lowerFn);
                item.extension = ext;
                item.mediaType = mediaType;
            }
        } else if (item.type == 2) {
            item.modifiedText = modifiedText;
            if (item.childCount == -1) {
                item.childCount = 0;
            }
        }
    }

    public static void fillItemforFolderChildCount(Context con, FileItem item) {
        try {
            // Only items still marked -1 are counted. When list() yields null, the count is 0, or
            // an OtgFile's own count.
            if (item.childCount == -1) {
                String[] childNames = item.file.list();
                if (childNames != null) {
                    item.childCount = childNames.length;
                } else {
                    item.childCount = 0;
                    if (item.file instanceof OtgFile) {
                        item.childCount = ((OtgFile) item.file).listFilesCount();
                    }
                }
            }
        } catch (Exception e) {
            item.childCount = 0;
            LogUtil.e(e);
        }
    }

    /**
     * Deletes a file. If file is a directory, delete it and all sub-directories.
     * <p>
     * The difference between File.delete() and this method are:
     * </p>
     * <ul>
     * <li>A directory to be deleted does not have to be empty.</li>
     * <li>You get exceptions when a file or directory cannot be deleted.
     *      (java.io.File methods returns a boolean)</li>
     * </ul>
     *
     * @param file file or directory to delete, must not be {@code null}
     * @throws NullPointerException if the directory is {@code null}
     * @throws FileNotFoundException if the file was not found
     * @throws IOException in case deletion is unsuccessful
     */
    public static void forceDelete(final File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            // Existence is read before deleting. That way a failed delete of a missing file is
            // reported as FileNotFoundException, and any other failure as IOException.
            boolean filePresent = file.exists();
            if (!file.delete()) {
                if (!filePresent){
                    throw new FileNotFoundException("File does not exist: " + file);
                }
                String message =
                    "Unable to delete file: " + file;
                throw new IOException(message);
            }
        }
    }

    /**
     * Never returns null. If the canonical form cannot be built or comes back empty, the absolute
     * path is used instead.
     */
    public static String getCanonicalPath(File file) {
        String fpath = null;
        try {
            fpath = file.getCanonicalPath();
        } catch (Exception e) {
            LogUtil.e(e);
        }
        if (TextUtils.isEmpty(fpath)) {
            fpath = file.getAbsolutePath();
        }
        return fpath;
    }

    public static long getEnvironmentSize() {
        long size = 0;

        long availSize = StorageStats.getFreeSpace();
        // A -1 from StorageStats is reported as 0.
        if (availSize != -1) {
            size = availSize;
        }
        return size;
    }

    /**
     * Directories always yield "". Unlike splitNameAndExtension, a leading dot counts here:
     * ".bashrc" gives "bashrc". A trailing dot gives "".
     */
    public static String getExtension(File f) {
        String ext = "";
        if (!f.isDirectory()) {
            String fn = f.getName();
            int dotIndex = fn.lastIndexOf('.');
            if (dotIndex >= 0 && dotIndex < fn.length() - 1) {
                ext = fn.substring(dotIndex + 1).toLowerCase();
            }
        }
        return ext;
    }

    public static String getExternalStoragePublicDirectoryEx(final String type, final String defaultValue) {
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type);
            if (dir != null) {
                return dir.getAbsolutePath();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return defaultValue;
    }

    public static int getMediaTypeFromExtension(String ext, String lowerFileName) {
        // returns 0 for an unknown extension
        if (ext.length() < 2) return 0;
        switch (ext.charAt(0)) {
            case '0':
                if (ext.equals("001")) {
                    // Split-archive first parts are told apart by the full name. ".7z.001" matches
                    // only when 7z support is on; otherwise it falls through to 0, not to the
                    // generic code. ".zip.001" always matches, and any other ".001" gets the
                    // generic code.
                    if (lowerFileName.endsWith(".7z.001")) {
                        if (AppSettings.support7z) {
                            return 86;
                        }
                    } else if (lowerFileName.endsWith(".zip.001")) {
                        return 87;
                    } else {
                        return 113;
                    }
                }
                break;
            case '3':
                if (ext.equals("3gp")) {
                    return 65;
                }
                break;
            case '7':
                if (AppSettings.support7z) {
                    if (ext.equals("7z")) {
                        return 86;
                    }
                }
                break;
            case 'a':
                if (ext.equals("ape")) {
                    return 58;
                } else if (ext.equals("apk")) {
                    return 35;
                } else if (ext.equals("asf")) {
                    return 69;
                } else if (ext.equals("avi")) {
                    return 67;
                } else if (ext.equals("alz")) {
                    return 85;
                }
                break;
            case 'b':
                if (ext.equals("bz2")) {
                    // The full lowercased name decides between .tar.bz2 and plain .bz2. The .gz
                    // case below does the same for .tar.gz.
                    if (lowerFileName.endsWith(".tar.bz2")) {
                        return 90;
                    } else {
                        return 91;
                    }
                } else if (ext.equals("bmp")) {
                    return 19;
                }
                break;
            case 'c':
                if (ext.equals("cbz")) {
                    return 93;
                } else if (ext.equals("cbr")) {
                    return 92;
                }
                break;
            case 'd':
                if (ext.equals("dpk")) {
                    return 80;
                } else if (ext.equals("db")) {
                    return 37;
                } else if (ext.equals("doc")) {
                    return 101;
                } else if (ext.equals("docx")) {
                    return 101;
                }
                break;
            case 'e':
                if (ext.equals("egg")) {
                    return 85;
                } else if (ext.equals("exe")) {
                    return 144;
                }
                break;
            case 'f':
                if (ext.equals("flv")) {
                    return 74;
                } else if (ext.equals("flac")) {
                    return 58;
                }
                break;
            case 'h':
                switch (ext.charAt(1)) {
                    case 'e':
                        if (gSupport_HEIF_Format && ext.equals("heic")) {
                            return 23;
                        }
                        break;
                    case 't':
                        if (ext.equals("htm")) {
                            return 36;
                        } else if (ext.equals("html")) {
                            return 36;
                        }
                        break;
                    case 'w':
                        if (ext.equals("hwp")) {
                            return 104;
                        }
                        break;
                }
                break;
            case 'g':
                if (ext.equals("gif")) {
                    return 16;
                } else if (ext.equals("gz")) {
                    if (lowerFileName.endsWith(".tar.gz")) {
                        return 84;
                    } else {
                        return 89;
                    }
                }
                break;
            case 'j':
                if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("jfif")) {
                    return 17;
                } else if (ext.equals("jar")) {
                    return 81;
                }
                break;
            case 'k':
                if (ext.equals("k3g")) {
                    return 74;
                }
                break;
            case 'l':
                if (ext.equals("lzh")) {
                    return 88;
                }
                break;
            case 'm':
                if (ext.equals("mp3")) {
                    return 48;
                } else if (ext.equals("mp4")) {
                    return 64;
                } else if (ext.equals("m4a")) {
                    return 58;
                } else if (ext.equals("mov")) {
                    return 74;
                } else if (ext.equals("mkv")) {
                    return 74;
                } else if (ext.equals("mpc")) {
                    return 58;
                }
                break;
            case 'o':
                if (ext.equals("ogg")) {
                    return 51;
                } else if (ext.equals("obb")) {
                    return 95;
                }
                break;
            case 'p':
                if (ext.equals("png")) {
                    return 18;
                } else if (ext.equals("pdf")) {
                    return 33;
                } else if (ext.equals("ppt")) {
                    return 102;
                } else if (ext.equals("pptx")) {
                    return 102;
                }
                break;
            case 'r':
                if (ext.equals("rar")) {
                    return 82;
                }
                break;
            case 's':
                switch (ext.charAt(1)) {
                    case 'm':
                        if (ext.equals("smi")) {
                            return 146;
                        }
                        break;
                    case 'r':
                        if (ext.equals("srt")) {
                            return 146;
                        }
                        break;
                    case 'v':
                        if (ext.equals("svg")) {
                            return 21;
                        }
                        break;
                    case 'w':
                        if (ext.equals("swf")) {
                            return 32;
                        }
                        break;
                }
                break;
            case 't':
                switch (ext.charAt(1)) {
                    case 'a':
                        if (ext.equals("tar")) {
                            return 83;
                        }
                        break;
                    case 'b':
                        if (ext.equals("tbz")) {
                            return 90;
                        }
                        break;
                    case 'g':
                        if (ext.equals("tgz")) {
                            return 84;
                        }
                        break;
                    case 'i':
                        if (ext.equals("tif")) {
                            return 20;
                        } else if (ext.equals("tiff")) {
                            return 20;
                        }
                        break;
                    case 'o':
                        if (ext.equals("torrent")) {
                            return 145;
                        }
                        break;
                    case 'x':
                        if (ext.equals("txt")) {
                            return 96;
                        }
                        break;
                }
                break;
            case 'v':
                if (ext.charAt(1) == 't') {
                    if (ext.equals("vtt")) {
                        return 146;
                    }
                }
                break;
            case 'w':
                switch (ext.charAt(1)) {
                    case 'a':
                        if (ext.equals("wav")) {
                            return 49;
                        } else if (ext.equals("war")) {
                            return 81;
                        }
                        break;
                    case 'b':
                        if (ext.equals("wbmp")) {
                            return 19;
                        }
                        break;
                    case 'e':
                        if (gSupport_WEBP_Format && ext.equals("webp")) {
                            return 22;
                        } else if (gSupport_WEBP_Format && ext.equals("webm")) {
                            return 71;
                        }
                        break;
                    case 'm':
                        if (ext.equals("wma")) {
                            return 50;
                        } else if (ext.equals("wmv")) {
                            return 66;
                        }
                        break;
                }
                break;
            case 'x':
                if (ext.equals("xml")) {
                    return 97;
                } else if (ext.equals("xls")) {
                    return 103;
                } else if (ext.equals("xlsx")) {
                    return 103;
                }
                break;
            case 'z':
                if (ext.equals("zip")) {
                    return 80;
                } else if (ext.equals("zipx")) {
                    return 80;
                }
                break;
            default:
                break;

        }
        return 0;
    }

    public static int getMediaTypeOfFile(File f) {
        return getMediaTypeOfFile(f, null);
    }

    public static int getMediaTypeOfFileName(String fileName) {
        String lowerFn = fileName.toLowerCase();
        int dotIndex = lowerFn.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex < lowerFn.length() - 1) {
            String ext = lowerFn.substring(dotIndex + 1);
            return getMediaTypeFromExtension(ext, lowerFn);
        }
        return 0;
    }

    public static String getMimeType(String fnName) {
        try {
            String ext = "";
            if (!fnName.isEmpty()) {
                int dotIndex = fnName.lastIndexOf('.');
                if (dotIndex >= 0) {
                    ext = fnName.substring(dotIndex + 1);
                }
            }
            // MimeTypeMap returns null for an extension it does not know; "" only comes from the
            // catch. The extension keeps its original case.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return "";
    }

    public static File getUniqueFileName(File file) {
        File parent = file.getParentFile();
        // The file must have a parent. A bare name gives a null parent, and getUniqueFileName then
        // throws NullPointerException on parent.getPath().
        String name = FileUtil.getUniqueFileName(file.getName(), parent);
        return new File(parent, name);
    }

    public static String getUniqueFolderName(String name, File dir) {
        String fileName = name;
        int i = 0;
        while (true) {
            String path = dir.getPath() + File.separator + fileName;
            File f = new File(path);
            boolean bExist = false;
            if (f.exists()) {
                bExist = true;
            } else if (dir instanceof OtgFile) {
                bExist = OTGFileUtils.existFile(ImageViewerApp.instance, f.getAbsolutePath());
            }

            if (bExist) {
                // The counter follows the name with no separator: "New" taken gives "New1", then
                // "New2". For an OtgFile parent, a path missing locally is also checked through
                // the OTG lookup.
                fileName = name + (i + 1);
            } else {
                break;
            }
            i++;
        }
        return fileName;
    }

    public static boolean isAudioFile(File f) {
        String ext = getExtension(f);
        if (StringUtils.isNotNull(ext)) {
            ext = ext.toLowerCase();
            // This list is kept apart from getMediaTypeFromExtension. Adding an extension here
            // does not classify it there, and the reverse holds too.
            String[] audioExtentions = new String[] {
                    "3ga", "aac", "aif", "aifc", "aiff", "amr", "au", "aup", "caf", "flac", "gsm", "kar", "m4a", "m4p", "m4r", "mid", "midi",
                    "mmf", "mp2", "mp3", "mpga", "ogg", "oma", "opus", "qcp", "ra", "ram", "wav", "wma", "xspf"
            };
            for (int i = 0; i < audioExtentions.length; i++) {
                if (audioExtentions[i].equals(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isChildOrParentRelation(Context con, String path1, String path2) {
        boolean result = false;
        File f2 = new File(path2);
        // When path2 is missing locally but is an OTG path, it is replaced by an OtgFile. The
        // directory test below is then answered by the document.
        if (!f2.exists() && OTGFileUtils.isMarshMallowOTGPath(f2.getAbsolutePath())) {
            DocumentFile df = OTGFileUtils.getDocumentFile(con, f2, false, false, OTGFileUtils.Command.GET);
            if (df != null) {
                f2 = new OtgFile(con, df.getUri(), df.isDirectory(), df.getName());
            }
        }

        // These are plain string comparisons with no canonicalisation. The result is true when the
        // paths are equal, when path1 is path2's parent, or when path2 is a directory and path1
        // lies below it. The appended separator keeps "/a/bc" from counting as under "/a/b".
        if (path1.equals(path2)) {
            result = true;
        } else if (f2.getParent() != null && path1.equals(f2.getParentFile().getAbsolutePath())) {
            result = true;
        } else if (f2.isDirectory() && path1.startsWith(path2 + File.separator)) {
            result = true;
        }
        return result;
    }

    public static boolean isEqualsFile(File f1, File f2) {
        return isEqualsFolder(f1, f2);
    }

    public static boolean isEqualsFolder(File f1, File f2) {
        String fp1 = getCanonicalPath(f1);
        String fp2 = getCanonicalPath(f2);
        // Paths compare ignoring case, so "/x/A.txt" and "/x/a.txt" count as equal. Both
        // isEqualsFile overloads use this rule.
        return fp1.equalsIgnoreCase(fp2);
    }

    public static boolean isSDCardAvailable() {
        return Environment.getExternalStorageDirectory().canRead();
    }

    public static boolean isVideoFile(File f) {
        String ext = getExtension(f);
        if (StringUtils.isNotNull(ext)) {
            ext = ext.toLowerCase();
            String[] videoExtentions = new String[] {
                    "mp4", "webm", "ogg", "mpK", "avi", "mkv", "flv", "mpg", "wmv", "vob", "ogv", "mov", "qt", "rm", "rmvb", "asf", "m4p",
                    "m4v", "mp2", "mpeg", "mpe", "mpv", "m2v", "3gp", "f4p", "f4a", "f4b", "f4v"
            };
            for (int i = 0; i < videoExtentions.length; i++) {
                if (videoExtentions[i].equalsIgnoreCase(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean needMediaScanWhenDeletingFile() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean saveAllFileFromAssetToSdcard(Context con, String destDir) {
        boolean ret = false;
        try {
            if (Environment.getExternalStorageDirectory() == null) {
                throw new Exception("external storage dir not found");
            }

            // Stops at the first asset that fails to save. An empty asset list leaves the result
            // false.
            String[] fileNames = con.getAssets().list("");
            if (fileNames != null) {
                for (int i = 0; i < fileNames.length; i++) {
                    ret = saveFileFromAssetToSdcard(con, fileNames[i], destDir);
                    if (!ret) {
                        break;
                    }
                    if (i == fileNames.length - 1) {
                        ret = true;
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.e(e);
        }
        return ret;
    }

    public static boolean saveFileFromAssetToSdcard(Context con, String fileName, String destDir) {
        boolean ret = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            if (Environment.getExternalStorageDirectory() == null) {
                throw new Exception("external storage dir not found");
            }
            // fileName may contain subdirectories. The parent chain is created and any existing
            // file removed before writing. A failed copy leaves the partial file behind and
            // returns false.
            File destFile = new File(destDir + "/" + fileName);
            destFile.getParentFile().mkdirs();
            destFile.delete();

            is = con.getAssets().open(fileName);
            os = new FileOutputStream(destFile);
            byte data[] = new byte[2048];
            int count;
            // read returns -1 at end of stream; the 2048-byte buffer is only a chunk size.
            while ((count = is.read(data)) >= 0) {
                os.write(data, 0, count);
            }
            os.flush();

            ret = true;
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * extension 제외한 파일명과 extension을 구분해서 array로 return
     * extension은 소문자로 변환
     * @param f
     * @return [0] : 파일명, [1] : extension
     */
    public static String[] splitNameAndExtension(File f) {
        String name = f.getName();
        String[] result = new String[2];
        int dotIndex = name.lastIndexOf('.');
        // dotIndex > 0 keeps hidden names whole: ".bashrc" gives [".bashrc", ""] and "a." gives
        // ["a.", ""].
        if (dotIndex > 0 && dotIndex < name.length() - 1) {
            result[1] = name.substring(dotIndex + 1).toLowerCase();
            result[0] = name.substring(0, dotIndex);
        } else {
            result[1] = "";
            result[0] = name;
        }
        return result;
    }

    /**
     * Copies a directory to a new location.
     *
     * @param srcDir  an existing directory to copy, must not be {@code null}
     * @param destDir the directory to place the copy in, must not be {@code null}
     * @param preserveDirDate true if the directory date of <code>srcDir</code>
     *                        should be preserved, otherwise false.
     * @throws NullPointerException if source or destination is null
     * @throws IOException if source or destination is invalid
     * @throws IOException if an IO error occurs during copying
     * @see #copyDirectoryToDirectory(File, File)
     * @see #copyFile(File, File, boolean)
     */
    public static void copyDirectory(File srcDir, File destDir, boolean preserveDirDate) throws IOException {
        copyDirectory(srcDir, destDir, null, preserveDirDate);
    }

    /**
     * Copies a file to a new location optionally preserving the file date.
     * <p>
     * This method copies the contents of the specified source file
     * to the specified destination file.
     * The directory holding the destination file is created if it does not exist.
     * If the destination file exists, then this method will overwrite it.
     * <p>
     * Note: Setting <code>preserveFileDate</code> to
     * <code>true</code> tries to preserve the file's last modified
     * date/times using {@link File#setLastModified(long)}, however it is
     * not guaranteed that the operation will succeed.
     * If the modification operation fails, no indication is provided.
     *
     * @param srcFile an existing file to copy, must not be {@code null}
     * @param destFile the new file, must not be {@code null}
     * @param preserveFileDate true if the file date of the copy
     *  should be the same as the original
     *
     * @throws NullPointerException if source or destination is {@code null}
     * @throws IOException if source or destination is invalid
     * @throws IOException if an IO error occurs during copying
     * @see #copyFileToDirectory(File, File, boolean)
     * @see #copyDirectory(File, File, boolean)
     */
    public static void copyFile(File srcFile, File destFile,boolean preserveFileDate) throws IOException {
        if (srcFile == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destFile == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (srcFile.exists() == false) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        String src_cPath = getCanonicalPath(srcFile);
        String dest_cPath = getCanonicalPath(destFile);
        // The comparison ignores case, so a.txt and A.txt in the same directory are rejected as
        // the same file. Without this check, opening the output stream would truncate the source
        // before it is read.
        if (src_cPath.equalsIgnoreCase(dest_cPath)) {
            throw new IOException("Source '" + srcFile + "' and destination '" + destFile + "' are the same");
        }
        // getParentFile is null for a bare relative name, and then no directory is created.
        if (destFile.getParentFile() != null && destFile.getParentFile().exists() == false) {
            if (destFile.getParentFile().mkdirs() == false) {
                throw new IOException("Destination '" + destFile + "' directory cannot be created");
            }
        }
        // An existing read-only destination is refused before any stream opens.
        if (destFile.exists() && destFile.canWrite() == false) {
            throw new IOException("Destination '" + destFile + "' exists but is read-only");
        }
        doCopyFile(srcFile, destFile, preserveFileDate);
    }

    /**
     * Copies a file to a directory optionally preserving the file date.
     * <p>
     * This method copies the contents of the specified source file
     * to a file of the same name in the specified destination directory.
     * The destination directory is created if it does not exist.
     * If the destination file exists, then this method will overwrite it.
     * <p>
     * <strong>Note:</strong> Setting <code>preserveFileDate</code> to
     * <code>true</code> tries to preserve the file's last modified
     * date/times using {@link File#setLastModified(long)}, however it is
     * not guaranteed that the operation will succeed.
     * If the modification operation fails, no indication is provided.
     *
     * @param srcFile an existing file to copy, must not be {@code null}
     * @param destDir the directory to place the copy in, must not be {@code null}
     * @param preserveFileDate true if the file date of the copy
     *  should be the same as the original
     *
     * @throws NullPointerException if source or destination is {@code null}
     * @throws IOException if source or destination is invalid
     * @throws IOException if an IO error occurs during copying
     * @see #copyFile(File, File, boolean)
     */
    public static void copyFileToDirectory(File srcFile, File destDir, boolean preserveFileDate)
        throws IOException {
        if (destDir == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (destDir.exists() && destDir.isDirectory() == false) {
            throw new IllegalArgumentException("Destination '" + destDir + "' is not a directory");
        }
        // A null srcFile throws NullPointerException here from getName, before copyFile's own null
        // check.
        File destFile = new File(destDir, srcFile.getName());
        copyFile(srcFile, destFile, preserveFileDate);
    }

    private static void fillItemfoForViewing(Context con, FileItem item, boolean bFullTextMode, int flatMode, ArrayList<FileItem> audioAlbumArts) {
        item.infoFilled = true;
        Date date = new Date();
        String modifiedText = "";
        try {
            date.setTime(item.file.lastModified());
            modifiedText = AppSettings.dateFormat.format(date);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        //file name [s]
        if (bFullTextMode && flatMode == 1) {
            // Full-text flat mode 1 cuts the name to the configured maxNameLength. A setting of 0
            // or less disables the cut.
            if (AppSettings.get().fileNameDisplayMaxLen > 0) {
                if (item.name != null && item.name.length() > AppSettings.get().fileNameDisplayMaxLen) {
                    item.displayName = item.name.substring(0, AppSettings.get().fileNameDisplayMaxLen) + "...";
                }
            }
        } else {
            // Outside full-text mode, names longer than 15 characters become their first 15 plus
            // "...". For example, a 20-character name shows as 18 characters. Full-text mode with
            // any other flat mode leaves displayName untouched. The cloud and dialog variants
            // follow the same rules.
            if (!bFullTextMode) {
                if (item.name != null && item.name.length() > 15) {
                    item.displayName = item.name.substring(0, 15) + "...";
                }
            }
        }
        //file name [e]

        // kind 1: file, 2: folder
        if (item.type == 1) {
            item.modifiedText = modifiedText;
            item.sizeText = Formatter.formatFileSize(con, item.file.length());
            String lowerFn = item.file.getName().toLowerCase();
            int dotIndex = lowerFn.lastIndexOf('.');
            if (dotIndex >= 0 && dotIndex < lowerFn.length() - 1) {
                String ext = lowerFn.substring(dotIndex + 1);
                int mediaType = getMediaTypeFromExtension(ext, lowerFn);
                item.extension = ext;
                item.mediaType = mediaType;
            }
            // Dropping the low four bits groups codes by their high nibble. For example 17 & 0xF0
            // = 16, and 58 (0x3A) & 0xF0 = 0x30 = 48. 35 & 0xF0 = 32, so no item is added twice.
            // Only callers that pass a list collect items, and the public overload passes null. A
            // name without an extension keeps whatever mediaType the item already held.
            int majorMediaType = item.mediaType & 0xF0;
            if (audioAlbumArts != null) {
                // 0x10: image types, 35: apk
                if (majorMediaType == 16 || item.mediaType == 35) {
                    audioAlbumArts.add(item);
                }
                // 0x30: audio types
                if (majorMediaType == 48) {
                    audioAlbumArts.add(item);
                }
            }
        } else if (item.type == 2) {
            item.modifiedText = modifiedText;
            // -1 marks a folder whose children are not counted yet. Resetting it to 0 here means
            // fillItemforFolderChildCount, which only counts on -1, skips this item if called
            // afterwards.
            if (item.childCount == -1) {
                item.childCount = 0;
            }
        }
    }

    public static void fillItemfoForViewing(Context con, FileListItem item, boolean bFullTextMode, int flatMode) {

        // Only media types -1, 0 and 1 are recomputed from the name; any other value already on
        // the item is kept. A name with no usable extension leaves the old value.
        if (item.mediaType == -1 || item.mediaType == 0 || item.mediaType == 1) {
            String lowerFn = item.fileName.toLowerCase();
            int dotIndex = lowerFn.lastIndexOf('.');
            if (dotIndex >= 0 && dotIndex < lowerFn.length() - 1) {
                String ext = lowerFn.substring(dotIndex + 1);
                int mediaType = FileUtil.getMediaTypeFromExtension(ext, lowerFn);
                item.mediaType = mediaType;
            }
        }

        Date date = new Date();
        String modifiedText = "";
        try {
            date.setTime(item.file.lastModified());
            modifiedText = AppSettings.dateFormat.format(date);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        item.dateText = modifiedText;
        // Items of media type 2 get no size text.
        if (item.mediaType != 2) {
            item.sizeText = Formatter.formatFileSize(con, item.file.length());
        }
    }

    public static int getMediaTypeOfFile(File f, StringBuilder sbExt) {
        int mediaType = 0;
        String fn = f.getName();
        String lowerFn = fn.toLowerCase();
        int dotIndex = lowerFn.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex < lowerFn.length() - 1) {
            String ext = lowerFn.substring(dotIndex + 1);
            mediaType = getMediaTypeFromExtension(ext, lowerFn);
            // The builder is cleared and refilled only when an extension is found; otherwise it
            // keeps its previous contents.
            if (sbExt != null) {
                sbExt.delete(0, sbExt.length());
                sbExt.append(ext);
            }
        }
        return mediaType;
    }

    public static boolean isEqualsFile(String filePath1, String filePath2) {
        File f1 = new File(filePath1);
        File f2 = new File(filePath2);
        return isEqualsFolder(f1, f2);
    }

    /**
     * Copies a whole directory to a new location preserving the file dates.
     * <p>
     * This method copies the specified directory and all its child
     * directories and files to the specified destination.
     * The destination is the new location and name of the directory.
     * <p>
     * The destination directory is created if it does not exist.
     * If the destination directory did exist, then this method merges
     * the source with the destination, with the source taking precedence.
     *
     * @param srcDir  an existing directory to copy, must not be {@code null}
     * @param destDir  the new directory, must not be {@code null}
     * @param fileFilter  the filter to apply, null means copy all directories and files
     * @throws NullPointerException if source or destination is null
     * @throws IOException if source or destination is invalid
     * @throws IOException if an IO error occurs during copying
     */
    public static void copyDirectory(File srcDir, File destDir, FileFilter fileFilter) throws IOException {
        copyDirectory(srcDir, destDir, fileFilter, true);
    }

    /**
     * Copies a filtered directory to a new location.
     * <p>
     * This method copies the contents of the specified source directory
     * to within the specified destination directory.
     * <p>
     * The destination directory is created if it does not exist.
     * If the destination directory does exist, then this method merges
     * the source with the destination, with the source taking precedence.
     *
     * @param srcDir  an existing directory to copy, must not be {@code null}
     * @param destDir  the new directory, must not be {@code null}
     * @param fileFilter  the filter to apply, null means copy all directories and files
     * @param preserveDirDate true if the directory dates should be preserved
     * @throws NullPointerException if source or destination is null
     * @throws IOException if source or destination is invalid
     * @throws IOException if an IO error occurs during copying
     */
    public static void copyDirectory(File srcDir, File destDir,
        FileFilter fileFilter, boolean preserveDirDate) throws IOException {
        if (srcDir == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destDir == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (srcDir.exists() == false) {
            throw new FileNotFoundException("Source '" + srcDir + "' does not exist");
        }
        if (srcDir.isDirectory() == false) {
            throw new IOException("Source '" + srcDir + "' exists but is not a directory");
        }
        String src_cPath = getCanonicalPath(srcDir);
        String dest_cPath = getCanonicalPath(destDir);
        // This uses the same case-insensitive test as copyFile. A destination nested inside the
        // source is not rejected; the exclusion list below handles it.
        if (src_cPath.equalsIgnoreCase(dest_cPath)) {
            throw new IOException("Source '" + srcDir + "' and destination '" + destDir + "' are the same");
        }

        // prevent infinite loop when destination is inside source
        List exclusionList = null;
        // Prefix match on canonical paths. When the destination sits inside the source, this
        // records where each top-level source child will be copied, before any copying starts. For
        // src /a and dest /a/b with children x and b, the list holds /a/b/x and /a/b/b. The
        // recursion therefore never copies fresh output back into itself. Listing after copying
        // would already include those new entries.
        if (getCanonicalPath(destDir).startsWith(getCanonicalPath(srcDir))) {
            File[] srcFiles = fileFilter == null ? srcDir.listFiles() : srcDir.listFiles(fileFilter);
            if (srcFiles != null && srcFiles.length > 0) {
                exclusionList = new ArrayList(srcFiles.length);
                for (int i = 0; i < srcFiles.length; i++) {
                    File copiedFile = new File(destDir, srcFiles[i].getName());
                    exclusionList.add(getCanonicalPath(copiedFile));
                }
            }
        }
        doCopyDirectory(srcDir, destDir, fileFilter, preserveDirDate, exclusionList);
    }

    public static String getUniqueFileName(String prefix, File parent) {
        String ext = "";
        String pref = prefix;
        int dotIndex = prefix.lastIndexOf('.');
        // A leading dot (".nomedia") or a trailing dot counts as no extension, so the whole name
        // gets the counter. For example, "photo.jpg" taken gives "photo1.jpg", then "photo2.jpg",
        // and ".nomedia" gives ".nomedia1". Only the last dot splits, so "a.tar.gz" becomes
        // "a.tar1.gz".
        if (dotIndex > 0 && dotIndex < prefix.length() - 1) {
            ext = prefix.substring(dotIndex + 1);
            pref = prefix.substring(0, dotIndex);
        }
        String fn = prefix;
        if (ext.length() > 0) {
            fn = pref + "." + ext;
            int i = 0;
            while (true) {
                String path = parent.getPath() + File.separator + fn;
                File f = new File(path);
                boolean bExist = false;
                if (f.exists()) {
                    bExist = true;
                } else if (parent instanceof OtgFile) {
                    bExist = OTGFileUtils.existFile(ImageViewerApp.instance, f.getAbsolutePath());
                }
                if (bExist) {
                    fn = pref + (i + 1) + "." + ext;
                } else {
                    break;
                }
                i++;
            }
        } else {
            fn = pref;
            int i = 0;
            while (true) {
                String path = parent.getPath() + File.separator + fn;
                File f = new File(path);
                if (f.exists()) {
                    fn = pref + (i + 1);
                } else {
                    break;
                }
                i++;
            }
        }
        return fn;
    }

    public static String getExtension(String fileName) {
        String ext = "";
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex >= 0 && dotIndex < fileName.length() - 1) {
            ext = fileName.substring(dotIndex + 1).toLowerCase();
        }
        return ext;
    }

    public static String[] splitNameAndExtension(String fname) {
        String name = fname;
        String[] result = new String[2];
        int dotIndex = fname.lastIndexOf('.');
        if (dotIndex > 0 && dotIndex < fname.length() - 1) {
            result[1] = fname.substring(dotIndex + 1).toLowerCase();
            result[0] = name.substring(0, dotIndex);
        } else {
            result[1] = "";
            result[0] = name;
        }
        return result;
    }

    public static boolean isChildOrParentRelation(String path1, String path2) {
        boolean result = false;
        File f2 = new File(path2);
        if (path1.equals(path2)) {
            result = true;
        } else if (f2.getParent() != null && path1.equals(f2.getParentFile().getAbsolutePath())) {
            result = true;
        } else if (f2.isDirectory() && path1.startsWith(path2 + File.separator)) {
            result = true;
        }
        return result;
    }

    public static String getUniqueFileName(String prefix, String ext, File parent) {
        String pref = prefix;
        String fn = pref;
        int i = 0;
        while (true) {
            // ext must carry its own dot and is not part of the returned name. For example, prefix
            // "img" and ext ".png" with img.png present returns "img1".
            String path = parent.getPath() + File.separator + fn + ext;
            File f = new File(path);
            if (f.exists()) {
                fn = pref + (i + 1);
            } else {
                break;
            }
            i++;
        }
        return fn;
    }
}
