/*
 * Maps integer file-type codes to icon drawables or resource ids, matching some codes exactly and
 * the rest by their high-nibble group (type & 0xF0). An instance built by create loads one
 * BitmapDrawable per icon into public fields, and getDrawable and the instance setImageDrawable
 * hand those out; releaseAll drops them. The static setImageDrawable and getResourceId need no
 * instance and work with resource ids instead. The four lookups do not cover the same codes, so
 * one type can get different icons depending on which lookup is called.
 */
package org.test.flashtest.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import app.image.DisplayOptions;
import app.image.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import org.dalvero.zipperplus7v2.R;

/**
 * File type codes: the high nibble (type & 0xF0) selects the type group.
 */
public class FileThumbNail
{
    /**
     * Icon cache filled by loadResource; each field is null before that and again after
     * releaseAll.
     */
    public BitmapDrawable mSwfFileDrawable;
    public BitmapDrawable mImgFileDrawable;
    public BitmapDrawable mAudioFileDrawable;
    public BitmapDrawable mVideoFileDrawable;
    public BitmapDrawable mPdfFileDrawable;
    public BitmapDrawable mApkFileDrawable;
    public BitmapDrawable mArchiveFileDrawable;
    public BitmapDrawable mHtmlFileDrawable;
    public BitmapDrawable mDocFileDrawable;
    public BitmapDrawable mDefaultFileDrawable;
    public BitmapDrawable m001FileDrawable;
    public BitmapDrawable mTorrentDrawable;
    public BitmapDrawable mSubTitleDrawable;
    public BitmapDrawable mUnknownDrawable;
    public BitmapDrawable mFolderDrawable;

    /**
     * Builds an instance and loads its icons at once, so the result is ready for getDrawable and
     * setImageDrawable.
     */
    public static FileThumbNail create(Context context) {
        FileThumbNail t = new FileThumbNail();
        t.loadResource(context);
        return t;
    }

    /**
     * 리소스를 읽어들인다.
     */
    void loadResource(Context context)
    {
        // Each cast assumes the resource decodes to a BitmapDrawable; any other drawable type
        // throws ClassCastException here.
        mSwfFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_swf_icon);
        mImgFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_img_icon);
        mAudioFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_audio_icon);
        mVideoFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_movie_icon);
        mPdfFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_pdf_icon);
        mApkFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_apk_icon);
        mArchiveFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_archive_icon);
        mHtmlFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_html_icon);
        mDocFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_doc_icon);
        m001FileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_001_icon);
        mTorrentDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_torrent_icon);
        mSubTitleDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_cc_icon);
        mFolderDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.folder_basic);
        mDefaultFileDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_default_icon);
        mUnknownDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.file_unknow_icon);
    }

    /**
     * Only drops the references; afterwards getDrawable returns null and the instance
     * setImageDrawable clears the view, until loadResource runs again.
     */
    public void releaseAll()
    {
        mSwfFileDrawable = null;
        mImgFileDrawable = null;
        mAudioFileDrawable = null;
        mVideoFileDrawable = null;
        mPdfFileDrawable = null;
        mApkFileDrawable = null;
        mArchiveFileDrawable = null;
        mHtmlFileDrawable = null;
        mDocFileDrawable = null;
        mDefaultFileDrawable = null;
        m001FileDrawable = null;

        mTorrentDrawable = null;
        mSubTitleDrawable = null;
        mUnknownDrawable = null;
        mFolderDrawable = null;
    }

    /**
     * 파일의 형식에 따라 이미지를 제공한다.
     */
    public BitmapDrawable getDrawable(int type) {
        // Code 32 is tested before the group switch because its group, 0x20, has no group case;
        // codes 33, 35 and 36 share that group and reach the exact-match switch below.
        if (type == 32) {
            return mSwfFileDrawable;
        } else {
            // Keeps the high nibble, e.g. type 19 (0x13) gives group 16 (0x10) and returns the
            // image icon.
            int group = type & 0xF0;
            BitmapDrawable ret = null;
            switch (group)
            {
                case 16:
                    return mImgFileDrawable;
                case 48:
                    return mAudioFileDrawable;
                case 64:
                    return mVideoFileDrawable;
                case 80:
                    return mArchiveFileDrawable;
                case 96:
                    return mDocFileDrawable;
            }
            // Reached only when the group matched nothing; 113 (0x71) has group 112, which has no
            // case. Codes 2, 145, 146 and group 128 are not handled in this method and get the
            // default icon.
            switch (type)
            {
                case 33:
                    return mPdfFileDrawable;
                case 35:
                    return mApkFileDrawable;
                case 36:
                    return mHtmlFileDrawable;
                case 113:
                    return m001FileDrawable;
            }
            ret = mDefaultFileDrawable;
            return ret;
        }
    }

    /**
     * The view receives whatever the cached field holds, so it shows nothing if the icons are not
     * loaded.
     */
    public void setImageDrawable(ImageView imageView, int fileType)
    {
        int group;

        // Exact codes are checked before groups so that codes such as 145 (0x91, group 144) and
        // 146 (0x92) get their own icons; no group case below matches 144.
        switch (fileType)
        {
            case 2:
                imageView.setImageDrawable(mFolderDrawable);
                return;
            case 32:
                imageView.setImageDrawable(mSwfFileDrawable);
                return;
            case 33:
                imageView.setImageDrawable(mPdfFileDrawable);
                return;
            case 35:
                imageView.setImageDrawable(mApkFileDrawable);
                return;
            case 36:
                imageView.setImageDrawable(mHtmlFileDrawable);
                return;
            case 113:
                imageView.setImageDrawable(m001FileDrawable);
                return;
            case 146:
                imageView.setImageDrawable(mSubTitleDrawable);
                return;
            case 145:
                imageView.setImageDrawable(mTorrentDrawable);
                return;
        }
        group = fileType & 0xF0;
        switch (group)
        {
            case 16:
                imageView.setImageDrawable(mImgFileDrawable);
                return;
            case 48:
                imageView.setImageDrawable(mAudioFileDrawable);
                return;
            case 64:
                imageView.setImageDrawable(mVideoFileDrawable);
                return;
            case 80:
            // Groups 80 and 128 share the archive icon.
            case 128:
                imageView.setImageDrawable(mArchiveFileDrawable);
                return;
            case 96:
                imageView.setImageDrawable(mDocFileDrawable);
                return;
        }
        // Any code with no exact or group match, e.g. 0 or 112, shows the default icon.
        imageView.setImageDrawable(mDefaultFileDrawable);
    }

    /**
     * Resolves the icon by resource id through the image loader instead of the cached drawables,
     * so it needs no instance. The listener argument named type is passed only for code 32; every
     * other branch passes null. Image, audio and video groups throw instead of loading an icon.
     */
    public static void setImageDrawable(ImageLoader imageLoader, int fileType, ImageView imageView, DisplayOptions options, ImageSize targetImageSize, int flags, ImageLoadingListener type) throws Exception {
        int group;
        switch (fileType) {
            case 2:
                imageLoader.displayImage(R.drawable.folder_basic,
                        imageView, options, targetImageSize, flags, null);
                return;
            case 32:
                imageLoader.displayImage(R.drawable.file_swf_icon,
                        imageView, options, targetImageSize, flags, type);
                return;
            case 33:
                imageLoader.displayImage(R.drawable.file_pdf_icon,
                        imageView, options, targetImageSize, flags, null);
                return;
            case 35:
                imageLoader.displayImage(R.drawable.file_apk_icon,
                        imageView, options, targetImageSize, flags, null);
                return;
            case 36:
                imageLoader.displayImage(R.drawable.file_html_icon,
                        imageView, options, targetImageSize, flags, null);
                return;
            case 113:
                imageLoader.displayImage(R.drawable.file_001_icon,
                        imageView, options, targetImageSize, flags, null);
                return;
            case 146:
                imageLoader.displayImage(R.drawable.file_cc_icon,
                        imageView, options, targetImageSize, flags, null);
                return;
            case 145:
                imageLoader.displayImage(R.drawable.file_torrent_icon,
                        imageView, options, targetImageSize, flags, null);
                return;
        }
        // Reached only for codes without an exact case; e.g. 17 (0x11) gives group 16 and throws.
        group = fileType & 0xF0;
        if (group == 16) {
            throw new Exception("FileThumbNail/setImageDrawable/image not supported");
        } else if (group == 48) {
            throw new Exception("FileThumbNail/setImageDrawable/audio not supported");
        } else if (group == 64) {
            throw new Exception("FileThumbNail/setImageDrawable/video not supported");
        } else if (group == 80 || group == 128) {
            imageLoader.displayImage(R.drawable.file_archive_icon,
                    imageView, options, targetImageSize, flags, null);
            return;
        } else if (group == 96) {
            imageLoader.displayImage(R.drawable.file_doc_icon,
                    imageView, options, targetImageSize, flags, null);
            return;
        }
        imageLoader.displayImage(R.drawable.file_default_icon,
                imageView, options, targetImageSize, flags, null);
    }

    /**
     * Uses the same exact-then-group order but returns a resource id. Codes 35 and 113 have no
     * exact case here, so they fall to groups 32 and 112, which match nothing, and get the default
     * icon.
     */
    public static int getResourceId(int fileType)
    {
        int group;

        switch (fileType)
        {
            case 2:			{ return R.drawable.folder_basic; }
            case 32:		{ return R.drawable.file_swf_icon; }
            case 33:		{ return R.drawable.file_pdf_icon; }
            case 36:		{ return R.drawable.file_html_icon; }
            case 146:		{ return R.drawable.file_cc_icon; }
            case 145:		{ return R.drawable.file_torrent_icon; }
        }
        group = fileType & 0xF0;
        // Group 48 maps to the audio icon and group 64 to the movie icon.
        if (group == 16)			{ return R.drawable.file_img_icon; }
        else if (group == 48)		{ return R.drawable.file_audio_icon; }
        else if (group == 64)		{ return R.drawable.file_movie_icon; }
        else if (group == 80 || group == 128)	{ return R.drawable.file_archive_icon; }
        else if (group == 96)		{ return R.drawable.file_doc_icon; }
        return R.drawable.file_default_icon;
    }
}
