package org.test.flashtest.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

/** Thumbnails of media files: a video's frame, an audio file's embedded album art. */
public class ThumbnailUtilEx {

	/** @return a frame of the video at path, or null when it has none that can be read */
	public static Bitmap createVideoThumbnail(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return retriever.getFrameAtTime(-1);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * @return the album art embedded in the audio file at path, decoded down to about width x
	 *         height, or null when the file carries none
	 */
	public static Bitmap createAudioThumbnail(String path, int width, int height) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			byte[] art = retriever.getEmbeddedPicture();
			if (art == null) return null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(art, 0, art.length, options);
			int sampleSize = 1;
			while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			return BitmapFactory.decodeByteArray(art, 0, art.length, options);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception ignore) {
			}
		}
	}
}
