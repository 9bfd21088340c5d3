package org.test.flashtest.util;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;

import exif.Rotation;
import app.image.NoOp;

import java.io.InputStream;

public class ImageRotationUtil
{

	/**
	 * Get the rotation of an image from its EXIF orientation. Doesn't check if it is image explicitly.
	 *
	 * @param ex EXIF information about an image
	 * @return Details about the image rotation
	 */
	public static Rotation.Result getRotationFromExif(final ExifInterface ex)
	{
		// A missing orientation tag reads as NORMAL, giving 0 degrees and no flip.
		final int orientation = ex.getAttributeInt(
			ExifInterface.TAG_ORIENTATION,
			ExifInterface.ORIENTATION_NORMAL
		);

		boolean isFlipped = false;
		int rotation = 0;
		switch(orientation)
		{
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			// Mirrored orientations become a rotation plus a flip flag, e.g. TRANSPOSE is 270
			// degrees flipped.
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				rotation = 0;
				isFlipped = true;
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				rotation = 180;
				isFlipped = true;
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				rotation = 270;
				isFlipped = true;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				rotation = 90;
				isFlipped = true;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			default:
				// nothing
		}
		return new Rotation.Result(rotation, isFlipped);
	}

	/**
	 * Returns null if the stream cannot be opened or reading the EXIF data fails. The stream is
	 * closed in every case.
	 */
	@RequiresApi(api = Build.VERSION_CODES.N)
	public static Rotation.Result getRotationFromExifInputStream(final Context context,
																 final Uri uri)
	{
		InputStream is = null;
		try
		{
			is = context.getContentResolver().openInputStream(uri);
			if(is != null)
			{
				NoOp.noop();
				ExifInterface exifInterface = ExifUtil.readExif(is);
				return getRotationFromExif(exifInterface);
			}
			else
			{
				return null;
			}
		}
		catch(final Exception ex)
		{
			LogUtil.e(ex);
			return null;
		} finally
		{
			try
			{
				if(is != null)
				{
					is.close();
				}
			}
			catch(Exception ex)
			{
				LogUtil.e(ex);
			}
		}
	}

	/**
	 * Read the degrees that an image should be rotated from the media store.
	 *
	 * @param context Context
	 * @param uri     The image to be tested
	 * @return The image rotation in degrees, or null if not found
	 */
	public static Integer getRotationFromMediaStore(final Context context,
													final Uri uri)
	{
		// Null means no row, no orientation column, or a query error. A present column yields its
		// value in degrees.
		Cursor cursor = null;
		try
		{
			final String[] columns = new String[]{MediaStore.Images.ImageColumns.ORIENTATION};
			cursor = context.getContentResolver().query(uri, columns, null, null, null);
			Integer ret = null;

			if(cursor != null && cursor.moveToFirst())
			{

				final int orientationColumnIndex =
					cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
				if(orientationColumnIndex != -1)
				{
					ret = cursor.getInt(orientationColumnIndex);
				}
			}
			return ret;
		}
		catch(final Exception ex)
		{
			LogUtil.e(ex);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
		// Reached only after an exception, since the try block returns on every other path.
		return null;
	}

}
