package org.test.flashtest.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7v2.R;
import org.lordevia.SubTitleActivity;

import fileinfo.DetailItem;

/**
 * The media rows of the file details dialog: tags and play time of audio and video, size and EXIF
 * of images, and for a subtitle file buttons that open it in the text viewer or the subtitle
 * editor. Rows are appended to the caller's list as fileinfo.DetailItem.
 */
public class MediaFileMetaInfoUtil {

    /**
     * type 2 is a folder, which has no media rows. The media kind comes from the file's name.
     */
    public static void getMetadataInfoNew(String path, String name, int type, final Context context, ArrayList out, AtomicBoolean cancelled) {
        if (type == 2 || TextUtils.isEmpty(path) || context == null)
            return;
        final File file = new File(path);
        if (TextUtils.isEmpty(name))
            name = file.getName();
        int mediaType = FileUtil.getMediaTypeOfFileName(name);
        int major = mediaType & 0xF0;
        if (major == 0x30 || major == 0x40) {
            addAudioVideoInfo(context, path, major == 0x40, out, cancelled);
        } else if (major == 0x10) {
            addImageInfo(context, path, out);
        } else if (mediaType == 146) {
            out.add(new DetailItem(context.getString(R.string.meta_media_info)));
            out.add(new DetailItem(context.getString(R.string.text_viewer), new Runnable() {
                /**
                 * Opens the captured file in the text viewer with the captured context.
                 */
                @Override
                public void run() {
                    Util.startTxtViewer(context, file, false);
                }
            }));
            out.add(new DetailItem(context.getString(R.string.meta_subtitle_editor), new Runnable() {
                @Override
                public void run() {
                    // The path is passed under the "file_path" extra, so renaming that key changes
                    // what SubTitleActivity receives.
                    Intent i = new Intent(context, SubTitleActivity.class);
                    i.putExtra("file_path", file.getAbsolutePath());
                    context.startActivity(i);
                }
            }));
        }
    }

    private static void addAudioVideoInfo(Context context, String path, boolean video, ArrayList out, AtomicBoolean cancelled) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            if (cancelled.get())
                return;
            ArrayList rows = new ArrayList();
            addRow(rows, context.getString(R.string.title), mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
            addRow(rows, context.getString(R.string.meta_artist), mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
            addRow(rows, context.getString(R.string.meta_album), mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(duration))
                addRow(rows, context.getString(R.string.meta_duration), formatDuration(Long.parseLong(duration)));
            if (video) {
                String w = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (!TextUtils.isEmpty(w) && !TextUtils.isEmpty(h))
                    addRow(rows, context.getString(R.string.meta_resolution), w + " x " + h);
            }
            String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (!TextUtils.isEmpty(bitrate))
                addRow(rows, context.getString(R.string.meta_bitrate), (Long.parseLong(bitrate) / 1000) + " kbps");
            if (!rows.isEmpty()) {
                out.add(new DetailItem(context.getString(R.string.meta_media_info)));
                out.addAll(rows);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    private static void addImageInfo(Context context, String path, ArrayList out) {
        ArrayList rows = new ArrayList();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        if (opts.outWidth > 0 && opts.outHeight > 0)
            addRow(rows, context.getString(R.string.meta_resolution), opts.outWidth + " x " + opts.outHeight);
        try {
            ExifInterface exif = new ExifInterface(path);
            addRow(rows, context.getString(R.string.meta_date_taken), exif.getAttribute(ExifInterface.TAG_DATETIME));
            addRow(rows, context.getString(R.string.model), exif.getAttribute(ExifInterface.TAG_MODEL));
        } catch (Exception e) {
            LogUtil.e(e);
        }
        if (!rows.isEmpty()) {
            out.add(new DetailItem(context.getString(R.string.meta_media_info)));
            out.addAll(rows);
        }
    }

    private static void addRow(ArrayList rows, String key, String value) {
        if (!TextUtils.isEmpty(value))
            rows.add(new DetailItem(key, value.trim()));
    }

    static String formatDuration(long ms) {
        long s = ms / 1000;
        if (s >= 3600)
            return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
