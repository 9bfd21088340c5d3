package app.image;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.FailReason.FailType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader.Scheme;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The load task of one display request: waits while the loader is paused, takes the bitmap from
 * the memory cache, else from the disk cache, else from its URI (stored on disk first when the
 * options cache on disk), decodes it to the target size, caches it in memory and shows it. The
 * loaders for other sources override {@link #decodeImage(String)} or {@link #loadImage(ImageSize)}.
 */
class BaseImageLoader implements Runnable, IoUtils.CopyListener {

	static final String TAG = "BaseImageLoader";

	/** The request was dropped: its view was collected or now shows another image. */
	static class CancelledException extends RuntimeException {
	}

	final ImageLoaderEngine engine;
	final LoadingInfo loadingInfo;
	final Handler handler;
	final ImageLoaderConfiguration caches;
	final ImageDecoder decoder;
	final String uri;
	final String memoryCacheKey;
	/** The disk cache's key for the image, and the address the loaders read it from. */
	final String diskCacheKey;
	final ImageAware imageAware;
	final ImageSize targetSize;
	final DisplayOptions options;
	final ImageLoadingListener listener;
	final ImageLoadingProgressListener progressListener;
	LoadedFrom loadedFrom = LoadedFrom.NETWORK;

	BaseImageLoader(ImageLoaderEngine engine, LoadingInfo loadingInfo, Handler handler) {
		this.engine = engine;
		this.loadingInfo = loadingInfo;
		this.handler = handler;
		caches = engine.configuration;
		decoder = caches.decoder;
		uri = loadingInfo.uri;
		memoryCacheKey = loadingInfo.memoryCacheKey;
		diskCacheKey = loadingInfo.uri;
		imageAware = loadingInfo.imageAware;
		targetSize = loadingInfo.targetSize;
		options = loadingInfo.options;
		listener = loadingInfo.listener;
		progressListener = loadingInfo.progressListener;
	}

	String getLoadingUri() {
		return uri;
	}

	ImageDownloader getDownloader() {
		return caches.downloader;
	}

	@Override
	public void run() {
		if (waitIfPaused()) return;
		if (options.shouldDelayBeforeLoading()) {
			try {
				Thread.sleep(options.getDelayBeforeLoading());
			} catch (InterruptedException e) {
				return;
			}
		}

		ReentrantLock loadFromUriLock = loadingInfo.loadFromUriLock;
		L.d("Start display image task [%s]", memoryCacheKey);
		loadFromUriLock.lock();
		Bitmap bmp;
		try {
			checkTaskNotActual();

			bmp = options.isCacheInMemory() ? caches.memoryCache.get(memoryCacheKey) : null;
			if (bmp == null || bmp.isRecycled()) {
				bmp = loadImage(targetSize);
				if (bmp == null) return; // the fail event was fired

				checkTaskNotActual();

				if (options.shouldPreProcess()) {
					bmp = options.getPreProcessor().process(bmp);
				}
				if (bmp != null && options.isCacheInMemory()) {
					L.d("Cache image in memory [%s]", memoryCacheKey);
					caches.memoryCache.put(memoryCacheKey, bmp);
				}
			} else {
				loadedFrom = LoadedFrom.MEMORY_CACHE;
			}

			if (bmp != null && options.shouldPostProcess()) {
				bmp = options.getPostProcessor().process(bmp);
			}
			checkTaskNotActual();
		} catch (CancelledException e) {
			fireCancelEvent();
			return;
		} finally {
			loadFromUriLock.unlock();
		}

		runTask(new DisplayBitmapTask.ShowTask(engine, bmp, loadingInfo, loadedFrom), options.isSyncLoading(), handler, engine);
	}

	/** @return true when the task was interrupted while it waited */
	private boolean waitIfPaused() {
		if (engine.getPause().get()) {
			synchronized (engine.getPauseLock()) {
				if (engine.getPause().get()) {
					try {
						engine.getPauseLock().wait();
					} catch (InterruptedException e) {
						return true;
					}
				}
			}
		}
		return isTaskNotActual();
	}

	/**
	 * Finds the bitmap on disk or at its URI. Returns null after firing the fail event.
	 */
	protected Bitmap loadImage(ImageSize targetSize) {
		Bitmap bitmap = null;
		try {
			File imageFile = caches.diskCache.get(diskCacheKey);
			if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
				L.d("Load image from disk cache [%s]", memoryCacheKey);
				loadedFrom = LoadedFrom.DISC_CACHE;
				onLoadStarted();
				bitmap = decodeImage(Scheme.FILE.wrap(imageFile.getAbsolutePath()));
			}
			if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
				L.d("Load image from network [%s]", memoryCacheKey);
				loadedFrom = LoadedFrom.NETWORK;

				String imageUriForDecoding = uri;
				if (options.isCacheOnDisk() && tryCacheImageOnDisk()) {
					imageFile = caches.diskCache.get(diskCacheKey);
					if (imageFile != null) {
						imageUriForDecoding = Scheme.FILE.wrap(imageFile.getAbsolutePath());
					}
				}

				onLoadStarted();
				bitmap = decodeImage(imageUriForDecoding);

				if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
					fail(FailType.DECODING_ERROR, null);
				}
			}
		} catch (IllegalStateException e) {
			fail(FailType.NETWORK_DENIED, null);
		} catch (CancelledException e) {
			throw e;
		} catch (IOException e) {
			L.e(e);
			fail(FailType.IO_ERROR, e);
		} catch (OutOfMemoryError e) {
			L.e(e);
			fail(FailType.OUT_OF_MEMORY, e);
		} catch (Throwable e) {
			L.e(e);
			fail(FailType.UNKNOWN, e);
		}
		return bitmap;
	}

	/** Decodes the image at imageUri to the request's target size. */
	protected Bitmap decodeImage(String imageUri) throws IOException {
		if (uri.endsWith(".svg")) return new TypedImageLoader(engine, loadingInfo, handler, TypedImageLoader.ImageType.SVG).decodeImage(imageUri);
		ImageDecodingInfo decodingInfo = new ImageDecodingInfo(memoryCacheKey, imageUri, uri, targetSize,
				imageAware.getScaleType(), getDownloader(), options.getDisplayImageOptions());
		return decoder.decode(decodingInfo);
	}

	/** Copies the image from its URI into the disk cache. */
	private boolean tryCacheImageOnDisk() {
		L.d("Cache image on disk [%s]", memoryCacheKey);
		try {
			InputStream is = getDownloader().getStream(uri, options.getDisplayImageOptions().getExtraForDownloader());
			if (is == null) {
				L.e("No stream for image [%s]", memoryCacheKey);
				return false;
			}
			try {
				return caches.diskCache.save(diskCacheKey, is, this);
			} finally {
				IoUtils.closeSilently(is);
			}
		} catch (IOException | UnsupportedOperationException e) { // a bare path the downloader cannot read is decoded from itself
			L.e(e);
			return false;
		}
	}

	@Override
	public boolean onBytesCopied(int current, int total) {
		if (progressListener == null) return true;
		if (isTaskNotActual()) return false;
		final int currentBytes = current;
		final int totalBytes = total;
		runTask(new Runnable() {
			@Override
			public void run() {
				progressListener.onProgressUpdate(uri, imageAware.getWrappedView(), currentBytes, totalBytes);
			}
		}, false, handler, engine);
		return true;
	}

	/** Checks, just before a load starts, that the request is still wanted. */
	protected void onLoadStarted() {
		checkTaskNotActual();
	}

	/** Reports a failed load and shows the options' image for failures. */
	protected void fail(final FailType failType, final Throwable failCause) {
		if (options.isSyncLoading() || Thread.interrupted() || isTaskNotActual()) return;
		runTask(new Runnable() {
			@Override
			public void run() {
				if (options.shouldShowImageOnFail()) {
					imageAware.setImageDrawable(options.getImageOnFail(caches.resources));
				}
				listener.onLoadingFailed(uri, imageAware.getWrappedView(), new FailReason(failType, failCause));
			}
		}, false, handler, engine);
	}

	private void fireCancelEvent() {
		if (options.isSyncLoading() || Thread.interrupted()) return;
		runTask(new Runnable() {
			@Override
			public void run() {
				listener.onLoadingCancelled(uri, imageAware.getWrappedView());
			}
		}, false, handler, engine);
	}

	private void checkTaskNotActual() {
		if (isTaskNotActual()) {
			throw new CancelledException();
		}
	}

	/** True when the view was collected or was given another image since this request. */
	private boolean isTaskNotActual() {
		if (imageAware.isCollected()) {
			L.d("ImageAware was collected by GC. Task is cancelled. [%s]", memoryCacheKey);
			return true;
		}
		String currentCacheKey = engine.getLoadingUriForView(imageAware);
		if (!memoryCacheKey.equals(currentCacheKey)) {
			L.d("ImageAware is reused for another image. Task is cancelled. [%s]", memoryCacheKey);
			return true;
		}
		return false;
	}

	/**
	 * Runs r on this thread for sync loading, else on the handler; with no handler (a request
	 * made off the main thread) on the engine's pool.
	 */
	static void runTask(Runnable r, boolean sync, Handler handler, ImageLoaderEngine engine) {
		if (sync) {
			r.run();
		} else if (handler == null) {
			engine.submitDisplayTask(r);
		} else {
			handler.post(r);
		}
	}
}
