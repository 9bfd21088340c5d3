/*
 * Runs one background worker that takes image load requests from a queue and decodes them through
 * the shared ImageLoader. Fragments call enqueue from the UI thread, and run() waits on this
 * object's monitor until something is queued. Each request is decoded off the UI thread, then the
 * result is posted to the app's main handler. Cancellation and the running flag are checked again
 * there before the bitmap or drawable is set on the view. stopLoading clears the flag and the
 * queue and wakes the worker so that it exits.
 */
package app.imageviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.viewer.AniImageViewerFastActivity;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

import settings.AppSettings;
import drawable.ZoomBitmapDrawable;
import app.image.DisplayOptions;
import app.image.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class ImageLoaderThread extends Thread {
	final String tag = "ImageLoaderThread";

	/**
	 * Guarded by this object's monitor: enqueue adds at the tail, and run() also takes from the
	 * tail, so the newest request is served first.
	 */
	private LinkedList queue = new LinkedList();
	private boolean running = true;
	private WeakReference activityRef;

	private DisplayOptions displayOptions;
	private ImageSize thumbnailBounds;
	private ImageSize displayBounds;
	private int maxSize = 1024;

	public ImageLoaderThread(Activity activity, int maxSize) {
		this.activityRef = new WeakReference(activity);
		this.maxSize = maxSize;
		// Both bounds are the same square object, so with maxSize 1024 every decode is limited to
		// 1024x1024.
		this.thumbnailBounds = new ImageSize(maxSize, maxSize);
		this.displayBounds = this.thumbnailBounds;
		// One step below normal priority, so decoding competes less with the UI thread.
		setPriority(Thread.NORM_PRIORITY - 1);

		// Main loads are cached only in memory; the preview built in createZoomDrawable also uses
		// the disk cache.
		this.displayOptions = new DisplayOptions.ImageOptionsBuilder()
				.showImageOnLoading(R.drawable.circle_menu_transparent)
				.showImageOnFail(R.drawable.circle_menu_transparent)
				.cacheInMemory()
				.cacheOnDisk(false)
				.build();
	}

	// Builds a region-decoding drawable with a cached preview bitmap; stores the image angle in angleOut[0].
	private ZoomBitmapDrawable createZoomDrawable(Context context, ImageView imageView, String path, int[] angleOut) throws IOException {
		// A negative angle from the file is treated as 0, so the drawable and angleOut always get
		// a value of at least zero.
		int validAngle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, path);
		if (validAngle < 0) {
			validAngle = 0;
		}
		angleOut[0] = validAngle;
		BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
		DisplayOptions previewOptions = new DisplayOptions.ImageOptionsBuilder()
				.showImageOnLoading(R.drawable.circle_menu_transparent)
				.showImageOnFail(R.drawable.circle_menu_transparent)
				.cacheInMemory()
				.cacheOnDisk(true)
				.build();
		Uri uri = Uri.fromFile(new File(path));
		// The preview is decoded at displayBounds; the region decoder serves the full-resolution
		// parts when zooming.
		Bitmap preview = ImageLoader.getInstance().loadImageSync(uri.toString(), displayBounds, previewOptions);
		return new ZoomBitmapDrawable(imageView, decoder, preview, validAngle);
	}

	public void enqueue(ImageLoadRequest request) {
		synchronized (this) {
			// Once stopLoading has run, new requests are dropped without any notice.
			if (running) {
				queue.add(request);
				notify();
			}
		}
	}

	/** Ends the worker: queued requests are dropped, and results still on their way are not shown. */
	public void stopLoading() {
		synchronized (this) {
			running = false;
			queue.clear();
			notify();
		}
	}

	public void loadImage(final ImageLoadRequest ir) {
		// Nothing is decoded for a view that is already gone, a cancelled request or a stopped
		// loader.
		if (ir.imageViewRef == null || ir.imageViewRef.get() == null) {
			return;
		}
		if (ir.cancelled) {
			return;
		}
		if (!running) {
			return;
		}

		try {
			Bitmap bitmap;
			ZoomBitmapDrawable zoomBitmapDrawable = null;
			// OTG files load by their URI. Region decoding is used only when regionDecode is set
			// and the viewer type is neither 20 nor 21. Everything else loads as a plain file URI.
			if (ir.otgFile != null) {
				bitmap = ImageLoader.getInstance().loadImageSync(ir.otgFile.getUri().toString(), thumbnailBounds, displayOptions);
			} else if (ir.regionDecode && ir.viewerType != 21 && ir.viewerType != 20) {
				int[] angleOut = new int[1];
				ZoomBitmapDrawable regionDrawable;
				try {
					regionDrawable = createZoomDrawable(ImageViewerApp.instance, (ImageView) ir.imageViewRef.get(), ir.path, angleOut);
				} catch (Exception e) {
					LogUtil.e(e);
					regionDrawable = null;
				}
				// The angle is overwritten with the file's angle even when building the drawable
				// failed, so the -1 check below is skipped on this path.
				ir.angle = angleOut[0];
				// If the region drawable or its preview is missing, this falls back to a plain
				// decode, and no drawable is installed.
				if (regionDrawable != null && regionDrawable.getBitmap() != null) {
					bitmap = regionDrawable.getBitmap();
					zoomBitmapDrawable = regionDrawable;
				} else {
					Uri uri = Uri.fromFile(new File(ir.path));
					bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), displayBounds, displayOptions);
				}
			} else {
				Uri uri = Uri.fromFile(new File(ir.path));
				bitmap = ImageLoader.getInstance().loadImageSync(uri.toString(), thumbnailBounds, displayOptions);
			}

			// Decoding can be slow, so cancellation or a stop during the decode drops the result
			// here.
			if (ir.cancelled || !running) {
				return;
			}

			// On a failed decode only the progress bar is hidden; the view keeps whatever it
			// showed.
			if (bitmap == null) {
				ImageViewerApp.instance.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Object view = ir.imageViewRef.get();
						if (!ir.cancelled && running && view != null && !((ViewTouchImage) view).released.get()) {
							if (ir.progressBarRef != null && ir.progressBarRef.get() != null) {
								((ProgressBar) ir.progressBarRef.get()).setVisibility(View.GONE);
							}
						}
					}
				});
				return;
			}

			// An angle of -1 means unknown, so it is read from the file. If that gives a negative
			// value, the angle ends as 0; for example, -1 with no readable value becomes 0.
			if (ir.angle == -1) {
				int validAngle = ImageUtils.getImageValidAngle(ImageViewerApp.instance, ir.path);
				if (validAngle >= 0) {
					ir.angle = validAngle;
				}
			}
			if (ir.angle == -1) {
				ir.angle = 0;
			}
			LogUtil.d(tag, "path: " + ir.path);

			final ZoomBitmapDrawable finalDrawable = zoomBitmapDrawable;
			final Bitmap finalBitmap = bitmap;
			ImageViewerApp.instance.mainHandler.post(new Runnable() {
				@Override
				public void run() {
					Object view = ir.imageViewRef.get();
					// This is checked again on the main thread, because the fragment may be
					// destroyed or the view released between the post and its run.
					if (!ir.cancelled && running && view != null && !((ViewTouchImage) view).released.get()) {
						if (ir.progressBarRef != null && ir.progressBarRef.get() != null) {
							((ProgressBar) ir.progressBarRef.get()).setVisibility(View.GONE);
						}
						if (ir.imageViewRef != null && ir.imageViewRef.get() != null) {
							// A region drawable carries its own angle; a plain bitmap is set with
							// ir.angle and then gets dithering, filtering and a high-quality
							// drawing cache.
							if (finalDrawable != null) {
								((ViewTouchImage) ir.imageViewRef.get()).setImageDrawable(finalDrawable);
							} else {
								((ViewTouchImage) ir.imageViewRef.get()).setImageBitmap(finalBitmap, ir.angle);
								if (((ViewTouchImage) ir.imageViewRef.get()).getDrawable() != null) {
									((ViewTouchImage) ir.imageViewRef.get()).getDrawable().setDither(true);
									((ViewTouchImage) ir.imageViewRef.get()).getDrawable().setFilterBitmap(true);
									((ViewTouchImage) ir.imageViewRef.get()).setDrawingCacheEnabled(true);
									((ViewTouchImage) ir.imageViewRef.get()).setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
								}
							}
							// Tells the viewer activity which index finished loading, so that a
							// pending shared-element transition can complete.
							if (AppSettings.isTransitionSupported() && activityRef != null && activityRef.get() != null && activityRef.get() instanceof AniImageViewerFastActivity && ((AniImageViewerFastActivity) activityRef.get()).isTransitionPending()) {
								((AniImageViewerFastActivity) activityRef.get()).onTransitionDone(ir.index);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
			DeviceUtil.SystemGc();
		}
	}

	@Override
	public void run() {
		try {
			ImageLoadRequest ir;
			while (true) {
				synchronized (this) {
					// if we are not running, just return.
					if (!running) {
						return;
					}
					// if the queue is empty, wait
					try {
						// The wait is not inside a loop: after waking, a stopped loader or a
						// still-empty queue ends the thread.
						if (queue.isEmpty()) {
							wait();
						}
					} catch (InterruptedException ignored) {
					}
					// if we are not running, just return.
					if (!running) {
						return;
					}
					if (queue.isEmpty()) {
						return;
					}
					ir = (ImageLoadRequest) queue.removeLast();
					// keep removing redundant image load requests
					for (int i = 0; i < queue.size(); i++) {
						ImageLoadRequest anotherRequest = (ImageLoadRequest) queue.get(i);
						if (ir.otgFile != null && anotherRequest.otgFile != null && ir.otgFile.getUri().equals(anotherRequest.otgFile.getUri())) {
							queue.remove(i);
							i--;
						} else if (ir.otgFile == null && anotherRequest.otgFile == null && ir.path.equals(anotherRequest.path)) {
							queue.remove(i);
							i--;
						}
					}
				}
				loadImage(ir);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
		}
	}
}
