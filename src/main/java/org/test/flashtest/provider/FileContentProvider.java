/*
 * Serves files to other apps through content URIs whose path is either a known root name followed
 * by a file path or a bare absolute path. resolveFile turns each URI into a canonical File and
 * rejects it unless it lies inside a directory listed by isInSharedDir; openFile, delete and query
 * all call it first. query builds a one-row cursor from whichever of the three supported columns
 * the caller asks for, then trims the arrays with the copyOf helpers. FileManagerProvider reuses
 * the column list, the helpers and the directory check.
 */
package org.test.flashtest.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.test.flashtest.util.LogUtil;

import prefs.StoragePaths;

public class FileContentProvider extends FileProvider {

    /**
     * Used as the projection when a caller passes null; FileManagerProvider uses it the same way.
     */
    static final String[] PROJECTION_COLUMNS = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"
    };

    /**
     * 获取文件真实路径
     */
    private File resolveFile(Uri uri) throws IOException {
        // The path is split while still encoded, so an escaped slash inside a name is not mistaken
        // for a separator; it is decoded only after the root segment is removed.
        String encodedPath = uri.getEncodedPath();
        if (encodedPath.startsWith("/")) {
            encodedPath = encodedPath.substring(1);
        }

        // 解析根目录和路径
        int slashIndex = encodedPath.indexOf('/');
        String path;
        // Example: /root/sdcard/a.txt gives root "root" and path sdcard/a.txt, later
        // /sdcard/a.txt; for /storage/emulated/0/a.txt the first segment is not a root name, so
        // all of storage/emulated/0/a.txt is kept and becomes /storage/emulated/0/a.txt.
        if (slashIndex > 0) {
            String root = encodedPath.substring(0, slashIndex);
            path = encodedPath.substring(slashIndex + 1);
            // 检查 root 是否为已知的 root-path 名称
            if (!isRootName(root)) {
                // 如果不是，整个 encodedPath 即为路径
                path = encodedPath;
            }
        } else {
            path = encodedPath;
        }

        String decodedPath = Uri.decode(path);

        // 规范化路径
        if (decodedPath.startsWith("./")) {
            decodedPath = decodedPath.substring(2);
        }
        if (!decodedPath.startsWith("/")) {
            decodedPath = "/" + decodedPath;
        }

        // Canonicalising resolves ".." segments and symbolic links before the containment check,
        // so /sdcard/../data/x is judged as /data/x.
        File file = new File(decodedPath).getCanonicalFile();

        // 检查规范化后的路径是否位于应用交出文件的目录内
        if (!isInSharedDir(getContext(), file)) {
            // SecurityException is not an IOException, so it escapes openFile and delete to the
            // caller, while query catches Exception and returns null instead.
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return file;
    }

    /**
     * 规范化后的文件是否位于应用交给其他应用的目录内：共享存储（含公共目录和应用自己的目录）、
     * 缓存目录、root 浏览器的临时目录和网页截图目录
     */
    static boolean isInSharedDir(Context context, File file) throws IOException {
        // Each directory is canonicalised on every call; a file matches only when its path starts
        // with the directory plus a slash, so the directory itself never matches and /storage2/x
        // does not match /storage.
        File[] dirs = {Environment.getExternalStorageDirectory(), new File("/storage"),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile(),
                new File(StoragePaths.rootDir), context.getCacheDir(), context.getDir("TempDir", Context.MODE_PRIVATE),
                new File(context.getFilesDir(), "capture")};
        for (File dir : dirs) {
            if (file.getPath().startsWith(dir.getCanonicalPath() + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Case-insensitive, so a first segment of ROOT or Cache is treated as a root name too.
     */
    private boolean isRootName(String name) {
        return "root".equalsIgnoreCase(name) || "external".equalsIgnoreCase(name) ||
                "files".equalsIgnoreCase(name) || "cache".equalsIgnoreCase(name);
    }

    /**
     * Returns the first size entries; size must not exceed source.length or arraycopy throws. Used
     * to drop the unused slots left when unknown columns are skipped.
     */
    static String[] copyOf(String[] source, int size) {
        String[] tmp = new String[size];
        System.arraycopy(source, 0, tmp, 0, size);
        return tmp;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = resolveFile(uri);
            // 相机、裁剪等应用写入交给它们的输出文件，文件可能还不存在
            if (mode.contains("w")) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
            if (!file.exists()) {
                LogUtil.e("File not found: " + file.getAbsolutePath());
                throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
            }
            if (!file.canRead()) {
                LogUtil.e("File not readable: " + file.getAbsolutePath());
                throw new FileNotFoundException("File not readable: " + file.getAbsolutePath());
            }
            LogUtil.d("Opening file: " + file.getAbsolutePath() + " with mode: " + mode);
            // Any mode without "w" opens the file read-only, whatever other letters it contains.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            // A FileNotFoundException from ParcelFileDescriptor.open is also an IOException, so it
            // is replaced by this generic one.
            LogUtil.e("Failed to open file", e);
            throw new FileNotFoundException("Could not open file");
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        try {
            // Returns 1 when File.delete removes the file, otherwise 0.
            return resolveFile(uri).delete() ? 1 : 0;
        } catch (IOException e) {
            LogUtil.e(e);
            return 0;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        try {
            File file = resolveFile(uri);
            if (!file.exists()) {
                LogUtil.e("File not found: " + file.getAbsolutePath());
                return null;
            }
            if (!file.canRead()) {
                LogUtil.e("File not readable: " + file.getAbsolutePath());
                return null;
            }

            if (projection == null) {
                projection = PROJECTION_COLUMNS;
            }
            String[] cols = new String[projection.length];
            Object[] values = new Object[projection.length];
            int i = 0;
            // Columns other than the three supported ones are skipped, so i counts only matches;
            // projection {_size, title} gives i = 1 and a cursor holding only _size. A repeated
            // name yields a repeated column.
            for (String col : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(col)) {
                    cols[i] = OpenableColumns.DISPLAY_NAME;
                    values[i++] = file.getName();
                } else if (OpenableColumns.SIZE.equals(col)) {
                    cols[i] = OpenableColumns.SIZE;
                    values[i++] = file.length();
                } else if ("_data".equals(col)) {
                    cols[i] = "_data";
                    values[i++] = file.getAbsolutePath();
                }
            }

            // These calls bind to the String[] and Object[] overloads respectively; with no
            // matching columns the cursor still gets one empty row.
            cols = copyOf(cols, i);
            values = copyOf(values, i);
            final MatrixCursor cursor = new MatrixCursor(cols, 1);
            cursor.addRow(values);
            LogUtil.d("Query successful for: " + file.getAbsolutePath());
            return cursor;
        } catch (Exception e) {
            LogUtil.e(e);
            return null;
        }
    }

    static Object[] copyOf(Object[] original, int newLength) {
        Object[] result = new Object[newLength];
        System.arraycopy(original, 0, result, 0, newLength);
        return result;
    }

}
