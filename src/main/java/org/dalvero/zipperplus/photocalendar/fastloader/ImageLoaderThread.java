/*
 * Runs one background thread that turns queued LoadRequests into bitmaps and hands them to their
 * TouchImageView on the UI thread. Callers add work with enqueue, which wakes the thread. run then
 * takes the newest request first and calls loadImage outside the lock. This object's monitor
 * guards the queue and the running flag, and stopLoading ends the loop by clearing the flag and
 * waking the thread. Each request is checked for cancellation before decoding, after decoding and
 * once more on the UI thread.
 */
package org.dalvero.zipperplus.photocalendar.fastloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.LogUtil;

public class ImageLoaderThread extends Thread {

    final String tag = "ImageLoaderThread";
    /**
     * Only a weak reference is kept, so a finished activity can be collected; loadImage gives up
     * once it is gone.
     */
    private WeakReference activityRef;
    private LinkedList queue;
    /**
     * Longest side in pixels asked from the decoder. The constructor replaces this default with
     * its argument and builds a square ImageSize from it.
     */
    private int maxSize = 1024;
    private boolean running = true;
    private com.nostra13.universalimageloader.core.assist.ImageSize imageSize;
    private app.image.DisplayOptions displayOptions;


    public ImageLoaderThread(Activity activity, int maxSize) {
        this.queue = new LinkedList();
        this.activityRef = new WeakReference(activity);
        this.maxSize = maxSize;
        this.imageSize = new com.nostra13.universalimageloader.core.assist.ImageSize(maxSize,maxSize);
        // 로딩쓰레드는 우선순위를 필요에 의해서 낮출수 있다.
        setPriority(NORM_PRIORITY - 1);
        // 이미지 로더 표시 옵션
        displayOptions = new app.image.DisplayOptions.ImageOptionsBuilder()
                .showImageForEmptyUri(R.drawable.circle_menu_transparent)
                .showImageOnFail(R.drawable.circle_menu_transparent)
                .cacheInMemory()
                .considerExifParams(false)
                .build();

    }

    /**
     * 로딩 쓰레드를 종료시킨다.
     *
     * @param needWait - 작업 종료를 기다릴지 여부
     */
    public void stopLoading(boolean needWait) {
        // Clearing the queue drops pending requests, and notify wakes a thread blocked in run so
        // it sees running false and returns.
        synchronized (this) {
            this.running = false;
            queue.clear();
            this.notify();
        }

        // The join is bounded to 3000 ms, so the caller may return while a decode in progress is
        // still finishing.
        if (needWait) {
            try {
                // 3초까지 기다려 본다.
                this.join(3000);
            } catch (InterruptedException e) {
                LogUtil.e(e);
            }
        }
    }

    public void enqueue(LoadRequest request) {
        synchronized (this) {
            if (this.running) {
                queue.add(request);
                this.notify();
            }
        }
    }

    public void loadImage(final LoadRequest request) {
        // Returns without effect when the target view or the activity is gone, the request is
        // cancelled, or the loader is stopped.
        if (request.viewRef == null) {
            return;
        } else if (request.viewRef.get() == null) {
            return;
        } else if (activityRef.get() == null) {
            return;
        }

        // 요청이 취소 되었으면 로드 취소
        if (request.cancelled || !this.running) {
            return;
        }
        try {
            Uri uri = Uri.fromFile(new File(request.path));
            // Blocks this thread while the file is decoded through a file URI, scaled toward
            // imageSize and cached in memory as displayOptions ask.
            final Bitmap bitmap = app.image.ImageLoader.getInstance().loadImageSync(uri.toString(),imageSize,displayOptions);

            // 요청이 취소 되었으면 로드 취소
            if (request.cancelled || !this.running) {
                return;
            }

            if (bitmap == null) {
                return;
            }

            // 각도를 모르면 이미지에서 회전 각도를 구한다.
            if (request.angle==-1) {
                int angle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, request.path);
                if (angle >= 0) {
                    request.angle = angle;
                }
            }
            // An angle of -1 means unknown. When the file yields no valid angle, the bitmap is
            // shown unrotated.
            if (request.angle==-1)
            	request.angle = 0;

            LogUtil.d(tag, "path: " + request.path);
            // The view may only be changed on the UI thread, so the bitmap is posted there.
            // Cancellation and the view are checked again because both can change before the
            // runnable runs.
            if (activityRef.get() != null)
                ((Activity) activityRef.get()).runOnUiThread(new Runnable() {
                    public void run() {
                        // 요청이 취소 되었으면 로드 취소
                        if (!request.cancelled && ImageLoaderThread.this.running) {
                            if (request.viewRef == null) {
                                return;
                            } else if (request.viewRef.get() == null) {
                                return;
                            }

                            ((TouchImageView) request.viewRef.get()).setImageBitmap(bitmap, request.angle);
                        }
                    }
                });
            else
                return;
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
            // An OutOfMemoryError ends only this request: a garbage collection is requested and
            // run goes on to the next one.
            DeviceUtil.SystemGc();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                LoadRequest request = null;
                synchronized (this) {
                    // 동작 플래그를 확인해서 종료 되었으면 바로 종료한다.
                    if (!this.running) {
                        return;
                    }

                    // 요청 개수 확인
                    try {
                        // An interrupt during the wait is swallowed; the flag and the queue are
                        // checked again below.
                        if (queue.isEmpty())
                            this.wait();
                    } catch (InterruptedException e) {
                    }

                    // 동작 플래그를 확인해서 종료 되었으면 바로 종료한다.
                    if (!this.running) {
                        return;
                    }

                    // Waking with nothing queued ends the thread.
                    if (queue.isEmpty()) {
                        return;
                    }

                    // removeLast takes the most recently enqueued request, so the image asked for
                    // last loads first; e.g. after A, B and C are queued, C loads before B.
                    request = (LoadRequest) queue.removeLast();
                }
                loadImage(request);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (OutOfMemoryError e) {
            LogUtil.e(e);
        }
    }// end run()


}
