package org.test.flashtest.browser.search.newsearch;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.filesearch.FileExtensions;
import model.FileItem;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;

/**
 * Searches the device's media index (MediaStore's files table) by name, by media type and by
 * folder. Every query takes its values as parameters. MediaFolderLoader refines the media lists
 * with the per-type tables.
 */
public class FileSearcher {

    /** Where the name must hold the keyword: at its start, anywhere, or at its end. */
    public enum MatchMode {
        BEGIN, CONTAINS, END;

        /** The mode of a stored ordinal; CONTAINS for an unknown one. */
        public static MatchMode fromOrdinal(int ordinal) {
            MatchMode[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : CONTAINS;
        }
    }

    /** Ordinal 0 is by name, as MediaFolderLoader's folder lists read it. */
    public enum SortOrder {
        NAME_ASC, NAME_DESC, DATE_ASC, DATE_DESC, SIZE_ASC, SIZE_DESC
    }

    protected static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    private static final String DATA = MediaStore.Files.FileColumns.DATA;
    private static final String[] FILE_COLUMNS = { MediaStore.Files.FileColumns._ID, DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED, MediaStore.Files.FileColumns.SIZE };
    private static final String[] TEXT_EXTENSIONS = { "txt", "html", "xml" };

    /** True when the media index can be queried on this device. */
    public static boolean isSupported(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(FILES_URI, new String[] { MediaStore.Files.FileColumns._ID }, null, null, null);
            return c != null;
        } catch (Exception e) {
            LogUtil.e(e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /** The SQL order of a SortOrder's ordinal. */
    protected String buildSortOrder(int sortOrder) {
        SortOrder[] all = SortOrder.values();
        SortOrder order = sortOrder >= 0 && sortOrder < all.length ? all[sortOrder] : SortOrder.NAME_ASC;
        switch (order) {
            case NAME_DESC: return DATA + " COLLATE NOCASE DESC";
            case DATE_ASC: return MediaStore.Files.FileColumns.DATE_MODIFIED + " ASC";
            case DATE_DESC: return MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC";
            case SIZE_ASC: return MediaStore.Files.FileColumns.SIZE + " ASC";
            case SIZE_DESC: return MediaStore.Files.FileColumns.SIZE + " DESC";
            case NAME_ASC:
            default: return DATA + " COLLATE NOCASE ASC";
        }
    }

    /** Files of one media type right inside path (any folder when path is null). */
    protected Cursor queryMediaInPath(ContentResolver cr, String path, int type, int sortOrder) {
        StringBuilder where = new StringBuilder(MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?");
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(type));
        if (path != null) {
            String dir = path.endsWith("/") ? path : path + "/";
            where.append(" and " + DATA + " like ? and " + DATA + " not like ?");
            args.add(dir + "%");
            args.add(dir + "%/%");
        }
        return cr.query(FILES_URI, FILE_COLUMNS, where.toString(), args.toArray(new String[0]), buildSortOrder(sortOrder));
    }

    /** The documents (FileExtensions' document extensions, not media) right inside path (anywhere when null). */
    protected Cursor queryDocumentsInPath(ContentResolver cr, String path, int sortOrder) {
        StringBuilder where = new StringBuilder(MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? and (");
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_NONE));
        ArrayList<String> exts = FileExtensions.getDocumentExtensions();
        for (int i = 0; i < exts.size(); i++) {
            where.append(i == 0 ? "" : " or ").append(DATA).append(" like ?");
            args.add("%" + exts.get(i));
        }
        where.append(")");
        if (path != null) {
            String dir = path.endsWith("/") ? path : path + "/";
            where.append(" and " + DATA + " like ? and " + DATA + " not like ?");
            args.add(dir + "%");
            args.add(dir + "%/%");
        }
        return cr.query(FILES_URI, FILE_COLUMNS, where.toString(), args.toArray(new String[0]), buildSortOrder(sortOrder));
    }

    /** Adds a FileItem for every row whose file still exists; closes the cursor. */
    protected int loadFileList(Context context, ArrayList<FileItem> fileList, Cursor cursor) {
        int added = 0;
        try {
            int dataIdx = cursor.getColumnIndex(DATA);
            int idIdx = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            while (cursor.moveToNext()) {
                String path = cursor.getString(dataIdx);
                if (path == null) continue;
                File f = new File(path);
                if (!f.exists()) continue;
                FileItem fi = new FileItem(f);
                if (idIdx >= 0) fi.id = String.valueOf(cursor.getLong(idIdx));
                fi.size = f.length();
                fileList.add(fi);
                added++;
            }
        } finally {
            cursor.close();
        }
        return added;
    }

    /** Files of one media type (MEDIA_TYPE_NONE: the documents) right inside path (anywhere when null). */
    private int loadFiles(Context context, ArrayList<FileItem> fileList, String path, int type, SortOrder sortOrder) {
        Cursor c = type == MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
                ? queryDocumentsInPath(context.getContentResolver(), path, sortOrder.ordinal())
                : queryMediaInPath(context.getContentResolver(), path, type, sortOrder.ordinal());
        return c != null ? loadFileList(context, fileList, c) : 0;
    }

    /** One item per folder holding files of the type, with their count and first file. */
    private int loadFolders(Context context, ArrayList<FileItem> folderList, int type, SortOrder sortOrder) {
        folderList.clear();
        ArrayList<FileItem> files = new ArrayList<FileItem>();
        loadFiles(context, files, null, type, SortOrder.NAME_ASC);
        HashMap<String, FileItem> folders = new HashMap<String, FileItem>();
        for (FileItem f : files) {
            File parent = f.file.getParentFile();
            if (parent == null) continue;
            FileItem folder = folders.get(parent.getAbsolutePath());
            if (folder == null) {
                folder = new FileItem(null, parent, parent.getName(), parent.getAbsolutePath(), 1, f.id);
                folder.mediaFile = f.file;
                folders.put(parent.getAbsolutePath(), folder);
                folderList.add(folder);
            } else {
                folder.count++;
            }
        }
        return folderList.size();
    }

    /** The folders of the documents. */
    public int loadAllMediaFolders(Context context, ArrayList<FileItem> folderList, SortOrder sortOrder, CommonTask task) {
        return loadFolders(context, folderList, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, sortOrder);
    }

    public int loadAllImageFolders(Context context, ArrayList<FileItem> folderList, SortOrder sortOrder) {
        return loadFolders(context, folderList, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, sortOrder);
    }

    public int loadImages(Context context, ArrayList<FileItem> fileList, SortOrder sortOrder) {
        return loadFiles(context, fileList, null, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, sortOrder);
    }

    public int loadImagesInPath(Context context, ArrayList<FileItem> fileList, String path, SortOrder sortOrder) {
        return loadFiles(context, fileList, path, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, sortOrder);
    }

    public int loadAllAudioFolders(Context context, ArrayList<FileItem> folderList, SortOrder sortOrder) {
        return loadFolders(context, folderList, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, sortOrder);
    }

    public int loadAudios(Context context, ArrayList<FileItem> fileList, SortOrder sortOrder) {
        return loadFiles(context, fileList, null, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, sortOrder);
    }

    public int loadAudiosInPath(Context context, ArrayList<FileItem> fileList, String path, SortOrder sortOrder) {
        return loadFiles(context, fileList, path, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO, sortOrder);
    }

    public int loadAllVideoFolders(Context context, ArrayList<FileItem> folderList, SortOrder sortOrder) {
        return loadFolders(context, folderList, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, sortOrder);
    }

    public int loadVideos(Context context, ArrayList<FileItem> fileList, SortOrder sortOrder) {
        return loadFiles(context, fileList, null, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, sortOrder);
    }

    public int loadVideosInPath(Context context, ArrayList<FileItem> fileList, String path, SortOrder sortOrder) {
        return loadFiles(context, fileList, path, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, sortOrder);
    }

    public int loadDocuments(Context context, ArrayList<FileItem> fileList, SortOrder sortOrder) {
        return loadFiles(context, fileList, null, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, sortOrder);
    }

    public int loadDocumentsInPath(Context context, ArrayList<FileItem> fileList, String path, SortOrder sortOrder) {
        return loadFiles(context, fileList, path, MediaStore.Files.FileColumns.MEDIA_TYPE_NONE, sortOrder);
    }

    /**
     * The total size (first, a Long) and the number (second, an Integer) of the files of one kind:
     * 0 documents, 1 images, 2 audio, 3 video; null for another kind.
     */
    public Pair<Long, Integer> getMediaUsage(Context context, int type) {
        if (type < MediaStore.Files.FileColumns.MEDIA_TYPE_NONE || type > MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            return null;
        }
        ArrayList<FileItem> files = new ArrayList<FileItem>();
        loadFiles(context, files, null, type, SortOrder.NAME_ASC);
        long total = 0;
        for (FileItem f : files) {
            total += f.size;
        }
        return new Pair<Long, Integer>(total, files.size());
    }

    /** The LIKE pattern of a name part, with % and _ in the keyword taken literally. */
    static String namePattern(String keyword, MatchMode mode) {
        String k = keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        switch (mode) {
            case BEGIN: return "%/" + k + "%";
            case END: return "%" + k;
            case CONTAINS:
            default: return "%" + k + "%";
        }
    }

    /** True when the file's name holds keyword as mode asks (ignoring case). */
    static boolean nameMatches(String name, String keyword, MatchMode mode) {
        String n = name.toLowerCase();
        String k = keyword.toLowerCase();
        switch (mode) {
            case BEGIN: return n.startsWith(k);
            case END: return n.endsWith(k);
            case CONTAINS:
            default: return n.contains(k);
        }
    }

    private void query(Context context, List<FileItem> results, String keyword, File root, boolean subfolders,
                       boolean hidden, boolean files, boolean folders, int mediaType, MatchMode mode, long minSize, long maxSize) {
        StringBuilder where = new StringBuilder(DATA + " like ? escape '\\'");
        ArrayList<String> args = new ArrayList<String>();
        args.add(namePattern(keyword, mode));
        String rootPath = null;
        if (root != null) {
            rootPath = root.getAbsolutePath();
            if (!rootPath.endsWith("/")) rootPath += "/";
            where.append(" and " + DATA + " like ?");
            args.add(rootPath + "%");
        }
        if (mediaType >= 0) {
            where.append(" and " + MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?");
            args.add(String.valueOf(mediaType));
        }
        if (!hidden) {
            where.append(" and " + DATA + " not like ?");
            args.add("%/.%");
        }
        Cursor c = context.getContentResolver().query(FILES_URI, FILE_COLUMNS, where.toString(),
                args.toArray(new String[0]), buildSortOrder(SortOrder.NAME_ASC.ordinal()));
        if (c == null) return;
        try {
            int dataIdx = c.getColumnIndex(DATA);
            while (c.moveToNext()) {
                String path = c.getString(dataIdx);
                if (path == null) continue;
                File f = new File(path);
                if (!nameMatches(f.getName(), keyword, mode)) continue;
                if (rootPath != null && !subfolders && path.indexOf('/', rootPath.length()) >= 0) continue;
                if (!f.exists()) continue;
                boolean dir = f.isDirectory();
                if (dir ? !folders : !files) continue;
                if (!dir) {
                    long len = f.length();
                    if (minSize > 0 && len < minSize) continue;
                    if (maxSize > 0 && len > maxSize) continue;
                }
                results.add(new FileItem(f));
            }
        } finally {
            c.close();
        }
    }

    /** Files and/or folders whose name matches, under root (anywhere when root is null). */
    public void searchDatabase(Context context, List<FileItem> results, String keyword, File root, boolean subfolders,
                               boolean hidden, boolean files, boolean folders, MatchMode mode, long minSize, long maxSize) {
        query(context, results, keyword, root, subfolders, hidden, files, folders, -1, mode, minSize, maxSize);
    }

    /** Files of one search type (1 image, 2 audio, 3 video) whose name matches. */
    public void searchDatabaseByType(Context context, List<FileItem> results, String keyword, File root, boolean subfolders,
                                     boolean hidden, int searchType, MatchMode mode, long minSize, long maxSize) {
        int mediaType;
        switch (searchType) {
            case 1: mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE; break;
            case 2: mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO; break;
            case 3: mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO; break;
            default: mediaType = -1; break;
        }
        query(context, results, keyword, root, subfolders, hidden, true, false, mediaType, mode, minSize, maxSize);
    }

    /** The text files (txt, html, xml) the index knows, as File objects, at most max of them. */
    public int search(Context context, ArrayList files, SortOrder sortOrder, int max) {
        StringBuilder where = new StringBuilder();
        String[] args = new String[TEXT_EXTENSIONS.length + 1];
        for (int i = 0; i < TEXT_EXTENSIONS.length; i++) {
            where.append(i == 0 ? "(" : " or ").append(DATA).append(" like ?");
            args[i] = "%." + TEXT_EXTENSIONS[i];
        }
        where.append(") and " + DATA + " not like ?");
        args[TEXT_EXTENSIONS.length] = "%/.%";
        Cursor c = context.getContentResolver().query(FILES_URI, FILE_COLUMNS, where.toString(), args,
                buildSortOrder(sortOrder.ordinal()));
        if (c == null) return 0;
        try {
            int dataIdx = c.getColumnIndex(DATA);
            while (c.moveToNext() && (max <= 0 || files.size() < max)) {
                String path = c.getString(dataIdx);
                if (path == null) continue;
                File f = new File(path);
                if (f.isFile()) files.add(f);
            }
        } finally {
            c.close();
        }
        return files.size();
    }

    /**
     * True where the media index takes SQL expressions ("case when ... as column") in a query's
     * projection: before Android 10, whose media provider checks the projection strictly.
     */
    public static final boolean projectionExpressionsSupported =
            android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q;
}
