/*
 * Shows one image full screen and lets the user swipe through the other files of the same folder
 * list, with an optional timed slideshow. onCreate reads the start path and folder list from the
 * intent and the static name list, then waits for the first layout before loading, so the view
 * already has its size. Each load runs a LoadImageTask that decodes a bitmap of at most 1024x1024
 * in the background; a .gif path also starts a GifLoadTask that swaps animation frames into the
 * same ImageView. A loaded bitmap is placed through two matrices: imageMatrix scales it to fit,
 * and baseMatrix adds a centring shift. Taps, swipes and the slideshow timer all end in loadImage,
 * which replaces any task still running.
 */
package org.test.flashtest.viewer.grid;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.view.GestureDetectorCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus.photocalendar.fastloader.FastBitmapInfo;
import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.Util;
import org.test.flashtest.util.otg.OTGFileUtils;
import org.test.flashtest.util.otg.OtgFile;

import settings.AppSettings;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.image.DisplayOptions;
import app.image.ImageLoader;

import gif.GifDecoder;

public class PreviewActivity extends MyAppCompatActivity implements View.OnClickListener, View.OnLongClickListener {
   /**
    * Read in onCreate only when the intent also carries "image_folder", and set back to null in
    * onDestroy, so it has to be filled again before each launch that needs a list.
    */
   public static ArrayList<String> sharedFileNames;
   /**
    * Becomes true after the first bitmap is shown. Until then taps, button clicks and
    * configuration changes do nothing.
    */
   private boolean imageLoaded = false;
   private ImageView imageView;
   private ArrayList<File> imageFiles;
   /**
    * Position of the shown file in imageFiles. It wraps in both directions.
    */
   private int currentIndex = 0;
   /**
    * Starts from the intent extra and is overwritten with the angle read from each file that
    * finishes loading.
    */
   private int rotationAngle = 0;

   private ImageButton autoPlayButton;
   private boolean autoPlaying = false;
   private Timer slideTimer;
   private TimerTask slideTimerTask;
   private Animation fadeAnimation = null;
   private Runnable hideButtonRunnable = null;
   /**
    * True only when the list holds two or more files. Otherwise the auto-play button stays hidden
    * and taps cannot bring it back.
    */
   private boolean hasMultipleImages = false;
   private long slideIntervalMs = 1000;

   private GestureDetectorCompat gestureDetector;
   private LoadImageTask loadTask = null;
   private GifLoadTask gifTask = null;
   /**
    * Describes the bitmap on screen together with its angle. Every matrix method reads its size
    * from here.
    */
   private FastBitmapInfo bitmapInfo;
   private File currentFile;

   private float maxScale = 2.0f;
   /**
    * Rewritten on each fit by computeFitMatrix, and also used there as the divisor of the centring
    * offset.
    */
   private float currentScale = 2.0f;
   /**
    * baseMatrix holds only the centring shift and imageMatrix holds the fit. getDisplayMatrix
    * joins them in that order.
    */
   private Matrix baseMatrix = new Matrix();
   protected Matrix imageMatrix = new Matrix();
   /**
    * Buffer that getDisplayMatrix reuses and returns, so its contents change on every call.
    */
   protected final Matrix tempMatrix = new Matrix();
   protected final float[] matrixValues = new float[9];

   /**
    * Sets one of the two opposing window flags and clears the other, so both are never set at
    * once. requestLayout then applies the change.
    */
   private void setFullscreen(boolean fullScreen) {
      if (fullScreen) {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
      } else {
         getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
         getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      getWindow().getDecorView().requestLayout();
   }

   private boolean transitionOnEnter = false;
   /**
    * Set when the enter transition is postponed. Both the load result and the 3-second fallback
    * check it, so the fallback does nothing once the image has appeared.
    */
   private AtomicBoolean transitionPending = new AtomicBoolean(false);

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.grid_image_preview);

      imageView = (ImageView) findViewById(R.id.image_preview);
      autoPlayButton = (ImageButton) findViewById(R.id.autoPlayBtn);

      imageView.setScaleType(ImageView.ScaleType.MATRIX);

      autoPlayButton.setOnClickListener(this);
      autoPlayButton.setOnLongClickListener(this);

      String initialPath = "";
      Intent intent = getIntent();
      if (intent.hasExtra("extra_imgpath")) {
         initialPath = intent.getStringExtra("extra_imgpath");
      }

      // 현재 선택된 파일이 속한(또는 선택한) 리스트의 파일목록
      if (sharedFileNames != null && getIntent().hasExtra("image_folder")) {
         imageFiles = new ArrayList<>(); // 현재 리스트의 파일목록
         try {
            ArrayList<String> files = sharedFileNames;
            // 리스트를 보여주기 위한 폴더
            String folderPath = getIntent().getStringExtra("image_folder");
            // The list is filled only when a start path exists. Example: folder "/a", names
            // ["x.jpg","y.jpg"] and path "/a/y.jpg" give currentIndex 1. Without a match the index
            // stays 0.
            if (StringUtils.isNotNull(initialPath) && files != null && files.size() > 0) {
               boolean exist = false;
               for (int ii = 0; ii < files.size(); ii++) {
                  File f = new File(folderPath, files.get(ii));
                  imageFiles.add(f);
                  if (!exist && initialPath.equals(f.getAbsolutePath())) {
                     currentIndex = ii;
                     exist = true;
                  }
               }
            }
         } catch (Exception e) {
            LogUtil.e(e);
         }
      }

      if (intent.hasExtra("extra_fullscreen")) {
         boolean flag = intent.getBooleanExtra("extra_fullscreen", true);
         setFullscreen(flag);
      }

      if (intent.hasExtra("extra_rotaion_angle"))
         rotationAngle = intent.getIntExtra("extra_rotaion_angle", rotationAngle);

      transitionOnEnter = getIntent().getBooleanExtra("aniTransitionOnEnter", false);

      // This comes after the list is built, so a restored path changes the file loaded but not
      // currentIndex.
      if (savedInstanceState != null && savedInstanceState.containsKey("current_imgpath")) {
         initialPath = savedInstanceState.getString("current_imgpath");
      }

      // With no path the activity closes before any listener, option or task is set up.
      if (TextUtils.isEmpty(initialPath)) {
         finish();
         return;
      }

      // Must exist before the first load, which happens only after layout. Both the bitmap and GIF
      // loads read these options.
      displayOptions = new DisplayOptions.ImageOptionsBuilder()
            .showImageOnLoading(R.drawable.circle_menu_transparent) // 로딩중
            .showImageOnFail(R.drawable.circle_menu_transparent) // 실패시
            .cacheInMemory()
            .build();

      final String initialPathFinal = initialPath;
      // imageView has no width or height before layout, and computeFitMatrix divides by them. The
      // listener removes itself, so the first load runs once.
      imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            try {
               imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
               loadImage(initialPathFinal);
            } catch (Exception e) {
               LogUtil.e(e);
            }
         }
      });
      // setupSharedTransition checks that this file exists before it postpones the transition.
      currentFile = new File(initialPath);
      setupSharedTransition();
      initGestureDetector();

      if (imageFiles != null && imageFiles.size() >= 2)
         hasMultipleImages = true;
      else
         hasMultipleImages = false;
      if (!hasMultipleImages) {
         autoPlayButton.setVisibility(View.INVISIBLE);
      }
   }

   /**
    * Any running timer is stopped first so only one slideshow timer exists. The first advance
    * comes after one interval, then one every interval (1000 ms by default). Each advance loads
    * its image on the UI thread, as the stops in onDestroy do, and none comes once the screen is
    * finishing, so no image or GIF task starts after it is left.
    */
   private void startAutoPlay() {
      stopAutoPlay();
      slideTimer = new Timer();
      slideTimerTask = new TimerTask() {
         @Override
         public void run() {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (!isFinishing())
                     showNextImage();
               }
            });
         }
      };
      slideTimer.schedule(slideTimerTask, slideIntervalMs, slideIntervalMs);
   }

   /**
    * Used by dispatchTouchEvent, so it sees every touch before any child view does.
    */
   private void initGestureDetector() {
      gestureDetector = new GestureDetectorCompat(this, new GestureDetector.OnGestureListener() {
         @Override
         public boolean onSingleTapUp(MotionEvent e) {
            // Because onDown returns true, the detector consumes every touch and the button never
            // gets one itself. A tap on the button is therefore passed on through performClick.
            if (imageLoaded & hasMultipleImages) {
               // Raw coordinates are screen coordinates, which match the screen rectangle that
               // isPointInView builds.
               if (autoPlayButton.getVisibility() == View.VISIBLE && isPointInView(autoPlayButton, (int)e.getRawX(), (int)e.getRawY())) {
                  autoPlayButton.performClick();
                  return true;
               }

               // Show the auto-play button again
               if (autoPlayButton.getVisibility() != View.VISIBLE) {
                  autoPlayButton.setVisibility(View.VISIBLE);
                  showButtonTemporarily();
               }
            }
            return true;
         }

         @Override
         public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
         }

         @Override
         public void onLongPress(MotionEvent e) {
            // Long presses reach the button's long-click handler the same way taps reach its
            // click.
            if (imageLoaded & hasMultipleImages) {
               if (isPointInView(autoPlayButton, (int)e.getRawX(), (int)e.getRawY())) {
                  autoPlayButton.performLongClick();
               }
            }
         }

         @Override
         public void onShowPress(MotionEvent e) {
         }

         @Override
         public boolean onDown(MotionEvent e) {
            return true;
         }

         @Override
         public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A swipe needs more than 120 px of travel and more than 200 px/s. Example: x from 500
            // to 300 at -800 px/s gives distance 200, so the next image opens. Any exception is
            // only logged.
            try {
               float distanceX = e1.getX() - e2.getX();

               // Check for left swipe
               if (distanceX > 120 && Math.abs(velocityX) > 200) {
                  showNextImage();
               }
               // Check for right swipe
               else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                  showPreviousImage();
               }
            } catch (Exception e) {
               LogUtil.e(e);
            }
            return true;
         }
      });
   }

   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      // When the detector reports the event handled, the views below never see it.
      if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
         return true;
      }
      return super.dispatchTouchEvent(event);
   }

   /**
    * Example: with 3 files, index 2 becomes 3 and wraps to 0.
    */
   private void showNextImage() {
      if (imageFiles != null && imageFiles.size() > 0) {
         currentIndex++;
         if (currentIndex >= imageFiles.size()) {
            currentIndex = 0;
         }

         loadImage(imageFiles.get(currentIndex).getAbsolutePath());
      }
   }

   /**
    * Example: with 3 files, index 0 becomes -1 and wraps to 2.
    */
   private void showPreviousImage() {
      if (imageFiles != null && imageFiles.size() > 0) {
         currentIndex--;
         if (currentIndex < 0) {
            currentIndex = imageFiles.size() - 1;
         }

         loadImage(imageFiles.get(currentIndex).getAbsolutePath());
      }
   }


   /**
    * The drawing rectangle is in the view's own coordinates. Shifting it by the view's screen
    * position makes it comparable with raw event coordinates.
    */
   private boolean isPointInView(View view, int x, int y) {
      Rect rect = new Rect();
      int[] location = new int[2];

      view.getDrawingRect(rect);
      view.getLocationOnScreen(location);

      rect.offset(location[0], location[1]);

      return rect.contains(x, y);
   }

   private DisplayOptions displayOptions;
   private ImageLoader imageLoader = ImageLoader.getInstance();
   /**
    * Size bound passed to the image loader for every still-image decode.
    */
   private ImageSize maxSize = new ImageSize(1024, 1024);

   /**
    * The previous task is flagged as stopped, and its onPostExecute then returns early, so a slow
    * earlier load cannot replace the newer image.
    */
   private void startLoadTask(String srcFilePath) {
      if (loadTask != null) {
         loadTask.stopTask();
      }
      loadTask = new LoadImageTask();
      loadTask.startTask(srcFilePath);
   }

   /**
    * currentFile is set at once, so a state save before decoding ends still records this path. A
    * GIF also gets the still-image load, which places the first picture and sets the matrix.
    */
   private void loadImage(String srcFilePath) {
      currentFile = new File(srcFilePath);

      startLoadTask(srcFilePath);

      // GIF
      stopGifTask();
      // The lower-case check accepts ".GIF" as well as ".gif". Any non-GIF path leaves gifTask
      // null after stopGifTask.
      if (currentFile.getAbsolutePath().toLowerCase().endsWith(".gif")) {
         gifTask = new GifLoadTask();
         gifTask.startTask(srcFilePath);
      }
   }

   private void setupSharedTransition() {
      // Postponed only when the intent asked for it, the app setting allows it and the file
      // exists. Otherwise the transition is never held.
      if (transitionOnEnter && AppSettings.isTransitionEnabled() && currentFile != null && currentFile.exists()) {
         imageView.setTransitionName(getString(R.string.shared_element_to_preview_act));

         supportPostponeEnterTransition();

         // 3초후에 보여지지 않는다면(아마도 이미지 가져오기 실패) 전환이 시작되도록 강제 처리
         transitionPending.set(true);
         imageView.postDelayed(new Runnable() {
            @Override
            public void run() {
               if (!isFinishing()) {
                  if (transitionPending.get()) {
                     supportStartPostponedEnterTransition();
                     transitionPending.set(false);
                  }
               }
            }
         }, 3000);
      }
   }

   /**
    * Holds the decoded bitmap only through a weak reference between the background and UI steps.
    * It records the angle and path for onPostExecute.
    */
   private class LoadImageTask extends CommonTask<String, Void, Void> {
      private WeakReference<Bitmap> bitmapRef;
      private boolean stopped = false;
      private int imageAngle = 0;
      private File file = null;

      @Override
      protected Void doInBackground(String... params) {
         return decodeImage(params);
      }

      /**
       * Cancellation is checked before and after the slow load. A failed or recycled bitmap leaves
       * bitmapRef null, so nothing is shown.
       */
      protected Void decodeImage(String... params) {
         if (isCancelledWorking()) return null;

         try {
            String srcPath = params[0];
            File file = new File(srcPath);
            // Stored before the OTG swap, so this.file keeps the plain path while the local
            // variable may become an OtgFile.
            this.file = file;
            try {
               // Paths on OTG storage are read through their document URI. When no DocumentFile is
               // found, the plain file URI is used instead.
               if (OTGFileUtils.isMarshMallowOTGPath(srcPath)) {
                  DocumentFile documentFile = OTGFileUtils.getDocumentFile(PreviewActivity.this, file, false, false, OTGFileUtils.Command.GET);
                  if (documentFile != null)
                     file = new OtgFile(PreviewActivity.this, documentFile.getUri(), false, file.getName());
               }
            } catch (Exception ignore) {
               LogUtil.e(ignore);
            }

            Bitmap bmp;
            if (file instanceof OtgFile) {
               String imageUrl = ((OtgFile) file).getUri().toString();
               bmp = imageLoader.loadBitmap(imageUrl, maxSize, displayOptions);
            } else {
               Uri imageUri = Uri.fromFile(file);
               String imageUrl = imageUri.toString();
               bmp = imageLoader.loadBitmap(imageUrl, maxSize, displayOptions);
            }
            if (bmp == null || bmp.isRecycled()) {
               return null;
            }

            if (isCancelledWorking()) {
               return null;
            }

            imageAngle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, file.getAbsolutePath());
            // A negative angle is treated as 0.
            if (imageAngle < 0) {
               imageAngle = 0;
            }
            bitmapRef = new WeakReference<>(bmp);
         } catch (Exception ex) {
            LogUtil.e(ex);
         }
         return null;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
         if (isCancelledWorking()) {
            return;
         }
      }

      /**
       * Only the first call has an effect. cancel(false) does not interrupt a running decode; the
       * stopped flag makes its later checks return early.
       */
      public void stopTask() {
         if (!stopped) {
            stopped = true;
            cancel(false);
         }
      }

      private boolean isCancelledWorking() {
         return (stopped || isCancelled() || isFinishing());
      }

      /**
       * The path and angle are recorded even when no bitmap came back. On success it starts the
       * pending transition, sets the bitmap, fits the matrix and, on the first load only,
       * schedules the button to hide.
       */
      protected void onPostExecute(Void result) {
         super.onPostExecute(result);
         try {
            if (isCancelledWorking()) {
               return;
            }
            rotationAngle = imageAngle;
            currentFile = file;
            if (bitmapRef != null && bitmapRef.get() != null) {
               if (!isFinishing()) {
                  try {
                     if (transitionOnEnter) {
                        transitionPending.set(false);
                        supportStartPostponedEnterTransition();
                     }
                     bitmapInfo = new FastBitmapInfo(bitmapRef.get(), imageAngle);
                     imageView.setImageBitmap(bitmapRef.get());

                     // Needs bitmapInfo from the line above, because every matrix method reads its
                     // size from there.
                     updateImageMatrix();

                     if (!imageLoaded) {
                        imageLoaded = true;
                        showButtonTemporarily();
                     }

                     if (bitmapInfo != null && bitmapInfo.getBitmap() != null) {
                        int viewWidth = imageView.getWidth();
                        int viewHeight = imageView.getHeight();
                        float bmpWidth = bitmapInfo.getWidth();
                        float bmpHeight = bitmapInfo.getHeight();
                        LogUtil.d("PreviewActivity", "1) viewHeight=" + viewHeight + ",viewWidth=" + viewWidth);
                        LogUtil.d("PreviewActivity", "1) bmpHeight=" + bmpHeight + ",bmpWidth=" + bmpWidth);
                     }

                  } catch (Exception ex) {
                     LogUtil.e(ex);
                  }
               }
               // The weak reference is cleared once the ImageView holds the bitmap.
               bitmapRef.clear();
            }
         } finally {
            // Marks the task finished, so a later stopTask call has nothing left to do.
            stopped = true;
         }
      }
   }

   /**
    * Nulling the field lets loadImage tell whether a new GIF task was started.
    */
   private void stopGifTask() {
      if (gifTask != null) {
         gifTask.stopTask();
         gifTask = null;
      }
   }

   /**
    * Decodes the whole GIF in the background, then loops: it sleeps for the frame delay, moves to
    * the next frame and publishes it until running is cleared.
    */
   private class GifLoadTask extends CommonTask<String, Void, Void> {
      private GifDecoder decoder;
      /**
       * Floor in milliseconds on each frame delay. Delays of 0 or 20 become 50, so at most 20
       * frames a second are shown.
       */
      private final int minFrameDelay = 50;
      private boolean decoding = false;
      private boolean running = true;

      private int frameCount;
      private int frameIndex;
      private Bitmap nextFrame;
      private String filePath;

      private Bitmap currentFrame;

      public GifLoadTask() {
         decoder = new GifDecoder();
      }

      /**
       * Returns null when no path is set or the file cannot be opened.
       */
      private InputStream openStream() {
         if (filePath != null) {
            try {
               InputStream is = new FileInputStream(filePath);
               return is;
            } catch (FileNotFoundException e) {
            }
         }
         return null;
      }

      /**
       * Example: with 4 frames, index 3 wraps to 0.
       */
      private void advanceFrame() {
         frameIndex++;
         if (frameIndex >= decoder.getFrameCount())
            frameIndex = 0;
      }

      @Override
      protected Void doInBackground(String... params) {
         return decodeFrames(params);
      }

      /**
       * The loop sleeps for the current frame's delay before it advances, so frame 0 stays on
       * screen for its own delay and frame 1 is the first one published.
       */
      protected Void decodeFrames(String... filePath) {
         if (!running) {
            cancel(true);
            return null;
         }

         try {
            frameCount = 0;
            this.filePath = filePath[0];
            frameIndex = 0;

            InputStream is = openStream();
            decoder.read(is);

            // A non-zero size is required to start looping. Otherwise the method falls through and
            // ends with running still true.
            if (running && decoder.width > 0 && decoder.height > 0) {
               while (running) {
                  try {
                     long delay = decoder.getDelay(frameIndex);
                     if (delay < minFrameDelay)
                        delay = minFrameDelay;
                     Thread.sleep(delay);
                     advanceFrame();
                     // calculate which frame to display
                     nextFrame = decoder.getFrame(frameIndex);
                     // forward the work to onProgressUpdate
                     if (nextFrame != null)
                        publishProgress();
                  } catch (Exception ex) {
                     // Any failure inside the loop, such as an interrupted sleep, ends the
                     // animation.
                     running = false;
                  }
               }
            }

         } catch (Exception ex) {
            LogUtil.e(ex);
            running = false;
         } catch (OutOfMemoryError oom) {
            LogUtil.e(oom);
            running = false;
            DeviceUtil.SystemGc();
         }
         if (!running) {
            cancel(true);
         }
         return null;
      }

      @Override
      protected void onProgressUpdate(Void... values) {
         showFrame(values);
      }

      /**
       * Runs on the UI thread for each published frame. A frame equal to the one on screen is
       * skipped, and nothing is drawn once stopTask has run.
       */
      protected void showFrame(Void... values) {
         if (running && currentFrame != nextFrame) {
            currentFrame = nextFrame;
            if (currentFrame != null) {
               // The old drawable's callback is removed before the new bitmap replaces it.
               imageView.getDrawable().setCallback(null);
               imageView.setImageBitmap(currentFrame);
            }
         }
      }

      @Override
      protected void onCancelled() {
         stopTask();
         super.onCancelled();
      }

      /**
       * Clears the loop flag and the decoder's active flag, so both the frame loop and the decoder
       * can see the stop.
       */
      public void stopTask() {
         running = false;
         if (decoder != null)
            decoder.active = false;
      }

      @Override
      protected void onPreExecute() {
         super.onPreExecute();
      }

      /**
       * Marks the task as stopped once the background work has returned.
       */
      protected void onPostExecute(Void result) {
         running = false;
      }
   }

   /**
    * Applies only the shifts that computeTranslation asks for. A zero shift on both axes leaves
    * the matrix unchanged.
    */
   protected void applyTranslation(Matrix matrix, boolean allowX, boolean allowY) {
      if (bitmapInfo != null && bitmapInfo.getBitmap() != null) {
         RectF rect = computeTranslation(allowX, allowY);
         if (rect.left != 0 || rect.top != 0) {
            matrix.postTranslate(rect.left, rect.top);
         }
      }
   }

   /**
    * Maps the raw bitmap rectangle through the combined matrix, which gives where the image sits
    * in the view in pixels. It returns null when no bitmap is loaded.
    */
   protected RectF getImageBounds() {
      if (bitmapInfo != null && bitmapInfo.getBitmap() != null) {
         Matrix m = getDisplayMatrix();
         RectF rect = new RectF(0, 0, bitmapInfo.getBitmap().getWidth(), bitmapInfo.getBitmap().getHeight());
         m.mapRect(rect);
         return rect;
      }
      return null;
   }

   /**
    * The shifts come back in left (x) and top (y); right and bottom are always 0. An image smaller
    * than the view is centred, and a larger one has any gap at an edge closed. Example: view
    * height 1000, image height 600, top 100 gives deltaY 200 - 100 = 100.
    */
   protected RectF computeTranslation(boolean allowX, boolean allowY) {
      RectF rect;
      float deltaX = 0, deltaY = 0;
      if (bitmapInfo != null && bitmapInfo.getBitmap() != null) {
         rect = getImageBounds();
         float imageHeight = rect.height();
         float imageWidth = rect.width();

         if (allowY) {
            float viewHeight = imageView.getHeight();
            if (imageHeight < viewHeight) {
               deltaY = (viewHeight - imageHeight) / 2 - rect.top;
            } else if (rect.top > 0) {
               deltaY = -rect.top;
            } else if (rect.bottom < viewHeight) {
               deltaY = imageView.getHeight() - rect.bottom;
            }
         }

         if (allowX) {
            float viewWidth = imageView.getWidth();
            if (imageWidth < viewWidth) {
               deltaX = (viewWidth - imageWidth) / 2 - rect.left;
            } else if (rect.left > 0) {
               deltaX = -rect.left;
            } else if (rect.right < viewWidth) {
               deltaX = viewWidth - rect.right;
            }
         }
      }
      return new RectF(deltaX, deltaY, 0F, 0F);
   }

   /**
    * baseMatrix is applied after imageMatrix, so its shift is in view pixels. Callers get the
    * shared tempMatrix and must use it before the next call.
    */
   protected Matrix getDisplayMatrix() {
      tempMatrix.set(imageMatrix);
      tempMatrix.postConcat(baseMatrix);
      return tempMatrix;
   }

   /**
    * Fits the bitmap within the view. Example: view 1080x1920 and bitmap 4000x3000 give scaleX
    * 0.27 and scaleY 0.64; currentScale stays 2, so the scale is 0.27, giving 1080x810, and the
    * offset is (0, (1920-810)/2 = 555).
    */
   protected void computeFitMatrix(FastBitmapInfo bitmapInfo, Matrix matrix) {
      float viewWidth = imageView.getWidth();
      float viewHeight = imageView.getHeight();
      float bmpWidth = bitmapInfo.getWidth();
      float bmpHeight = bitmapInfo.getHeight();

      matrix.reset();

      float scaleX = viewWidth / bmpWidth;
      float scaleY = viewHeight / bmpHeight;

      // Example: a 100x100 bitmap in a 1080x1920 view has scaleX 10.8 and scaleY 19.2, so
      // currentScale becomes 19.2, the fit scale is 10.8 and the y offset is 840/19.2 = 43.75. The
      // centring in updateImageMatrix then moves the image to the middle.
      if ((scaleX > maxScale) || (scaleY > maxScale)) {
         currentScale = Math.max(scaleX, scaleY);
      } else {
         currentScale = maxScale;
      }
      float scaleToFit = Math.min(Math.min(scaleX, currentScale), Math.min(scaleY, currentScale));

      // bitmapInfo's own matrix comes first, so the scale and offset apply to its output.
      matrix.postConcat(bitmapInfo.getMatrix());
      matrix.postScale(scaleToFit, scaleToFit);
      matrix.postTranslate((viewWidth - bmpWidth * scaleToFit) / currentScale, (viewHeight - bmpHeight * scaleToFit) / currentScale);
   }


   /**
    * The fit is computed before the centring, because computeTranslation measures the image
    * through the new imageMatrix.
    */
   protected void updateImageMatrix() {
      baseMatrix.reset();

      if (bitmapInfo != null) {
         imageMatrix.reset();
         computeFitMatrix(bitmapInfo, imageMatrix);
      }
      applyTranslation(baseMatrix, true, true);
      imageView.setImageMatrix(getDisplayMatrix());
   }

   /**
    * Created once and reused, so removeCallbacks in cancelHideButton and onAnimationEnd always
    * finds the same instance. It fades the button out over 2 s and then hides it.
    */
   private Runnable getHideButtonRunnable() {
      if (hideButtonRunnable == null) {
         hideButtonRunnable = new Runnable() {
            @Override
            public void run() {
               try {
                  if (!isFinishing()) {
                     // Clears any earlier fade before a new one starts.
                     cancelHideButton();
                     fadeAnimation = AnimationUtils.loadAnimation(PreviewActivity.this, android.R.anim.fade_out);

                     Animation.AnimationListener al = new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation anim) {

                        }


                        @Override
                        public void onAnimationRepeat(Animation anim) {

                        }

                        @Override
                        public void onAnimationEnd(Animation anim) {
                           try {
                              if (!isFinishing()) {
                                 autoPlayButton.removeCallbacks(hideButtonRunnable);
                                 autoPlayButton.setVisibility(View.INVISIBLE);
                              }
                           } catch (Exception e) {
                              LogUtil.e(e);
                           }
                        }
                     };
                     fadeAnimation.setAnimationListener(al);
                     fadeAnimation.setDuration(2000);
                     autoPlayButton.startAnimation(fadeAnimation);
                  }
               } catch (Exception e) {
                  LogUtil.e(e);
               }
            }
         };
      }
      return hideButtonRunnable;
   }

   /**
    * Each call restarts the countdown: 2 s of waiting, then a 2 s fade, so the button disappears
    * about 4 s after the last call.
    */
   private void showButtonTemporarily() {
      cancelHideButton();
      autoPlayButton.postDelayed(getHideButtonRunnable(), 2000);
   }

   /**
    * Removes a pending hide and stops any fade in progress. A fade's listener is detached so its
    * end cannot hide the button.
    */
   private void cancelHideButton() {
      try {
         if (hideButtonRunnable != null)
            autoPlayButton.removeCallbacks(hideButtonRunnable);
         autoPlayButton.clearAnimation();
         autoPlayButton.setAnimation(null);
         if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation.setAnimationListener(null);
         }
      } catch (Exception e) {
         LogUtil.e(e);
      }
   }

   /**
    * A cancelled Timer cannot schedule again, which is why startAutoPlay always creates a new one.
    */
   private void stopAutoPlay(){
      if(slideTimer != null)
         slideTimer.cancel();
      if(slideTimerTask != null)
         slideTimerTask.cancel();
   }

   @Override
   public void onClick(View v) {
      // Ignored until the first image is shown. Each click flips the slideshow state and the
      // play/pause icon.
      if (v == autoPlayButton && imageLoaded) {
         autoPlaying = !autoPlaying;
         if (autoPlaying) {
            autoPlayButton.setImageResource(R.drawable.circled_pause_50);
            startAutoPlay();
         } else {
            autoPlayButton.setImageResource(R.drawable.circled_play_50);
            stopAutoPlay();
         }

         // Any click keeps the button visible and restarts its hide countdown.
         cancelHideButton();
         showButtonTemporarily();

         autoPlayButton.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public boolean onLongClick(View view) {
      return false;
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   protected void onPause() {
      super.onPause();

      // autoPlaying can only be true after a loaded click, so this click goes through onClick and
      // stops the slideshow. Nothing restarts it on resume.
      if (autoPlaying) {
         autoPlayButton.performClick();
      }
   }

   /**
    * Tasks, the timer and the button animation stop before the views are cleared, so none of them
    * touches the ImageView afterwards.
    */
   @Override
   protected void onDestroy() {
      if (loadTask != null) {
         loadTask.stopTask();
      }

      stopGifTask();

      stopAutoPlay();

      cancelHideButton();

      Drawable drw = imageView.getDrawable();
      if (drw != null) {
         drw.setCallback(null);
      }

      imageView.setImageDrawable(null);
      imageView.setBackgroundDrawable(null);

      if (bitmapInfo != null) {
         bitmapInfo.setListener(null);
      }

      // A later launch that does not set the static list again gets no list and no swiping.
      sharedFileNames = null;

      super.onDestroy();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      if (outState != null) {
         // An empty string is saved when no file is known, and onCreate then finishes on restore.
         outState.putString("current_imgpath", currentFile != null ? currentFile.getAbsolutePath() : "");
      }
      super.onSaveInstanceState(outState);
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // The matrix is refit at the next layout, when the view has its new size. The listener
      // removes itself after one pass.
      if (imageLoaded) {
         ViewTreeObserver vo = imageView.getViewTreeObserver();
         vo.addOnGlobalLayoutListener(
               new ViewTreeObserver.OnGlobalLayoutListener() {

                  @Override
                  public void onGlobalLayout() {
                     if (bitmapInfo != null && bitmapInfo.getBitmap() != null) {
                        updateImageMatrix();
                     }
                     imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                  }

               });
      }
      Util.changeLanguage(this);
   }
}
