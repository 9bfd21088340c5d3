/*
 * Resolves content URIs under baseUri to files and serves them for reading, writing and metadata
 * queries. getFileForUri strips the prefix, decodes and normalises the rest into an absolute path,
 * checks it with FileContentProvider.isInSharedDir and requires the file to exist; openFile and
 * query both build on it. Any failure there surfaces as FileNotFoundException from openFile or a
 * null cursor from query. getType guesses a MIME type from the URI's extension, while insert,
 * update and delete do nothing and return null or 0.
 */
package org.test.flashtest.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.MIMETypeMap;

public class FileManagerProvider extends ContentProvider {

    //prefix of the content URIs served by this provider
    public static final String baseUri = String.format("content://%s/", "org.dalvero.zipperplus7v2");

    static final String TAG = FileManagerProvider.class.getSimpleName();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    private File getFileForUri(Uri uri) throws FileNotFoundException {
        String uriString = uri.toString();
        // Comparing the full string checks scheme and authority together, so a URI with any other
        // authority fails here.
        if (!uriString.startsWith(baseUri)) {
            throw new FileNotFoundException("Invalid URI scheme");
        }

        // 提取路径部分
        String encodedPath = uriString.substring(baseUri.length());
        String decodedPath;
        try {
            // URLDecoder also turns "+" into a space, which Uri.decode would leave alone.
            decodedPath = URLDecoder.decode(encodedPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new FileNotFoundException("Invalid encoding: " + e.getMessage());
        }

        // 规范化路径
        if (decodedPath.startsWith("./")) {
            decodedPath = decodedPath.substring(2);
        }
        // 移除可能的 root-path 前缀
        int slashIndex = decodedPath.indexOf('/');
        // An unknown first segment stays part of the path, so external/x becomes /x but storage/x
        // becomes /storage/x.
        if (slashIndex > 0) {
            // 检查是否是已知的 root-path 名称，例如 root 或 external
            String possibleRoot = decodedPath.substring(0, slashIndex);
            if (isRootName(possibleRoot)) {
                decodedPath = decodedPath.substring(slashIndex + 1);
            }
        }
        // 确保路径以 / 开头
        if (!decodedPath.startsWith("/")) {
            decodedPath = "/" + decodedPath;
        }

        // 构建文件路径
        File file = new File(decodedPath);
        try {
            file = file.getCanonicalFile();
            // 只提供应用交出文件的目录内的文件
            if (!FileContentProvider.isInSharedDir(getContext(), file)) {
                // Thrown inside the try but not an IOException, so it bypasses the catch below and
                // reaches openFile or query, which catch every Exception.
                throw new SecurityException("Resolved path jumped beyond configured root");
            }
        } catch (IOException e) {
            throw new FileNotFoundException("Cannot resolve path: " + e.getMessage());
        }

        // Existence is required after canonicalisation, so openFile can only open files that
        // already exist, even in write modes.
        if (!file.exists()) {
            throw new FileNotFoundException("File not found: " + decodedPath);
        }

        return file;
    }

    private boolean isRootName(String name) {
        // 检查是否是已知的 root-path 名称
        return "root".equalsIgnoreCase(name) || "external".equalsIgnoreCase(name) ||
                "files".equalsIgnoreCase(name) || "cache".equalsIgnoreCase(name);
    }

    public String getFileExtension(String uri) {
        if (uri == null) {
            return null;
        }
        return FileUtil.getExtension(uri);
    }

    @Override
    public String getType(Uri uri) {
        String ext = getFileExtension(uri.toString());
        // The extension has its first character dropped before the platform lookup; if it is empty
        // or the platform has no type, the app's own MIMETypeMap is asked with the full extension.
        if (ext.length() > 0) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
            if (mimeType != null) {
                return mimeType;
            }
        }
        return MIMETypeMap.getMimeType(ext);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!uri.toString().startsWith(baseUri)) {
            throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }

        // Mode mapping: "r" gives read-only, "w" and "wt" write-only with truncate, "wa"
        // write-only with append, "rw" read-write, "rwt" read-write with truncate; lowercasing
        // makes "RW" behave like "rw".
        int imode = ParcelFileDescriptor.MODE_READ_ONLY;
        String lmode = mode.toLowerCase();
        if (lmode.contains("w")) {
            imode = lmode.contains("r") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_WRITE_ONLY;
            if (lmode.contains("t") || lmode.equals("w")) {
                imode |= ParcelFileDescriptor.MODE_TRUNCATE;
            }
            if (lmode.contains("a")) {
                imode |= ParcelFileDescriptor.MODE_APPEND;
            }
        }
        try {
            File f = getFileForUri(uri);
            return ParcelFileDescriptor.open(f, imode);
        } catch (Exception e) {
            // Every failure, including the SecurityException from getFileForUri, is only logged
            // and ends in the exception thrown below.
            LogUtil.e(e);
        }
        throw new FileNotFoundException("Unsupported uri: " + uri.toString());
    }

    /**
     * returns display_name, size and _data of the file behind the uri
     */
    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = getFileForUri(uri);
            // Builds the same one-row cursor as FileContentProvider.query; any failure, including
            // a missing file, yields null.
            if (projection == null) {
                projection = FileContentProvider.PROJECTION_COLUMNS;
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

            cols = FileContentProvider.copyOf(cols, i);
            values = FileContentProvider.copyOf(values, i);
            final MatrixCursor cursor = new MatrixCursor(cols, 1);
            cursor.addRow(values);
            return cursor;

        } catch (Exception e) {
            LogUtil.e(e);
        }
        return null;
    }

}
