package org.test.flashtest.provider;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.test.flashtest.util.LogUtil;

public class FileContentProvider extends FileProvider {

    static final String[] PROJECTION_COLUMNS = {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, "_data"
    };

    /**
     * 获取文件真实路径
     */
    private File resolveFile(Uri uri) throws IOException {
        String encodedPath = uri.getEncodedPath();
        if (encodedPath.startsWith("/")) {
            encodedPath = encodedPath.substring(1);
        }

        // 解析根目录和路径
        int slashIndex = encodedPath.indexOf('/');
        String path;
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

        // 以文件系统根目录作为基准目录
        File baseDir = new File("/");
        File file = new File(decodedPath).getCanonicalFile();

        // 检查规范化后的路径是否位于基准目录内
        if (!file.getPath().startsWith(baseDir.getPath())) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }

        return file;
    }

    private boolean isRootName(String name) {
        return "root".equalsIgnoreCase(name) || "external".equalsIgnoreCase(name) ||
                "files".equalsIgnoreCase(name) || "cache".equalsIgnoreCase(name);
    }

    static String[] copyOf(String[] source, int size) {
        String[] tmp = new String[size];
        System.arraycopy(source, 0, tmp, 0, size);
        return tmp;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File file = resolveFile(uri);
            if (!file.exists()) {
                LogUtil.e("File not found: " + file.getAbsolutePath());
                throw new FileNotFoundException("File not found: " + file.getAbsolutePath());
            }
            if (!file.canRead()) {
                LogUtil.e("File not readable: " + file.getAbsolutePath());
                throw new FileNotFoundException("File not readable: " + file.getAbsolutePath());
            }
            LogUtil.d("Opening file: " + file.getAbsolutePath() + " with mode: " + mode);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            LogUtil.e("Failed to open file", e);
            throw new FileNotFoundException("Could not open file");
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
