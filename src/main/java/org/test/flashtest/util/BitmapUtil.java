/*
 * Static helpers that decode image files, content Uris and MediaStore entries into downsampled
 * bitmaps, then optionally crop, round, rotate or rescale them. Most decoders use the same two
 * passes: a bounds-only decode fills outWidth and outHeight, then an inSampleSize is derived from
 * a target length and the real decode runs with the same options object. The EXIF-aware variants
 * decode first, then rotate by the file's orientation tag, recycling the intermediate bitmap. The
 * static flag gEnableNativeAlloc is shared state: createNativeBitmapOption clears it once
 * reflection fails, and rescaleBitmapCheckNativeAlloc reads it before choosing its options.
 */
package org.test.flashtest.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

public class BitmapUtil {

  /**
   * Starts true and is set false by createNativeBitmapOption when the inNativeAlloc field cannot
   * be set, so later rescaleBitmapCheckNativeAlloc calls stop asking for native options; nothing
   * shown sets it back to true.
   */
  public static boolean gEnableNativeAlloc = true;

  /**
   * Scales the bitmap so it covers width x height, then cuts a window centred on the given
   * fractional point, clamped inside the source. Example: 800x600 to 200x200 at 0.5/0.5 gives
   * scale max(0.25, 0.333)=0.333, a 600x600 source window at x=400-300=100, y=300-300=0, scaled to
   * 200x200. The input is recycled when a new bitmap is produced, so callers must not reuse it
   * afterwards.
   */
  private static Bitmap __cropBitmap(Bitmap bitmap, int width, int height,
                                   float horizontalCenterPercent, float verticalCenterPercent) {

    if (bitmap == null || bitmap.isRecycled()) {
      return null;
    }

    if (horizontalCenterPercent < 0 || horizontalCenterPercent > 1 ||
            verticalCenterPercent < 0 || verticalCenterPercent > 1) {
      throw new IllegalArgumentException("horizontalCenterPercent and verticalCenterPercent must be between 0.0f and 1.0f, inclusive.");
    }

    int srcWidth = bitmap.getWidth();
    int srcHeight = bitmap.getHeight ();
    // An exact size match returns the same instance unchanged and unrecycled.
    if (srcWidth == width && srcHeight == height) {
      return bitmap;
    }

    Matrix m = new Matrix();
    // Taking the larger ratio makes both output sides at least the target, so the surplus on one
    // axis is cropped rather than letterboxed.
    float scale = Math.max ((float) width / (float) srcWidth, (float) height / (float) srcHeight);
    m.setScale (scale, scale);

    int deltaWidth = Math.round ((float) width / scale);
    int deltaHeight = Math.round ((float) height / scale);
    int x = (int) (srcWidth * horizontalCenterPercent - deltaWidth / 2);
    int y = (int) (srcHeight * verticalCenterPercent - deltaHeight / 2);
    // Clamping to [0, src - delta] keeps the window inside the source even when the centre point
    // sits near an edge.
    Bitmap b2 = Bitmap.createBitmap (bitmap, Math.max (Math.min (x, srcWidth - deltaWidth), 0),
            Math.max (Math.min (y, srcHeight - deltaHeight), 0), deltaWidth, deltaHeight, m, true);
    if (b2 != bitmap && !bitmap.isRecycled()) {
      bitmap.recycle ();
    }
    return b2;
  }

  /**
   * 이미지의 중앙만을 square 형태로 얻어낸다.
   * @param context
   * @param filePath
   * @param size
   * @return 크롭된 이미지
   */
  public static Bitmap centerCropBitmapWithFile (Context context, String filePath, int size) {
    // Samples only when both sides exceed size, so the short side is not reduced below the target
    // before cropping. Example: 4000x3000 at size 300 gives ws=14, hs=11 and requests sample 14,
    // then __cropBitmap takes a centred square and scales it to size x size.
    final BitmapFactory.Options opt = new BitmapFactory.Options ();
    Bitmap bm;
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeFile (filePath, opt);
    int originWidth = opt.outWidth; 
    int originHeight = opt.outHeight;
    if (originWidth > size && originHeight > size) {
      int ws = originWidth / size + 1;
      int hs = originHeight / size + 1;
      
      opt.inSampleSize = Math.max(ws, hs);
      opt.inJustDecodeBounds = false;
      bm = BitmapFactory.decodeFile (filePath, opt);
    } else {
      opt.inJustDecodeBounds = false;
      bm = BitmapFactory.decodeFile (filePath, opt);
    }
    
    return __cropBitmap (bm, size, size, 0.5f, 0.5f);
  }

  /**
   * 비트맵을 원형으로 만든다.
   * @param b
   * @return 원형의 비트맵
   */
  public static Bitmap createCircleBitmap (Bitmap b) {
    Bitmap target = null;
    try {
      target = Bitmap.createBitmap (b.getWidth (), b.getHeight (), Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas (target);
      Paint p = new Paint ();
      Rect r = new Rect (0, 0, b.getWidth (), b.getHeight ());
      RectF rf = new RectF (r);
      p.setAntiAlias (true);
      c.drawARGB (0, 0, 0, 0);
      p.setColor (Color.GRAY);
      c.drawOval (rf, p);
      p.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC_IN));
      c.drawBitmap (b, r, r, p);
    } catch (Exception e) {
      LogUtil.e (e);
    } catch (OutOfMemoryError e) {
      LogUtil.e (e);
    }
    return target;
  }

  /**
   * Sets the inNativeAlloc field through reflection because it is looked up by name at run time;
   * when the field is absent or inaccessible, plain options are still returned and
   * gEnableNativeAlloc is turned off for the rest of the process.
   */
  public static BitmapFactory.Options createNativeBitmapOption() {
    BitmapFactory.Options options = new BitmapFactory.Options();
      try {
          Field field  = BitmapFactory.Options.class.getField("inNativeAlloc");
          field.setBoolean(options, true);
      } catch (Exception e) {
          gEnableNativeAlloc = false;
          LogUtil.e(e);
      }
    return options;
  }

  /**
   * Same mask technique as createCircleBitmap, but with a rounded rectangle whose corner radius is
   * radius pixels on both axes.
   */
  public static Bitmap createRoundedBitmap (Bitmap b, int radius) {
    Bitmap target = null;
    try {
      target = Bitmap.createBitmap (b.getWidth (), b.getHeight (), Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas (target);
      Paint p = new Paint ();
      Rect r = new Rect (0, 0, b.getWidth (), b.getHeight ());
      RectF rf = new RectF (r);
      p.setAntiAlias (true);
      c.drawARGB (0, 0, 0, 0);
      p.setColor (Color.GRAY);
      c.drawRoundRect (rf, radius, radius, p);
      p.setXfermode (new PorterDuffXfermode (PorterDuff.Mode.SRC_IN));
      c.drawBitmap (b, r, r, p);
    } catch (Exception e) {
      LogUtil.e (e);
    } catch (OutOfMemoryError e) {
      LogUtil.e (e);
    }
    return target;
  }

  @Deprecated
  public static Bitmap createThumbnailFromEXIF (Context context, String imagePath, int defaultSize) {
      try {
          if (TextUtils.isEmpty(imagePath)) {
              return null;
          }

          byte[] thumbData = null;

        try {
          ExifInterface exif = new ExifInterface (imagePath);
          thumbData = exif.getThumbnail ();
        } catch (IOException e) {
          LogUtil.e (e);
        }

        Bitmap ret = null;
        if (thumbData != null) {
          BitmapFactory.Options opt = new BitmapFactory.Options ();
          opt.inJustDecodeBounds = true;
          ret = BitmapFactory.decodeByteArray (thumbData, 0, thumbData.length, opt);

          int outWidth = opt.outWidth;
          if (outWidth > 0) {
            int outHeight = opt.outHeight;
            if (outHeight > 0) {
              // Same rule as the other decoders: sample = max(w / size + 1, h / size + 1), only
              // when a side exceeds the target.
              if (outWidth > defaultSize || outHeight > defaultSize) {
                int ws = outWidth / defaultSize + 1;
                int hs = outHeight / defaultSize + 1;
                opt.inSampleSize = (ws > hs) ? ws : hs;
              }
              opt.inJustDecodeBounds = false;
              ret = BitmapFactory.decodeByteArray (thumbData, 0, thumbData.length, opt);
              if (ret != null && !ret.isRecycled ()) {
                return ret;
              }
            }
          }
        }

        ret = rescaleBitmapCheckNativeAlloc (context, imagePath, defaultSize);
        return ret;
      } catch (OutOfMemoryError e) {
          LogUtil.e (e);
          return null;
      }
  }

  /**
   * 가로 세로가 모두 200 이상을 유지하는 2 제곱수 샘플사이즈로 파일을 디코딩한다.
   * @param file
   * @return 디코딩된 비트맵. 파일이 없으면 null
   */
  public static Bitmap decodeBitmapFromFile (File file) {
    // Halves both sides while each half stays at least 200, doubling sampleSize each time.
    // Example: 1600x1200 goes to 800x600 (2), then 400x300 (4); the next halving gives 150 for the
    // height, so sample 4 is used. Images with a side under 400 decode at full size. Each pass
    // opens its own stream, because the bounds pass consumes the first one.
    try {
      BitmapFactory.Options opt = new BitmapFactory.Options ();
      int sampleSize = 1;
      opt.inJustDecodeBounds = true;
      try (FileInputStream boundsIn = new FileInputStream (file)) {
        BitmapFactory.decodeStream (boundsIn, null, opt);
      }
      int bitmapWidth = opt.outWidth;
      int bitmapHeight = opt.outHeight;
      while (bitmapWidth / 2 >= 200 && bitmapHeight / 2 >= 200) {
        bitmapWidth /= 2;
        bitmapHeight /= 2;
        sampleSize *= 2;
      }
      BitmapFactory.Options decodeOpt = new BitmapFactory.Options ();
      decodeOpt.inSampleSize = sampleSize;
      try (FileInputStream decodeIn = new FileInputStream (file)) {
        return BitmapFactory.decodeStream (decodeIn, null, decodeOpt);
      }
    } catch (IOException e) {
      // A missing or unreadable file gives null instead of an exception.
      return null;
    }
  }

  private static void closeQuietly (Closeable c) {
    if (c == null) {
      return;
    }
    try {
      c.close ();
    } catch (IOException e) {
      LogUtil.e (e);
    }
  }

  /**
   * Resolves getAllocationByteCount by name at run time and returns 0 when the lookup or call
   * fails, so a 0 can mean either failure or an empty allocation.
   */
  private static int getAllocationByteCount (Bitmap b) {
    try {
      Method method = Bitmap.class.getMethod ("getAllocationByteCount");
      method.setAccessible (true);
      return (Integer) method.invoke (b);
    } catch (Exception e) {
      LogUtil.e (e);
      return 0;
    }
  }

  @Nullable
  public static Bitmap getBitmapFromUri(ContentResolver contentResolver, Uri uri) {
    Bitmap image = null;
    try {
      ParcelFileDescriptor parcelFileDescriptor =
              contentResolver.openFileDescriptor(uri, "r");
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
      if(fileDescriptor != null) {
        image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
      }
    } catch (IOException e) {
      LogUtil.e (e);
    }
    return image;
  }

  /**
   * Returns {width, height} from a bounds-only decode without allocating pixels; if an exception
   * is thrown the array keeps its initial zeros.
   */
  public static int[] getBitmapSizeWithDecode (String filePath) {
    int bitmapSize[] = new int[2];
    try {
      BitmapFactory.Options opt = new BitmapFactory.Options ();
      opt.inJustDecodeBounds = true;
      BitmapFactory.decodeFile (filePath, opt);
      bitmapSize[0] = opt.outWidth;
      bitmapSize[1] = opt.outHeight;
    } catch (Exception e) {
      LogUtil.e (e);
    }
    return bitmapSize;
  }

  /**
   * 이미지를 비트맵으로 읽어 들이지 않고 Uri (File Descriptor) 를 통해 비트맵 크기 구함
   * @param context
   * @param uri
   * @return 해당 이미지의 가로 세로 크기
   */
  public static int[] getBitmapSizeWithDecodeWithUriFd (Context context, Uri uri) {
    // Bounds-only decode through a file descriptor, so only the header is read; both sides stay 0
    // when the descriptor is null or opening fails.
    int[] bitmapSize = new int[2];
    ContentResolver contentResolver = context.getContentResolver();
    BitmapFactory.Options opt = new BitmapFactory.Options ();
    opt.inJustDecodeBounds = true;
    try {
      ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
      if (fileDescriptor != null) {
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
        bitmapSize[0] = opt.outWidth;
        bitmapSize[1] = opt.outHeight;
      }
      parcelFileDescriptor.close();
    } catch (Exception e) {
      LogUtil.e (e);
    } catch (OutOfMemoryError e) {
      LogUtil.e (e);
    }
    return bitmapSize;
  }

  /**
   * 비트맵을 MediaStore 에 저장하고 그 Uri 를 반환
   * @param context
   * @param inImage
   * @return 저장된 이미지의 Uri. 실패 시 null
   */
  public static Uri getImageUrifromBitmap (Context context, Bitmap inImage) {
    // The image is stored through MediaStore.Images.Media.insertImage with the fixed title
    // "Title"; the returned string is parsed as a Uri only when StringUtils.isNotNull accepts it.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
    String path = MediaStore.Images.Media.insertImage (context.getContentResolver(),
            inImage,
            "Title",
            null);
    if (StringUtils.isNotNull (path)) {
      return Uri.parse (path);
    }

    return null;
  }

  /**
   * 비트맵 이미지의 긴쪽(가로 또는 세로)을 기준으로 비율을 유지하며 resize 한다.
   * 목표 길이보다 큰 경우에만 목표 길이로 resize 한다.
   * @param b
   * @param targetLength
   * @return resized 비트맵
   */
  public static Bitmap getResizeBitmap (Bitmap b, int targetLength) {
    // Only shrinks: the longer side is set to targetLength and the other keeps the ratio,
    // truncated. Example: 1000x500 with target 400 gives 400x200. A square image goes through the
    // height branch. When no shrink is needed, createScaledBitmap is still called with the
    // original size.
    if (b == null) return null;

    final int originWidth = b.getWidth();
    final int originHeight = b.getHeight();
    int newWidth, newHeight;

    // 가로 또는 세로 중 긴쪽을 기준으로 약 1 이하의 수 scale 비율을 구한다.
    if (originWidth > originHeight) {
      if (targetLength < originWidth ) {
        newWidth = targetLength;
        float scale = targetLength / (float)originWidth;
        newHeight = (int) (originHeight * scale);
      } else {
        newWidth = originWidth;
        newHeight = originHeight;
      }
    } else {
      if (targetLength < originHeight ) {
        newHeight = targetLength;
        float scale = targetLength / (float)originHeight;
        newWidth = (int) (originWidth * scale);
      } else {
        newWidth = originWidth;
        newHeight = originHeight;
      }
    }

    return Bitmap.createScaledBitmap(b, newWidth, newHeight, true);
  }

  /**
   * 비트맵 이미지 사이즈를 구한다.
   * @param b src 비트맵
   * @return 이미지 사이즈. 비트맵이 null 이거나 recycle 되었으면 0 반환.
   */
  public static int getSizeOfBitmap(Bitmap b) {
    if (b == null || b.isRecycled ()) {
      return 0;
    }

    // Reports the bytes backing the bitmap's pixels, which can exceed width x height x
    // bytes-per-pixel when the buffer is reused.
    return b.getAllocationByteCount ();
  }
  
  /**
   * Fixed 90px target with the usual sample formula, decoding the file twice (bounds, then
   * pixels); the result is only sampled, not scaled to exactly 90.
   */
  public static Bitmap getThumbnailFromFile (Context context, String filePath) {
    Bitmap ret = null;
    int defaultSize = 90;
    final BitmapFactory.Options opt = new BitmapFactory.Options ();
    opt.inJustDecodeBounds = true;
    ret = BitmapFactory.decodeFile (filePath, opt);
    int originWidth = opt.outWidth; 
    int originHeight = opt.outHeight;
    if (originWidth > defaultSize || originHeight > defaultSize) {
      int ws = originWidth / defaultSize + 1;
      int hs = originHeight / defaultSize + 1;
      opt.inSampleSize = (ws > hs) ? ws : hs;
    }
    opt.inJustDecodeBounds = false;
    ret = BitmapFactory.decodeFile (filePath, opt);

    return ret;
  }

  /**
   * 이미지의 썸네일을 구한다.
   * @param cr ContentResolver
   * @return
   */
  @Deprecated
  public static Bitmap getThumbnailFromUri (ContentResolver cr, Uri uri) { 
    // The 90x90 Point is passed to the provider under the key "thumbnail_size" in the open
    // options; whatever stream the provider returns is decoded as is, without further scaling.
    Point standardSize = new Point(90, 90);
    Bundle opts = new Bundle();
    opts.putParcelable("thumbnail_size", standardSize);
    Bitmap ret = null;
    AssetFileDescriptor.AutoCloseInputStream imageStream = null;
    AssetFileDescriptor afd = null;

    try {
      afd = cr.openTypedAssetFileDescriptor (uri, "image/*", opts);
      imageStream = new AssetFileDescriptor.AutoCloseInputStream (afd);
      ret = BitmapFactory.decodeStream (imageStream);

    } catch (IOException e) {
      LogUtil.e (e);
    } catch (OutOfMemoryError e) {
      LogUtil.e (e);
    } finally {
      if (imageStream != null) {
        try {
          // Closing the AutoCloseInputStream also closes the wrapped asset descriptor, so afd
          // needs no separate close.
          imageStream.close ();
        } catch (IOException e) {
          LogUtil.e (e);
        }
      }
    }

    return ret;
  }
  
  /**
   * MediaStore 에서 동영상의 썸네일(MICRO_KIND) 이미지를 구한다.
   * @param filePath 동영상 파일 절대 경로
   * @param context
   * @return
   */
  public static Bitmap getVideoThumbNailBitmap (String filePath, Context context) {
    // Looks up the video row whose DATA column equals filePath exactly, takes the first row only,
    // and asks MediaStore for a thumbnail of that row's _ID with kind 3. Returns null when no row
    // matches.
    Cursor cursor = null;
    Bitmap thumbBitmap = null;
    String  uniqueOrder = "bucket_display_name";
    
    String[] projection = {
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DISPLAY_NAME
    };
    
    String videoPath[] = {filePath};
    String selectedStr = projection[1] + "=?";

    cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        projection,
        selectedStr, 
        videoPath, 
        uniqueOrder);
    
    try {
      if (cursor != null && cursor.moveToFirst ()) {
        String path = cursor.getString(cursor.getColumnIndex (MediaStore.Video.Media.DATA));
        LogUtil.d ("Zipper", path); 
        long videoId = cursor.getLong (cursor.getColumnIndex (MediaStore.Video.Media._ID)); 
        thumbBitmap = MediaStore.Video.Thumbnails.getThumbnail (context.getContentResolver(), videoId, 3, null);
        if (thumbBitmap != null) {
          LogUtil.d ("Zipper", "w=" + thumbBitmap.getWidth () + ",h=" + thumbBitmap.getHeight ());
        }
      }
    } finally {
      if (cursor != null) {
        cursor.close ();
      }
    }
    
    return thumbBitmap;
  }

  /**
   * Registers an existing file with MediaStore as a JPEG. DATE_TAKEN is stored in milliseconds
   * while DATE_ADDED and DATE_MODIFIED are divided by 1000 into seconds; SIZE comes from the file
   * length. Returns the new row's Uri as a string, or null when insert yields null or throws.
   */
  public static String insertImage (ContentResolver cr, File target, 
      String name, String description) { 
    try {
      long dateTaken = System.currentTimeMillis();
      Uri url = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      ContentValues values = new ContentValues();
      values.put(MediaStore.Images.ImageColumns.TITLE, name); ; 
      values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, target.getName ()); 
      values.put(MediaStore.Images.ImageColumns.DESCRIPTION, description); 
      values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken); 
      values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateTaken / 1000); 
      values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000); 
      values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg"); 
      values.put(MediaStore.Images.ImageColumns.SIZE, target.length ()); 
      values.put (MediaStore.MediaColumns.DATA, target.getPath ());
      
      Uri newUrl = cr.insert(url, values);
      
      return newUrl == null ? null : newUrl.toString();
    } catch (Exception e) {
      LogUtil.e (e);
      return null;
    }
  }
  
  /**
   * Decodes a sampled, mutable bitmap, then applies the EXIF orientation. Only the 90, 180 and 270
   * tags rotate; normal, flipped, transposed or missing (-1) orientations return the decoded
   * bitmap as is.
   */
  public static Bitmap rescaleAndRotateBitmap (Context context, String filePath, int desireWidthSize) {
    Bitmap b = rescaleBitmapWithFile (context, filePath, desireWidthSize);
    if (b != null) {
      try {
        ExifInterface exif = new ExifInterface (filePath);
        int orientation;
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        int rotate = 0;
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90: 
          rotate = 90; 
          break; 
        case ExifInterface.ORIENTATION_ROTATE_180: 
          rotate = 180; 
          break; 
        case ExifInterface.ORIENTATION_ROTATE_270: 
          rotate = 270; 
          break; 
        }
        
        if (rotate > 0) {
          Matrix m = new Matrix ();
          // Rotating about the centre with createBitmap yields a bitmap whose width and height are
          // swapped for 90 and 270; createBitmap recomputes the bounds, so the pivot does not
          // shift the result.
          m.setRotate(rotate, b.getWidth () / 2, b.getHeight () / 2);
          Bitmap rotated = Bitmap.createBitmap (b, 0, 0, b.getWidth (), b.getHeight (), m, true);
          // The source is recycled only when a distinct bitmap came back, so the returned instance
          // is never a recycled one.
          if (b != rotated) {
            b.recycle ();
            return rotated;
          }
        }
      } catch (Exception e) {
        LogUtil.e (e);
      } catch (OutOfMemoryError e) {
          LogUtil.e (e);
      }
    }
    return b;
  }
  
  /**
   * Decodes the file at full resolution (no sample size) and stretches it into exactly
   * desireWidthSize x desireHeightSize, ignoring aspect ratio. Rotation runs after the stretch, so
   * a 90 or 270 tag returns a desireHeightSize x desireWidthSize bitmap.
   */
  public static Bitmap rescaleAndRotateFitXYBitmap (Context context, String filePath,
      int desireWidthSize, int desireHeightSize) {
    Bitmap b = null;
    try {
      BitmapFactory.Options opt = new BitmapFactory.Options ();
      opt.inJustDecodeBounds = true;
      BitmapFactory.decodeFile (filePath, opt);
      int bitmapWidth = opt.outWidth;
      int bitmapHeight = opt.outHeight;
      Rect src = new Rect(0, 0, bitmapWidth, bitmapHeight);
      Rect dst = new Rect(0, 0, desireWidthSize, desireHeightSize);
      opt.inJustDecodeBounds = false;
      Bitmap srcBitmap = BitmapFactory.decodeFile (filePath, opt);
      b = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(b);
      canvas.drawBitmap (srcBitmap, src, dst, new Paint(Paint.FILTER_BITMAP_FLAG));
    } catch (Exception e) {
      LogUtil.e (e);
    } catch (OutOfMemoryError e) {
        LogUtil.e (e);
    }
    if (b != null) {
      try {
        ExifInterface exif = new ExifInterface (filePath);
        int orientation;
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        int rotate = 0;
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90: 
          rotate = 90; 
          break; 
        case ExifInterface.ORIENTATION_ROTATE_180: 
          rotate = 180; 
          break; 
        case ExifInterface.ORIENTATION_ROTATE_270: 
          rotate = 270; 
          break; 
        }
        
        if (rotate > 0) {
          Matrix m = new Matrix ();
          m.setRotate(rotate, b.getWidth () / 2, b.getHeight () / 2);
          Bitmap rotated = Bitmap.createBitmap (b, 0, 0, b.getWidth (), b.getHeight (), m, true);
          if (b != rotated) {
            b.recycle ();
          }
          b = rotated;
        }
      } catch (Exception e) {
        LogUtil.e (e);
      } catch (OutOfMemoryError e) {
          LogUtil.e (e);
      }
    }
    return b;
  }
  
  /**
   * 비트맵 이미지의 긴쪽(가로 또는 세로)을 기준으로 2 제곱수 크기의 샘플사이즈를 구하고
   * 그 샘플사이즈로 줄인 길이 대비 목표 길이의 비율로 resize한다.<br>
   * 긴쪽이 목표 길이와 같으면 그대로 반환한다.
   * 
   * @param b
   * @param targetLength
   * @return resized 비트맵
   */
  @Deprecated
  public static Bitmap rescaleBitmap (Bitmap b, int targetLength) {
    Matrix m = new Matrix();
    
    final int originWidth = b.getWidth();
    final int originHeight = b.getHeight();
    int samleSize = 1;
    final int originLong = Math.max(originWidth, originHeight);
    while ( (originLong / (samleSize << 1)) > targetLength) {
      samleSize = samleSize << 1;
    }
    
    float newLong = (float)originLong / (float)samleSize;
    float scale = (float)targetLength / newLong;
    
    if (targetLength != originLong) {
      m.postScale (scale, scale);
      Bitmap rescaled = Bitmap.createBitmap (b, 0, 0, b.getWidth (), b.getHeight (), m, true);
      if (b != rescaled) {
        b.recycle ();
      }
      b = rescaled;
    }
    return b;
  }
  
  /**
   * 이미지를 SampleSize 조절하여 (필요 시 메모리를 Native Heap 에 할당하면서) 비트맵으로 읽어 들인다.
   * @param context
   * @param filePath
   * @param targetLength
   * @return
   */
  public static Bitmap rescaleBitmapCheckNativeAlloc (Context context, String filePath, int targetLength) {
    Bitmap b = null;
    BitmapFactory.Options opt = null;

      // 목표 크기가 300px 보다 클 때만 nativeAlloc 사용하도록 함
      if (gEnableNativeAlloc
              && targetLength > 300) {
          opt = createNativeBitmapOption ();
      } else {
          opt = new BitmapFactory.Options();
      }

    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeFile (filePath, opt);

    int bitmapWidth = opt.outWidth;
    int bitmapHeight = opt.outHeight;
    // Example: 3000x2000 with target 500 gives ws=7, hs=5, so sample 7 is requested, about
    // 428x285.
    if (bitmapWidth > targetLength || bitmapHeight > targetLength) {
      int ws = bitmapWidth / targetLength + 1;
      int hs = bitmapHeight / targetLength + 1;
      opt.inSampleSize = (ws > hs) ? ws : hs;
    }
    opt.inJustDecodeBounds = false;
    b = BitmapFactory.decodeFile (filePath, opt);
    
    return b;
  }
  
  /**
   * 이미지를 SampleSize 조절하여 비트맵으로 읽어 들인다.
   * @param context
   * @param filePath
   * @param targetLength
   * @return
   */
  public static Bitmap rescaleBitmapWithFile (Context context, String filePath, int targetLength) {
    Bitmap b = null;
    BitmapFactory.Options opt = new BitmapFactory.Options ();
    opt.inJustDecodeBounds = true;
    BitmapFactory.decodeFile (filePath, opt);
    int bitmapWidth = opt.outWidth;
    int bitmapHeight = opt.outHeight;
    if (bitmapWidth > targetLength || bitmapHeight > targetLength) {
      int ws = bitmapWidth / targetLength + 1;
      int hs = bitmapHeight / targetLength + 1;
      opt.inSampleSize = (ws > hs) ? ws : hs;
    }
    opt.inJustDecodeBounds = false;
    // inMutable lets callers such as the rotate path draw on or change the decoded bitmap; without
    // it the decoder may return an immutable bitmap.
    opt.inMutable = true;
    b = BitmapFactory.decodeFile (filePath, opt);
    return b;
  }
  
  /**
   * Uri 로 해당 이미지를 SampleSize 조절하여 비트맵으로 읽어 들인다.
   * @param context
   * @param uri
   * @param targetLength
   * @return 
   */
  public static Bitmap rescaleBitmapWithUri (Context context, Uri uri, int targetLength) {
    // Two separate streams are opened because the bounds-only decode consumes the first; decoding
    // pixels from that same stream would start mid-file. Exceptions and OutOfMemoryError are
    // logged and null is returned; the finally block closes whichever stream is still held.
    Bitmap b = null;
    InputStream in = null;
    try {
        BitmapFactory.Options opt = new BitmapFactory.Options ();
      opt.inJustDecodeBounds = true;
      in = context.getContentResolver ().openInputStream (uri);
      b = BitmapFactory.decodeStream (in, null, opt);
      int bitmapWidth = opt.outWidth;
      int bitmapHeight = opt.outHeight;
      if (bitmapWidth > targetLength || bitmapHeight > targetLength) {
        int ws = bitmapWidth / targetLength + 1;
        int hs = bitmapHeight / targetLength + 1;
        opt.inSampleSize = (ws > hs) ? ws : hs;
      }
      in.close ();
      in = context.getContentResolver ().openInputStream (uri);
      opt.inJustDecodeBounds = false;
      b = BitmapFactory.decodeStream (in, null, opt);
    } catch (Exception e) {
      LogUtil.e (e);
    } catch (OutOfMemoryError e) {
        LogUtil.e (e);
    } finally {
      if (in != null) { try { in.close (); } catch (IOException e) {
              LogUtil.e(e);
          }
      }
    }
    return b;
  }

  /**
   * 이미지를 비트맵으로 읽어 들이지 않고 Uri (File Descriptor) 를 통해
   * SampleSize 조절하여 비트맵을 얻는다.
   * @param context
   * @param uri
   * @param targetLength
   * @return 해당 이미지 비트맵
   */
  public static Bitmap rescaleBitmapWithUriFd (Context context, Uri uri, int targetLength) {
    // Same two-pass sampling as rescaleBitmapWithUri but through one ParcelFileDescriptor used for
    // both decodes, so no second open is needed; returns null when the descriptor is null or an
    // error is logged.
    ContentResolver contentResolver = context.getContentResolver();
    BitmapFactory.Options opt = new BitmapFactory.Options();
    Bitmap bitmap = null;

    opt.inJustDecodeBounds = true;

    try {
      ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "r");
      FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

      if (fileDescriptor != null) {
        BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
        int bitmapWidth = opt.outWidth;
        int bitmapHeight = opt.outHeight;
        if (bitmapWidth > targetLength || bitmapHeight > targetLength) {
          int ws = bitmapWidth / targetLength + 1;
          int hs = bitmapHeight / targetLength + 1;
          opt.inSampleSize = (ws > hs) ? ws : hs;
        }
        opt.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, opt);
      }
      parcelFileDescriptor.close();
    } catch (Exception e) {
      LogUtil.e (e);
    } catch (OutOfMemoryError e) {
        LogUtil.e (e);
    }
    
    return bitmap;
  }

  /**
   * Square centre crop at desireWidthSize followed by the same EXIF rotation as
   * rescaleAndRotateBitmap; a square stays square when rotated, so only the content turns.
   */
  public static Bitmap rescaleCenterCropAndRotateBitmap (Context context, String filePath, int desireWidthSize) {
    Bitmap b = null;
    try {
      b = centerCropBitmapWithFile (context, filePath, desireWidthSize);
    } catch (OutOfMemoryError e) {
        LogUtil.e (e);
    }
    if (b != null) {
      try {
        ExifInterface exif = new ExifInterface (filePath);
        int orientation;
        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        int rotate = 0;
        switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90: 
          rotate = 90; 
          break; 
        case ExifInterface.ORIENTATION_ROTATE_180: 
          rotate = 180; 
          break; 
        case ExifInterface.ORIENTATION_ROTATE_270: 
          rotate = 270; 
          break; 
        }
        
        if (rotate > 0) {
          Matrix m = new Matrix ();
          m.setRotate(rotate, b.getWidth () / 2, b.getHeight () / 2);
          Bitmap rotated = Bitmap.createBitmap (b, 0, 0, b.getWidth (), b.getHeight (), m, true);
          if (b != rotated) {
            b.recycle ();
          }
          b = rotated;
        }
      } catch (Exception e) {
        LogUtil.e (e);
      } catch (OutOfMemoryError e) {
          LogUtil.e (e);
      }
    }
    return b;
  }

  /**
   * Uri 로 해당 이미지를 2 제곱수 샘플사이즈로 디코딩한 뒤 긴쪽을 90px 로 resize 한 썸네일을 구한다.
   * @param context
   * @param uri
   * @return 썸네일 비트맵
   * @throws FileNotFoundException
   */
  public static Bitmap getThumbnailFromUri (Context context, Uri uri) throws FileNotFoundException {
    // Opens the Uri twice: a stream for bounds, then a descriptor for pixels, each closed in
    // finally. samleSize doubles while half of it still exceeds 90, then the decoded long side is
    // scaled to exactly 90. Example: long side 1000 gives samleSize 8, decoded long side 125,
    // scale 0.72, final 90. A failed decode makes requireNonNull throw NullPointerException.
    final int defaultSize = 90;
    BitmapFactory.Options opt = new BitmapFactory.Options ();
    int samleSize = 1;
    opt.inJustDecodeBounds = true;
    InputStream boundsIn = context.getContentResolver ().openInputStream (uri);
    try {
      BitmapFactory.decodeStream (boundsIn, null, opt);
    } finally {
      closeQuietly (boundsIn);
    }
    final int originLong = Math.max (opt.outWidth, opt.outHeight);
    while ( (originLong / (samleSize << 1)) > defaultSize) {
      samleSize = samleSize << 1;
    }

    float scale = (float) defaultSize / ((float) originLong / samleSize);
    opt.inJustDecodeBounds = false;
    opt.inSampleSize = samleSize;
    ParcelFileDescriptor pfd = context.getContentResolver ().openFileDescriptor (uri, "r");
    Bitmap b;
    try {
      b = BitmapFactory.decodeFileDescriptor (pfd.getFileDescriptor (), null, opt);
    } finally {
      closeQuietly (pfd);
    }
    Objects.requireNonNull (b);
    // Returns the decoded bitmap unscaled only when the original long side is exactly 90;
    // otherwise the matrix scale applies, enlarging images whose long side is under 90.
    if (defaultSize == originLong) {
      return b;
    }

    Matrix m = new Matrix ();
    m.postScale (scale, scale);
    Bitmap rescaled = Bitmap.createBitmap (b, 0, 0, b.getWidth (), b.getHeight (), m, true);
    if (rescaled != b) {
      b.recycle ();
    }
    return rescaled;
  }

}
