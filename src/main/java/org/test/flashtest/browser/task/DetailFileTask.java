/*
 * Loads one file's detail rows and thumbnail on the worker thread, then shows them in a
 * FileDetailsDialog on the UI thread. Both constructors reduce their input to a FileItem and set
 * up thumbnail options for a 90 dp square. doInBackground runs loadDetails and, if a listener is
 * set and the task was not stopped, passes it the rows. onPostExecute opens the dialog with the
 * rows, thumbnail, md5Hash and the row indexes of the MD5 and permission entries; a folder is
 * handed to DetailFileListTask instead. onPostExecute drops rows and thumbnail once it finishes.
 */
package org.test.flashtest.browser.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import settings.AppSettings;
import common.FileListItem;

import dialog.BiCallback;

import model.FileItem;

import fileinfo.DetailItem;
import fileinfo.FileDetailsDialog;

import fileutil.Md5Calculator;

import app.image.ArchiveImageLoader;
import app.image.DisplayOptions;
import app.image.ImageLoader;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.sysinfo.StorageStats;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NumberUtil;
import org.test.flashtest.util.ProgressDialogTask;
import org.test.flashtest.util.ScreenUtil;

/**
 * Gathers path, name, date, size, MD5 and permission rows plus a thumbnail for one file. For a
 * folder it starts DetailFileListTask instead.
 */
public class DetailFileTask extends ProgressDialogTask {

    private FileItem fileItem;

    /**
     * Holds the permission text read in loadDetails, or an empty string when there is none. It is
     * passed to the dialog together with md5Index and permissionIndex.
     */
    private String md5Hash;
    private Bitmap thumbnail;
    private DisplayOptions imageOptions;
    private ImageSize thumbnailSize;
    /**
     * Positions of the permission and MD5 rows within rows; the six rows built by loadDetails put
     * them at 5 and 4.
     */
    private int permissionIndex;
    private int md5Index;
    private ArrayList rows = new ArrayList();
    /**
     * Held weakly so a pending task does not keep the listener alive; a listener that has been
     * collected is simply not called.
     */
    private WeakReference listenerRef;

    public DetailFileTask(Context context, FileItem fileItem) {
        super(context, true, context.getString(R.string.reading_a_file));
        this.fileItem = fileItem;
        initOptions(context);
    }

    /**
     * Converts a FileListItem into a FileItem. When the entry has no File, one is built from its
     * path.
     */
    public DetailFileTask(Context context, FileListItem fileItem) {
        super(context, true, context.getString(R.string.reading_a_file));
        File file = fileItem.file;
        if (file == null) {
            file = new File(fileItem.path);
        }
        this.fileItem = new FileItem(file);
        // The media type is derived from the file so that loadDetails can pick a thumbnail loader.
        this.fileItem.mediaType = FileUtil.getMediaTypeOfFile(file);
        // 2 marks a folder
        if (file.isDirectory())
            this.fileItem.type = 2;
        initOptions(context);
    }

    private void initOptions(Context context) {
        // Thumbnails are cached in memory and on disk, and requested as a square of 90 dp
        // converted to pixels for this screen.
        imageOptions = new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk(true).build();
        int thumbnailSizePx = (int) ScreenUtil.convertDpToPixel(context, 90);
        this.thumbnailSize = new ImageSize(thumbnailSizePx, thumbnailSizePx);
    }

    private void loadDetails() {
        String md5Hash;
        // thumbnail is reset first, so a stop before the loaders run leaves no thumbnail.
        thumbnail = null;
        if (__isStop()) return;
        try {
            // The permission text (such as "-rw-r--r--") is read only for paths StorageStats
            // supports; otherwise and on any exception it is empty.
            if(StorageStats.isSupportedPath(fileItem.path)) {
                boolean[] stopFlag = new boolean[1];
                md5Hash = Md5Calculator.getPermissionString(fileItem.file, stopFlag);
                if (!stopFlag[0])
                    md5Hash = "";
            } else
                md5Hash = "";
        } catch (Exception e) {
            LogUtil.e(e);
            md5Hash = "";
        }

        // Each stop check returns before any row is added, which leaves rows empty.
        if (__isStop()) return;

        //set permission
        String permission;
        // When there is no permission string, a short form is built from File.canRead and
        // canWrite. For example, a readable read-only file gives "-r", and an unreadable one gives
        // "-".
        if (md5Hash != null && md5Hash.length() != 0) {
            permission = "" + md5Hash;
        } else {
            permission = "" + "-";
            if (fileItem.file.canRead())
                permission += "r";
            if (fileItem.file.canWrite())
                permission += "w";
        }
        this.md5Hash = md5Hash;

        // The date is formatted with the shared AppSettings.dateFormat. File.lastModified returns
        // 0 for a missing file, which formats as the epoch.
        Date lastModifiedDate = new Date();
        lastModifiedDate.setTime(fileItem.file.lastModified());
        String lastModified = AppSettings.dateFormat.format(lastModifiedDate);
        rows.add(new DetailItem(mContext.getString(R.string.file_info_path), fileItem.file.getAbsolutePath()));
        rows.add(new DetailItem(mContext.getString(R.string.file_info_name), fileItem.file.getName()));
        rows.add(new DetailItem(mContext.getString(R.string.file_info_date), lastModified));
        rows.add(new DetailItem(mContext.getString(R.string.file_info_size), NumberUtil.formatFileSizeAndDisplayByte(mContext, fileItem.file.length())));
        // The MD5 row starts with a placeholder, and the dialog receives md5Index to locate it.
        rows.add(new DetailItem("MD5", mContext.getString(R.string.calculating)));
        rows.add(new DetailItem(mContext.getString(R.string.file_info_permission), permission));

        // Both indexes come from rows.size() right after the permission row is added: six rows
        // give permissionIndex 5 and md5Index 4. The MD5 row must therefore stay directly before
        // the permission row.
        permissionIndex = rows.size() - 1;
        md5Index = permissionIndex - 1;

        int mediaType = fileItem.mediaType;
        // The loader is chosen by mediaType. The values 64, 48 and 16 are matched on the high four
        // bits (mediaType & 0xF0), so 0x41 selects the video loader, while 35 and 80 must match
        // exactly. A failing loader is logged and leaves thumbnail null, and any other type gets
        // no thumbnail.
        if ((mediaType & 0xF0) == 64) {
            try {
                Uri uri = Uri.fromFile(fileItem.file);
                thumbnail = ImageLoader.getInstance().loadVideoSync(uri.toString(), thumbnailSize, imageOptions);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else if ((mediaType & 0xF0) == 48) {
            try {
                Uri uri = Uri.fromFile(fileItem.file);
                thumbnail = ImageLoader.getInstance().loadAudioSync(uri.toString(), thumbnailSize, imageOptions);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else if ((mediaType) == 35) {
            try {
                thumbnail = ImageLoader.getInstance().loadApkIconSync(null, mContext.getPackageManager(), fileItem.file.getAbsolutePath(), thumbnailSize, imageOptions);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else if ((mediaType & 0xF0) == 16) {
            try {
                Uri uri = Uri.fromFile(fileItem.file);
                thumbnail = ImageLoader.getInstance().loadImageSync(uri.toString(), thumbnailSize, imageOptions);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        } else if ((mediaType) == 80) {
            try {
                Uri uri = Uri.fromFile(fileItem.file);
                thumbnail = ImageLoader.getInstance().loadNetworkImageSync(uri.toString(), thumbnailSize, ArchiveImageLoader.ArchiveType.ZIP, imageOptions);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    public void setListener(BiCallback listener) {
        // The previous listener's reference is cleared before it is replaced, so only the newest
        // listener can be called.
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.clear();
        }
        listenerRef = new WeakReference(listener);
    }

    @Override
    protected void onPreExecute() {
        try {
            super.onPreExecute();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Folders skip detail loading; onPostExecute shows them through DetailFileListTask instead.
        if (fileItem.type != 2) {
            try {
                loadDetails();
                // The listener runs on the worker thread and receives rows and mUserCancelled. It
                // is called at most once, because the finally block clears its reference.
                if (!__isStop() && listenerRef != null && listenerRef.get() != null) {
                    ((BiCallback) listenerRef.get()).onResult(rows, mUserCancelled);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                if (listenerRef != null) {
                    listenerRef.clear();
                    listenerRef = null;
                }
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The stop state is read before super.onPostExecute runs, and the early return still
        // passes through the finally block.
        boolean _stop = __isStop();
        super.onPostExecute(result);
        try {
            if (_stop)
                return;
            if (fileItem.type == 2) {
                // A folder's details (its size and its files and folders) come from the list task.
                fileItem.selected = true;
                ArrayList folder = new ArrayList();
                folder.add(fileItem);
                new DetailFileListTask((android.app.Activity) mContext, folder).startTask(new Void[]{null});
            } else {
                String title = mContext.getString(R.string.file_details);
                FileDetailsDialog detailsDialog = new FileDetailsDialog();
                detailsDialog.showFileDetails(mContext, title, rows, fileItem.file, null, thumbnail, md5Hash, permissionIndex, md5Index, true, true, fileItem);
            }
        } finally {
            // rows and the bitmap are released after the dialog receives them, so the task cannot
            // show its details a second time.
            rows = null;
            thumbnail = null;
        }
    }

}
