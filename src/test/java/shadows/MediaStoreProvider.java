package shadows;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device's media provider (authority "media"), which the host lacks. Its index is an in-memory
 * SQLite table of the files on the primary external storage, kept as Android 11 and later keep it: each query
 * sees the storage as it is now, folders holding .nomedia and hidden ones left out. It answers
 * content://media/VOLUME/file, images/media, video/media, audio/media (each also with /ID), audio/albums and the
 * thumbnails (none are made), and the scanner's volume (no scan runs). Insert and update write the index; an item
 * inserted by name and relative path, as a camera app stores one, gets its file there, which openFile opens;
 * scan_file answers the file's row. Tags are not read: the album is the folder's name, as the device has it for
 * files without tags.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final int FORMAT_FOLDER = 0x3001, FORMAT_FILE = 0x3000;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key, _data text unique, _display_name text, title text,"
                + " mime_type text, media_type integer, format integer, parent integer, _size integer, date_added integer,"
                + " date_modified integer, datetaken integer, bucket_id integer, bucket_display_name text, relative_path text,"
                + " volume_name text, description text, orientation integer default 0, width integer, height integer,"
                + " duration integer, artist text, album text, album_id integer, is_pending integer default 0)");
        db.execSQL("create view images as select * from files where media_type = 1");
        db.execSQL("create view audio as select * from files where media_type = 2");
        db.execSQL("create view video as select * from files where media_type = 3");
        db.execSQL("create view albums as select album_id as _id, album_id, album, artist, count(*) as numsongs"
                + " from files where media_type = 2 group by album_id");
        db.execSQL("create table thumbnails (_id integer primary key, _data text, image_id integer, video_id integer,"
                + " kind integer, width integer, height integer)");
        return true;
    }

    /** The table or view a URI names, after the volume: file, images/media, audio/albums … */
    private static String table(Uri uri) {
        List<String> p = uri.getPathSegments();
        String kind = p.size() > 1 ? p.get(1) : "";
        String sub = p.size() > 2 ? p.get(2) : "";
        switch (kind) {
            case "file":
                return "files";
            case "images":
            case "video":
                return sub.equals("thumbnails") ? "thumbnails" : kind;
            case "audio":
                return sub.equals("albums") ? "albums" : "audio";
            default:
                return null;
        }
    }

    /** The selection narrowed to the row a URI ending in an id names. */
    private static String selection(Uri uri, String selection) {
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) {
            return selection;
        }
        String byId = "_id = " + last;
        return selection == null || selection.isEmpty() ? byId : byId + " and (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.equals(MediaStore.getMediaScannerUri())) {
            return new MatrixCursor(new String[] {MediaStore.MEDIA_SCANNER_VOLUME});
        }
        String table = table(uri);
        if (table == null) {
            return null;
        }
        sync();
        return db.query(table, projection, selection(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c != null && uri.getLastPathSegment().matches("\\d+") && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table == null || table.equals("albums")) {
            return null;
        }
        ContentValues v = known(table, values);
        if (table.equals("images") || table.equals("audio") || table.equals("video")) {
            v.put("media_type", table.equals("images") ? 1 : table.equals("audio") ? 2 : 3);
            table = "files";
        }
        String data = v.getAsString("_data");
        if (data == null && v.getAsString("_display_name") != null) {
            File file = placed(v, uri);
            ContentValues described = describe(Environment.getExternalStorageDirectory(), file, Math.max(0, rowOf(file.getParent())));
            described.putAll(v);
            described.put("date_added", System.currentTimeMillis() / 1000);
            v = described;
            data = file.getAbsolutePath();
        }
        long id = -1;
        if (data != null) {
            id = rowOf(data);
            if (id >= 0) {
                db.update(table, v, "_id = " + id, null);
            }
        }
        if (id < 0) {
            id = db.insert(table, null, v);
        }
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        String table = table(uri);
        return table == null || table.equals("albums") ? 0 : db.delete(base(table), typed(table, selection(uri, selection)), args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        String table = table(uri);
        if (table == null || table.equals("albums")) {
            return 0;
        }
        return db.update(base(table), known(table, values), typed(table, selection(uri, selection)), args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = db.query("files", new String[] {"_data"}, "_id = ?", new String[] {uri.getLastPathSegment()}, null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** The (new, empty) file of an item inserted by name: under its relative path, or its kind's folder. */
    private static File placed(ContentValues v, Uri uri) {
        String relative = v.getAsString("relative_path");
        if (relative == null) {
            String table = table(uri);
            relative = table.equals("images") ? Environment.DIRECTORY_PICTURES : table.equals("audio") ? Environment.DIRECTORY_MUSIC
                    : table.equals("video") ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_DOWNLOADS;
        }
        File file = new File(new File(Environment.getExternalStorageDirectory(), relative), v.getAsString("_display_name"));
        file.getParentFile().mkdirs();
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method) && arg != null) {
            sync();
            long id = rowOf(new File(arg).getAbsolutePath());
            if (id >= 0) {
                out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id));
            }
        }
        return out;
    }

    private static String base(String table) {
        return table.equals("thumbnails") ? table : "files";
    }

    /** A view's rows are the files of its media type. */
    private static String typed(String table, String selection) {
        String type = table.equals("images") ? "1" : table.equals("audio") ? "2" : table.equals("video") ? "3" : null;
        if (type == null) {
            return selection;
        }
        return "media_type = " + type + (selection == null || selection.isEmpty() ? "" : " and (" + selection + ")");
    }

    /** The values whose columns the index has (the device's provider takes more, which nothing here reads). */
    private ContentValues known(String table, ContentValues values) {
        Set<String> columns = new HashSet<>();
        try (Cursor c = db.query(base(table), null, "0", null, null, null, null)) {
            for (String name : c.getColumnNames()) {
                columns.add(name);
            }
        }
        ContentValues v = new ContentValues();
        for (String key : values.keySet()) {
            if (columns.contains(key)) {
                v.put(key, values.getAsString(key));
            }
        }
        return v;
    }

    private long rowOf(String data) {
        try (Cursor c = db.query("files", new String[] {"_id"}, "_data = ?", new String[] {data}, null, null, null)) {
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** Brings the index to the storage as it is: new and changed files in, gone and hidden ones out. */
    private synchronized void sync() {
        db.beginTransaction();
        try {
            syncStorage();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void syncStorage() {
        File root = Environment.getExternalStorageDirectory();
        Map<String, long[]> indexed = new HashMap<>();
        try (Cursor c = db.query("files", new String[] {"_data", "_id", "date_modified", "_size"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                indexed.put(c.getString(0), new long[] {c.getLong(1), c.getLong(2), c.getLong(3)});
            }
        }
        Set<String> seen = new HashSet<>();
        if (root != null && root.isDirectory()) {
            walk(root, root, 0, indexed, seen);
        }
        String rootPath = root == null ? null : root.getAbsolutePath() + "/";
        for (Map.Entry<String, long[]> e : indexed.entrySet()) {
            String path = e.getKey();
            if (path == null || seen.contains(path)) {
                continue;
            }
            if (!new File(path).exists() || (rootPath != null && path.startsWith(rootPath))) {
                db.delete("files", "_id = " + e.getValue()[0], null);
            }
        }
    }

    private void walk(File root, File dir, long parent, Map<String, long[]> indexed, Set<String> seen) {
        File[] children = dir.listFiles();
        if (children == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File f : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            String path = f.getAbsolutePath();
            seen.add(path);
            long[] row = indexed.get(path);
            long id;
            if (row != null && row[1] == f.lastModified() / 1000 && (f.isDirectory() || row[2] == f.length())) {
                id = row[0];
            } else {
                ContentValues v = describe(root, f, parent);
                if (row == null) {
                    v.put("date_added", System.currentTimeMillis() / 1000);
                    id = db.insert("files", null, v);
                } else {
                    id = row[0];
                    v.remove("datetaken"); // the index keeps the date it has
                    db.update("files", v, "_id = " + id, null);
                }
            }
            if (f.isDirectory()) {
                walk(root, f, id, indexed, seen);
            }
        }
    }

    private static ContentValues describe(File root, File f, long parent) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot + 1).toLowerCase() : "";
        String mime = f.isDirectory() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        int type = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2 : mime.startsWith("video/") ? 3 : 0;
        File folder = f.getParentFile();
        String relative = folder.getAbsolutePath().substring(root.getAbsolutePath().length());
        ContentValues v = new ContentValues();
        v.put("_data", f.getAbsolutePath());
        v.put("_display_name", name);
        v.put("title", dot > 0 ? name.substring(0, dot) : name);
        v.put("mime_type", mime);
        v.put("media_type", type);
        v.put("format", f.isDirectory() ? FORMAT_FOLDER : FORMAT_FILE);
        v.put("parent", parent);
        v.put("_size", f.isDirectory() ? 0 : f.length());
        v.put("date_modified", f.lastModified() / 1000);
        v.put("datetaken", type == 1 || type == 3 ? f.lastModified() : null);
        v.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
        v.put("bucket_display_name", folder.getName());
        v.put("relative_path", (relative.startsWith("/") ? relative.substring(1) : relative) + "/");
        v.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
        if (type == 2) {
            v.put("artist", MediaStore.UNKNOWN_STRING);
            v.put("album", folder.getName());
            v.put("album_id", folder.getAbsolutePath().toLowerCase().hashCode());
        }
        return v;
    }
}
