/*
 * Background task that rewrites the taken date of external media store images whose date taken
 * equals their modification time. doInBackground first decides whether the native EXIF library can
 * be used. updateDateTaken then walks the matching rows in order of date added, picks a date from
 * EXIF or from the row's own columns, and queues one update per row through queueDateUpdate.
 * Progress goes to the activity in ten-percent steps. The queued updates are applied in one batch
 * at the end unless the task was cancelled or an external volume is present. The shared batch list
 * is cleared after applying and again in onPostExecute.
 */
package org.dalvero.zipperplus.photocalendar.loader;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import mediascan.MediaScanUtil;
import org.dalvero.media.ExifInterfaceEx;
import org.dalvero.zipperplus.photocalendar.PhotoAlbumTabActivity;
import org.test.flashtest.browser.search.newsearch.FileSearcher;
import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

public class LoadingDbAscTask extends CommonTask<Void, Integer, Void> {
    public final String tag = "LoadingDbAscTask";
    private PhotoAlbumTabActivity activity;
    /**
     * Static and shared. The static block sets it to UTC, so parsed EXIF times are read as UTC.
     */
    private static SimpleDateFormat exifDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");//$NON-NLS-1$
    private SimpleDateFormat dateFormat12h = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");//$NON-NLS-1$
    private SimpleDateFormat dateFormat24h = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");//$NON-NLS-1$
    /**
     * Set on every run by doInBackground. true means the native library loaded and ExifInterfaceEx
     * is used; false selects the platform ExifInterface with parseExifDate.
     */
    private static boolean exifAvailable = true;

    /**
     * Pending media store updates, one per processed row, applied together by applyPendingUpdates.
     */
    private ArrayList batchOperations = new ArrayList();

    static {
        exifDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));//$NON-NLS-1$
    }

    /**
     * Checked after each row, so stopTask ends the scan at the next row. It also skips saving the
     * load time, applying the batch and publishing the final 100.
     */
    private boolean cancelled = false;

    public LoadingDbAscTask(PhotoAlbumTabActivity activity) {
        super();
        this.activity = activity;

        dateFormat24h.setTimeZone(TimeZone.getTimeZone("UTC"));//$NON-NLS-1$
    }//end LoadingDbAscTask()

    private void updateDateTaken() {
        final String[] proj = {MediaStore.Images.Media.DATA};
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = null;
        // If the query is refused for lack of permission, the message is shown and the activity
        // closed on the UI thread, and the scan does not start.
        try {
            if (ActivityUtil.isAlive(activity))
                cursor = activity.getContentResolver().query(uri, proj, null, null, null);
        } catch (SecurityException e) {
            LogUtil.e(e);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.isNotNull(e.getMessage())) {
                        ToastUtil.show(activity, e.getMessage(), Toast.LENGTH_LONG);
                    }
                    activity.finish();
                }
            });
            return;
        }

        if (cursor != null) {
            cursor.getCount();
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        SharedPreferences preferences = activity.getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        preferences.getLong("last_loaded_date", 0);

        // get a list of image files from the media data base
        if (FileSearcher.projectionExpressionsSupported) {
            // Where SQL expressions are accepted in the projection, a date longer than 13 digits
            // is divided by 1000 before it is returned; e.g. a 16-digit value comes back with 13
            // digits, while a 13-digit value is returned as is. Only rows whose date taken equals
            // the modification time times 1000 are selected, oldest added first.
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    "case when length(" + MediaStore.Images.Media.DATE_TAKEN + ")>13 then " + MediaStore.Images.Media.DATE_TAKEN + "/1000 else " + MediaStore.Images.Media.DATE_TAKEN + " end as " + MediaStore.Images.Media.DATE_TAKEN,
                    "case when length(" + MediaStore.Images.Media.DATE_ADDED + ")>13 then " + MediaStore.Images.Media.DATE_ADDED + "/1000 else " + MediaStore.Images.Media.DATE_ADDED + " end as " + MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE};
            Uri gracketUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = MediaStore.Images.Media.DATE_TAKEN + "= (" + MediaStore.Images.Media.DATE_MODIFIED + " * 1000)";
            cursor = activity.getContentResolver().query(gracketUri, projection, selection, null, MediaStore.Images.Media.DATE_ADDED + " asc");
        } else {
            // Otherwise the raw columns are read, and the same length rule moves into the
            // selection and the sort order.
            String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.MIME_TYPE};
            Uri gracketUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            String selection = String.format("(%s)= (" + MediaStore.Images.Media.DATE_MODIFIED + " * 1000)",
                    "case when length(" + MediaStore.Images.Media.DATE_TAKEN + ")>13 then " + MediaStore.Images.Media.DATE_TAKEN + "/1000 else " + MediaStore.Images.Media.DATE_TAKEN + " end ");

            cursor = activity.getContentResolver().query(gracketUri, projection, selection, null, String.format("%s asc", "case when length(" + MediaStore.Images.Media.DATE_ADDED + ")>13 then " + MediaStore.Images.Media.DATE_ADDED + "/1000 else " + MediaStore.Images.Media.DATE_ADDED + " end "));
        }

        if (cursor != null) {
            int totalcount = cursor.getCount();
            int idCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int pathCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int dateCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            int addedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED);
            int modifiedCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
            int mimetypeCol = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);

            long st = System.currentTimeMillis();
            // Counts are doubles so the ratio below is not cut by integer division.
            double readedCount = 0;
            double realProgress = 0;
            int lastProgress = 0;
            double totalCount = totalcount;
            try {
                if (cursor.moveToFirst()) {
                    do {
                        readedCount++;

                        String dataid = cursor.getString(idCol);
                        String datetaken_string = cursor.getString(dateCol);
                        String path = cursor.getString(pathCol);
                        String dateadded_string = cursor.getString(addedCol); // added datetime
                        cursor.getString(modifiedCol);
                        String mimetype = cursor.getString(mimetypeCol);

                        try {
                            // 경로가 없거나 파일이 없으면 진행률 갱신 없이 건너뛴다.
                            if (!StringUtils.isNotNull(path) || !new File(path).exists()) {
                                continue;
                            }

                            boolean exifHandled = false;
                            // Only JPEG rows with a path try EXIF. With the platform reader the
                            // row counts as handled even when no date parses and nothing is
                            // queued. With ExifInterfaceEx it counts only when an original date is
                            // found; otherwise the fallback below queues one.
                            if (mimetype != null && mimetype.endsWith("jpeg") && StringUtils.isNotNull(path)) {
                                Long.parseLong(datetaken_string);
                                if (!exifAvailable) {
                                    ExifInterface jpgExif = new ExifInterface(path);
                                    long lm = parseExifDate(jpgExif);
                                    if (lm > 0)
                                        queueDateUpdate(new Date(lm), dataid);
                                    exifHandled = true;
                                } else {
                                    Date dv = new ExifInterfaceEx(path, false).getOriginalDate();
                                    if (dv != null) {
                                        dv.getTime();
                                        queueDateUpdate(dv, dataid);
                                        exifHandled = true;
                                    }
                                }
                            }

                            // EXIF 날짜를 쓰지 못했으면 촬영일 또는 추가일을 사용한다.
                            if (!exifHandled) {
                                long datetaken;
                                try {
                                    // An empty date taken falls back to date added times 1000,
                                    // since date added is in seconds and date taken in
                                    // milliseconds; e.g. 1500 becomes 1500000. A parse failure
                                    // gives 0, and any value at or below 0 becomes the current
                                    // time.
                                    if (datetaken_string == null || datetaken_string.length() <= 0)
                                        datetaken = Long.parseLong(dateadded_string) * 1000;
                                    else
                                        datetaken = Long.parseLong(datetaken_string);
                                } catch (Exception ee) {
                                    LogUtil.e(ee);
                                    datetaken = 0;
                                }

                                if (datetaken <= 0) {
                                    datetaken = System.currentTimeMillis();
                                }

                                queueDateUpdate(new Date(datetaken), dataid);
                            }
                        } catch (Exception e) {
                            LogUtil.e(e);
                        } // try~catch

                        LogUtil.d(tag, "Total: " + totalcount + ",Readed: " + readedCount);
                        // 최대값으로 계산한다.
                        realProgress = ((readedCount / totalCount) * 100);
                        int progress = (int) realProgress / 10;
                        if (progress > lastProgress) {
                            lastProgress = progress;
                            publishProgress(((int) realProgress));
                        }
                    } while (cursor.moveToNext() && !cancelled);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }

            cursor.close();

            // 마지막 로딩 시간을 저장한다.
            if (!cancelled) {
                long store = new java.util.Date().getTime();
                // The stored time is in milliseconds and written asynchronously with apply.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("last_loaded_date", store);
                editor.apply();
            }

            if (!cancelled) {
                // 외장 볼륨이 없을 때만 일괄 업데이트를 적용한다.
                if (!MediaScanUtil.hasExternalVolume(activity)) {
                    applyPendingUpdates();
                }
            }


            long redd = System.currentTimeMillis();
            LogUtil.d(tag, "Compumed time: " + (redd - st));

            if (!cancelled) {
                // The final 100 is sent apart from the ten-percent steps, so the activity sees
                // completion once an uncancelled scan over a returned cursor ends.
                publishProgress(100);
            }
        }// if
    }//end updateDateTaken()


    /**
     * 날짜 갱신 작업을 일괄 처리 목록에 추가한다.
     *
     * @param dv
     * @param dataId
     */
    private void queueDateUpdate(Date dv, String dataId) {
        try {
            // The current time is stored as date modified in seconds: a millisecond value above
            // 10^12 is divided by 1000. The taken date stays in milliseconds, and a null date
            // writes 0.
            long localTime = new java.util.Date().getTime();
            long prevLongValue = 0;
            if (dv != null) {
                prevLongValue = dv.getTime();
            }
            if (localTime > 1000000000000L) localTime = localTime / 1000L;

            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // The row is matched by its _ID; nothing is written until the batch is applied.
            String where = MediaStore.Images.Media._ID + "=" + dataId;
            batchOperations.add(ContentProviderOperation.newUpdate(uri).withSelection(where, null).withValue(MediaStore.Images.Media.DATE_TAKEN, prevLongValue).withValue(MediaStore.Images.Media.DATE_MODIFIED, localTime).build());
        } catch (Exception e) {
            LogUtil.e(e);
        }

    }//end queueDateUpdate()

    private void applyPendingUpdates() {
        try {
            // The list is cleared in finally, so the queued updates are dropped whether the batch
            // succeeds or fails.
            synchronized (this) {
                if (batchOperations.size() > 0) {
                    activity.getContentResolver().applyBatch(MediaStore.AUTHORITY, batchOperations);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            batchOperations.clear();
        }
    }//end applyPendingUpdates()


    /**
     * Parses the EXIF DateTime tag as a long timestamp.
     *
     * @param jpgExif
     * @return A long timestamp containing the date time, or -1 if it is not available
     */

    public static long parseExifDate(ExifInterface jpgExif) {
        // Parsing starts at position 0 with the shared UTC format. A missing tag, text that does
        // not match, or an IllegalArgumentException all end in the same result.
        String exifDate = jpgExif.getAttribute(ExifInterface.TAG_DATETIME);
        if (exifDate == null) {
            return -1;
        }
        ParsePosition pos = new ParsePosition(0);
        try {
            Date datetime = exifDateFormat.parse(exifDate, pos);
            if (datetime == null) {
                return -1;
            } else {
                long timestamp = datetime.getTime();
                return timestamp;
            }
        } catch (IllegalArgumentException ex) {
            return -1;
        }

    }//end parseExifDate()


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Forwards the percentage; each call publishes a single value, read from values[0].
        activity.setReadProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Resets the bar before the scan starts.
        activity.setReadProgress(0);
    }

    public void stopTask() {
        cancelled = true;
        // The flag stops the row loop; cancel(true) is the base task's own cancellation.
        cancel(true);
    }


    @Override
    protected Void doInBackground(Void... params) {
        // On x86 the native EXIF library is not attempted. Elsewhere, any Exception or Error from
        // loading it, such as a missing library, marks EXIF as unavailable, and the platform
        // reader is used.
        if (Util.isX86Cpu()) {
            exifAvailable = false;
        } else {
            try {
                System.loadLibrary("exif2");
                exifAvailable = true;
            } catch (Exception e) {
                LogUtil.e(e);
                exifAvailable = false;
            } catch (Error e) {
                LogUtil.e(e);
                exifAvailable = false;
            }
        }
        updateDateTaken();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs after the scan. Clearing the batch drops anything not yet applied, such as updates
        // kept because an external volume was present.
        activity.hideLoading();
        batchOperations.clear();

        isCancelled();
    }

}//end class
