package org.test.flashtest.browser.search.newsearch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The device's media index for the tests: the "media" provider's files table (content://media/external/file)
 * in an in-memory SQLite database, filled with the files a test makes.
 */
public class FakeMediaStore extends ContentProvider {
    private static SQLiteDatabase db;

    /** Registers an empty index under the "media" authority. */
    public static void install() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key, _data text, date_modified integer, _size integer,"
                + " media_type integer, bucket_id integer, bucket_display_name text)");
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
    }

    /** Indexes an existing file with its media type (MediaStore.Files.FileColumns.MEDIA_TYPE_*). */
    public static void add(File file, int mediaType) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        v.put(MediaStore.Files.FileColumns.DATE_MODIFIED, file.lastModified() / 1000);
        v.put(MediaStore.Files.FileColumns.SIZE, file.length());
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        v.put("bucket_id", file.getParentFile().getAbsolutePath().hashCode());
        v.put("bucket_display_name", file.getParentFile().getName());
        db.insert("files", null, v);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
