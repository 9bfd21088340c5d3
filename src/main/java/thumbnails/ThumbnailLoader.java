/*
 * Background thread that loads list thumbnails one at a time. enqueue adds a grid item and wakes
 * the thread; run takes the most recently added item and loadThumbnail builds its image. Results
 * are posted to the UI thread and applied only if the item's ImageView still carries the item's
 * position as its tag, so a reused view doesn't show a stale picture. The queue and the running
 * flag are guarded by this object's monitor, and shutdown clears the queue and wakes the thread so
 * that it exits.
 */
package thumbnails;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.LinkedList;

import cache.ThumbnailCache;
import rootfile.GridItem;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ThumbnailUtilEx;

public class ThumbnailLoader extends Thread {
	/**
	 * Raw list of GridItem; every access in this class holds the monitor.
	 */
	LinkedList queue = new LinkedList();
	PackageManager packageManager;
	Activity activity;
	/**
	 * Read and written only inside synchronized blocks.
	 */
	boolean running = true;

	public ThumbnailLoader(Activity activity) {
		this.packageManager = activity.getPackageManager();
		this.activity = activity;
		// One below normal priority, so the UI thread takes precedence.
		setPriority(Thread.NORM_PRIORITY - 1);
	}

	synchronized public void clearQueue() {
		queue.clear();
	}

	/**
	 * With await set, waits up to 3000 ms for the thread to end; an item already being loaded
	 * finishes first.
	 */
	public void shutdown(boolean await) {
		synchronized (this) {
			running = false;
			queue.clear();
			notify();
		}
		if (await) {
			try {
				join(3000);
			} catch (InterruptedException e) {
				LogUtil.e(e);
			}
		}
	}

	synchronized public void enqueue(GridItem item) {
		if (item != null && !TextUtils.isEmpty(item.getPath())) {
			queue.add(item);
			notify();
		}
	}

	public void loadThumbnail(final GridItem item) {
		// Skips items whose view reference has already been cleared.
		if (item.thumbRef == null || item.thumbRef.get() == null) {
			return;
		}
		try {
			// APK archive: shown with its application icon
			if (item.mediaType == 35) {
				PackageInfo packageInfo = packageManager.getPackageArchiveInfo(item.getPath(), 0);
				if (packageInfo != null && packageInfo.applicationInfo != null) {
					ApplicationInfo info = packageInfo.applicationInfo;
					if (info != null) {
						// Pointing publicSourceDir at the archive path lets PackageManager load
						// the icon from a package file that isn't installed.
						if (info.publicSourceDir == null) {
							info.publicSourceDir = item.getPath();
						}

						// Returns early if the view has been rebound to another position before
						// the icon is decoded.
						if (item.position != (Integer)item.thumbRef.get().getTag()) {
							return;
						}

						Drawable drawable = packageManager.getApplicationIcon(packageInfo.applicationInfo);
						if (drawable instanceof BitmapDrawable) {
							item.apkIcon = (BitmapDrawable)drawable;
						} else {
							// A non-bitmap drawable is drawn into an ARGB_8888 bitmap at its
							// intrinsic size.
							Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
							 drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
							Canvas canvas = new Canvas(bitmap);
							drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
							drawable.draw(canvas);
							item.apkIcon = new BitmapDrawable(bitmap);
						}
						if (item.apkIcon != null) {
							activity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (item.thumbRef != null && item.thumbRef.get() != null
											&& item.position == (Integer)item.thumbRef.get().getTag()) {
										item.thumbRef.get().setImageDrawable(item.apkIcon);
									}
								}
							});
						}
					}
				}
			} else {
				Bitmap bitmap = null;
				// image types go through the thumbnail cache, the rest get an audio thumbnail
				if ((item.mediaType & 0xf0) == 16) {
					bitmap = ThumbnailCache.getInstance().get(item.getPath());
					if (bitmap == null) {
						// On a cache miss the bitmap is decoded from the file and stored. A null
						// result is not cached, so that path is decoded again on its next request.
						Bitmap org = BitmapUtil.getThumbnailFromFile(activity, item.getPath());
						if (org != null) {
							ThumbnailCache.getInstance().put(item.getPath(), org);
						}
						bitmap = org;
					}
				} else {
					bitmap = ThumbnailUtilEx.createAudioThumbnail(item.getPath(), 90, 90);
				}
				// The tag is checked again after the slow decode, and the UI runnable checks it
				// once more because the view may be rebound before the runnable runs.
				if (item.position != (Integer)item.thumbRef.get().getTag()) {
					return;
				}
				if (bitmap != null) {
					item.thumbnail = bitmap;
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (item.thumbRef != null && item.thumbRef.get() != null
									&& item.position == (Integer)item.thumbRef.get().getTag()) {
								item.thumbRef.get().setImageBitmap(item.thumbnail);
							}
						}
					});
				}
			}
		} catch (Exception e) {
			LogUtil.e(e);
		} catch (NoSuchMethodError e) {
			LogUtil.e(e);
		} catch (NoSuchFieldError e) {
			LogUtil.e(e);
		} catch (OutOfMemoryError e) {
			LogUtil.e(e);
			DeviceUtil.SystemGc();
		}
	}

	@Override
	public void run() {
		try {
			GridItem obj = null;
			// The thread waits only when the queue is empty. If it wakes, by interrupt or
			// otherwise, and the queue is still empty, the thread ends instead of waiting again.
			while (true) {
				synchronized (this) {
					if (!running)
						return;
					try {
						if (queue.isEmpty())
							wait();
					} catch (InterruptedException ex) {
					}
					if (!running)
						return;
					if (queue.isEmpty())
						return;

					// removeLast takes the newest item first, so the most recently enqueued views
					// get their thumbnails first.
					obj = (GridItem) queue.removeLast();
				}
				// The load runs outside the lock, so enqueue and clearQueue aren't blocked while
				// an image decodes.
				loadThumbnail(obj);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}
}
