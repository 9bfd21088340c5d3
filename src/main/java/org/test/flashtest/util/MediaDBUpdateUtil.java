/*
 * Keeps Android's MediaStore in step with a file that has been moved or renamed on disk by
 * rewriting the stored path of the row that still points at the old location. updateMediaDB is the
 * entry point: it classifies the new file, calls the matching video, image or audio helper to
 * update that type's table, and then updates the generic files table whatever the type. Each
 * helper repeats the same steps: query by the old absolute path, take the first row's _ID, and set
 * that row's DATA column to the new absolute path. Errors are logged rather than thrown, and
 * nothing is returned, so a caller cannot tell whether any row changed.
 */
package org.test.flashtest.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

public final class MediaDBUpdateUtil {

    public static final String TAG = "MediaDBUpdateUtil";
    /**
     * Shared instance; the private constructor below keeps other instances from being made,
     * although no state is held between calls.
     */
    public static final MediaDBUpdateUtil INSTANCE = new MediaDBUpdateUtil();

    private MediaDBUpdateUtil() {
    }

    /**
     * Expects the file to be at its new path already: if newFile does not exist nothing is
     * updated, while oldFile only supplies the path string to search for, so it need not exist any
     * more.
     */
    public  void updateMediaDB(Context context, File oldFile, File newFile) {

        int mediaType;

        if (context == null || oldFile == null || newFile == null) {
            return;
        }
        if (!newFile.exists()) {
            return;
        }
        // Only the high four bits of the media type choose the table; for example a type of 0x12
        // masks to 0x10, which is 16, and goes to the image helper. Any value the switch does not
        // list skips the type-specific update but still reaches the files table update below.
        mediaType = FileUtil.getMediaTypeOfFile(newFile);
        switch (mediaType & 0xF0) {
            case 64: // video
                updateMediaDBForVideo(context, oldFile, newFile);
                break;
            case 16: // image
                updateMediaDBForImage(context, oldFile, newFile);
                break;
            case 48: // audio
                updateMediaDBForAudio(context, oldFile, newFile);
                break;
        }

        // move the entry in the generic files table as well
        Cursor cur = null;
        try {
            String[] FILE_PROJECTION = {MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DATA,
                    MediaStore.MediaColumns.DATE_MODIFIED
            };
            // The old path is quoted with sqlEscapeString so a path containing a single quote
            // still forms a valid SQL literal and is matched exactly.
            String where = MediaStore.MediaColumns.DATA + " = " + DatabaseUtils.sqlEscapeString(oldFile.getAbsolutePath());
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(MediaStore.Files.getContentUri("external"), FILE_PROJECTION, where, null, MediaStore.MediaColumns.DATA + " ASC");
            // Only the first matching row is moved; a null cursor or an empty result leaves the
            // table unchanged.
            if (cur != null && cur.moveToNext()) {
                try {
                    // The update then targets the row by its _ID rather than by path, so it
                    // changes exactly the row that was found.
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.MediaColumns._ID));
                    Uri uri = MediaStore.Files.getContentUri("external");
                    String whereClause = MediaStore.MediaColumns._ID + "=" + id;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, newFile.getAbsolutePath());
                    int numUpdated = cr.update(uri, values, whereClause, null);
                    LogUtil.d("FileMgr", "updated=" + numUpdated);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        } catch (Exception e) {
            // The outer catch covers failures of the query itself, the inner one failures of the
            // update; both only log.
            LogUtil.e(e);
        } finally {
            // Closing in finally releases the cursor on every path, including after a caught
            // exception.
            if (cur != null) {
                try {
                    cur.close();
                } catch (Throwable ignored) {
                    // failures while closing are ignored
                }
            }
        }
    }

    /**
     * Updates only the video table; updateMediaDB already calls it for files classified as video,
     * so calling both would run the same update twice.
     */
    public  void updateMediaDBForVideo(Context context, File oldFile, File newFile) {
        Cursor cur = null;
        if (context == null || oldFile == null || newFile == null) {
            return;
        }
        try {
            String[] VIDEO_PROJECTION = {MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_MODIFIED
            };
            String where = MediaStore.Video.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(oldFile.getAbsolutePath());
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, where, null, MediaStore.Video.Media.DATA + " ASC");
            if (cur != null && cur.moveToNext()) {
                try {
                    String index = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.Video.Media._ID));
                    Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    // The generic MediaColumns._ID name is used in the filter; it is the same
                    // column name as the video table's _ID.
                    String whereClause = MediaStore.MediaColumns._ID + "=" + id;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, newFile.getAbsolutePath());
                    int numUpdated = cr.update(uri, values, whereClause, null);
                    LogUtil.d("FileMgr", "updated=" + numUpdated);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Throwable ignored) {
                    // failures while closing are ignored
                }
            }
        }
    }

    /**
     * Same steps as the video helper but against the images table; if no row has the old path,
     * nothing changes.
     */
    public  void updateMediaDBForImage(Context context, File oldFile, File newFile) {
        Cursor cur = null;
        if (context == null || oldFile == null || newFile == null) {
            return;
        }
        try {
            String[] IMAGE_PROJECTION = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_MODIFIED
            };
            String where = MediaStore.Images.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(oldFile.getAbsolutePath());
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, where, null, MediaStore.Images.Media.DATA + " ASC");
            if (cur != null && cur.moveToNext()) {
                try {
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
                    Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    String whereClause = MediaStore.MediaColumns._ID + "=" + id;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, newFile.getAbsolutePath());
                    int numUpdated = cr.update(uri, values, whereClause, null);
                    LogUtil.d("FileMgr", "updated=" + numUpdated);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Throwable ignored) {
                    // failures while closing are ignored
                }
            }
        }
    }

    /**
     * Same steps as the video helper but against the audio table, with the same null checks and
     * logging.
     */
    public  void updateMediaDBForAudio(Context context, File oldFile, File newFile) {
        Cursor cur = null;
        if (context == null || oldFile == null || newFile == null) {
            return;
        }
        try {
            String[] AUDIO_PROJECTION = {MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.DATE_MODIFIED
            };
            String where = MediaStore.Audio.Media.DATA + " = " + DatabaseUtils.sqlEscapeString(oldFile.getAbsolutePath());
            ContentResolver cr = context.getContentResolver();
            cur = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, where, null, MediaStore.Audio.Media.DATA + " ASC");
            if (cur != null && cur.moveToNext()) {
                try {
                    int id = cur.getInt(cur.getColumnIndex(MediaStore.Audio.Media._ID));
                    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    String whereClause = MediaStore.MediaColumns._ID + "=" + id;
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DATA, newFile.getAbsolutePath());
                    int updatedNum = cr.update(uri, values, whereClause, null);
                    LogUtil.d("FileMgr", "updated=" + updatedNum);
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            if (cur != null) {
                try {
                    cur.close();
                } catch (Throwable ignored) {
                    // failures while closing are ignored
                }
            }
        }
    }
}
