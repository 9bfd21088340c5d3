/*
 * Routes image requests to load tasks, then shows the result in a view or returns it as a bitmap.
 * Every display entry point ends in displayInternal, displayWithFactory or
 * displayWithCloudFactory. Each of these handles an empty URI, works out the target size,
 * registers a memory-cache key for the view, and serves a cached bitmap directly; otherwise it
 * builds a LoadingInfo and a load task that runs inline or is queued on the engine. Typed entry
 * points pick an ImageType, while archive and cloud sources pass factories that build their own
 * loader. Synchronous loaders clone the options with syncLoading set, so a capturing listener
 * holds the bitmap when the call returns. The configuration and engine live in one shared
 * singleton and must be set by init first.
 */
package app.image;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.google.api.services.drive.Drive;

import java.io.FileDescriptor;

import app.image.ArchiveImageLoader.ArchiveType;
import app.image.CloudImageLoader.CloudProvider;
import app.image.TypedImageLoader.ImageType;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.ImageSizeUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.LogUtil;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * Singleton for image loading and displaying at {@link ImageView} ImageViews<br />
 * <br />
 * <b>NOTE:</b> {@link #init(ImageLoaderConfiguration)} method must be called
 * before any image task.
 *
 * @see ImageLoaderConfiguration
 * @see DisplayOptions
 * @see ImageAware
 * @see ImageSize
 */
public class ImageLoader {

	public static final String TAG = "e";

	/**
	 * Volatile so that the unsynchronized first check in getInstance sees a fully constructed
	 * loader published by another thread.
	 */
	private static volatile ImageLoader instance;

	/**
	 * Protected so callers go through getInstance, though a subclass can still construct one.
	 */
	protected ImageLoader() {
	}

	/**
	 * Double-checked locking: the lock is taken only while no instance exists. The second null
	 * test inside it stops two threads that both saw null from each creating a loader.
	 */
	public static ImageLoader getInstance() {
		if (instance == null) {
			synchronized (ImageLoader.class) {
				if (instance == null) {
					instance = new ImageLoader();
				}
			}
		}
		return instance;
	}

	/**
	 * Null until init, and checkInit treats null as uninitialized. Holds the default options,
	 * memory cache, resources and maximum image size that the load paths read.
	 */
	ImageLoaderConfiguration	configuration;
	/**
	 * Created by init from the same configuration. pause and resume use it directly, so they need
	 * init first.
	 */
	ImageLoaderEngine			engine;

	/**
	 * Used in place of a null caller listener so the display paths can invoke callbacks
	 * unconditionally. One instance is shared by all such calls.
	 */
	ImageLoadingListener		defaultListener				= new SimpleImageLoadingListener();

	/**
	 * Keeps the bitmap from onLoadingComplete so a synchronous load can return it. getBitmap stays
	 * null if the completion callback never fired or delivered null, as for an empty URI.
	 */
	private static class BitmapCaptureListener extends SimpleImageLoadingListener {
		private Bitmap bitmap;

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
			// The last completion wins. With synchronous options the task runs on the calling
			// thread, and the caller reads this field right after that inline run.
			bitmap = loadedBitmap;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}
	}

	private void dispatchLoad(String uri, ImageSize targetSize, DisplayOptions options, ImageLoadingListener listener, ImageLoadingProgressListener progressListener, FileDescriptor fd) {
		// Must come first, because the null-size and null-options fallbacks below read
		// configuration.
		checkInit();

		// Example: a null targetSize gives the NonViewAware the configured maximum size, but the
		// original, possibly null targetSize is what gets forwarded below.
		ImageSize _targetSize = targetSize;
		if (_targetSize == null) {
			_targetSize = configuration.getMaxImageSize();
		}

		if (options == null) {
			options = configuration.defaultDisplayOptions;
		}
		// A NonViewAware has no view, so the result reaches only the listener. FIT_INSIDE scales
		// the whole image to fit within the target size.
		NonViewAware imageAware = new NonViewAware(uri, _targetSize, ViewScaleType.FIT_INSIDE);

		// The descriptor only selects the file descriptor image type
		if (fd != null) {
			displayFileTarget(uri, imageAware, options, targetSize, listener, progressListener);
		} else {
			// Without a descriptor the request takes the untyped path and becomes a
			// BaseImageLoader in displayInternal.
			displayImageTarget(uri, imageAware, options, targetSize, listener, progressListener);
		}
	}

	/**
	 * Shared by the APK, audio and video synchronous loaders. Forces synchronous loading on a copy
	 * of the options and calls displayInternal directly with the given type, bypassing
	 * dispatchLoad.
	 */
	private Bitmap loadBitmapSync(String uri, ImageSize imageSize, DisplayOptions options, ImageType imageType, ApplicationInfo appInfo, PackageManager pm) {
		if (options == null) {
			options = configuration.defaultDisplayOptions;
		}
		// Cloned so the caller's options object keeps its own syncLoading value. syncLoading makes
		// displayInternal run the task on this thread and makes getDisplayHandler return null.
		DisplayOptions displayOptions = new DisplayOptions.ImageOptionsBuilder().cloneFrom(options).syncLoading(true).build();
		BitmapCaptureListener listener = new BitmapCaptureListener();

		NonViewAware imageAware = new NonViewAware(uri, imageSize, ViewScaleType.FIT_INSIDE);

		// -1 means no video frame time, so a Video request builds the TypedImageLoader without
		// one.
		displayInternal(uri, imageAware, displayOptions, imageSize, listener, null, imageType, appInfo, pm, -1);

		// Null if loading failed or no completion was delivered during the inline run.
		return listener.getBitmap();
	}

	/**
	 * Picks where the finished bitmap is posted, in this order: no handler for synchronous
	 * options; else the handler in the options; else the app's main handler; else a new Handler,
	 * but only when called on the main looper. If none of these applies, the result is null.
	 */
	static Handler getDisplayHandler(DisplayOptions options) {
		Handler displayHandler = options.getHandler();
		if (options.isSyncLoading()) {
			displayHandler = null;
		} else if (displayHandler == null) {
			ImageViewerApp app = ImageViewerApp.getInstance();
			displayHandler = app.mainHandler;
			if (displayHandler == null) {
				// UI Handler
				if (Looper.myLooper() == Looper.getMainLooper()) {
					// new Handler() binds to the current thread's looper, which this branch has
					// just confirmed is the main one.
					displayHandler = new Handler();
				}
			}
		}
		return displayHandler;
	}

	/**
	 * @param uri
	 *            URI of the SVG image
	 * @param imageView
	 *            ImageView which is wrapped in {@link ImageViewAware}.
	 * @param options
	 *            {@linkplain DisplayOptions Options} for image decoding and displaying. If <b>null</b> - default display image options
	 *            from configuration will be used.
	 * @param targetSize
	 *            {@linkplain ImageSize Image size} for image decoding
	 * @param listener
	 *            {@linkplain ImageLoadingListener Listener} for load and display events
	 */
	public void displaySvg(String uri, ImageView imageView, DisplayOptions options, ImageSize targetSize, int imageViewId, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		// ImageType.SVG makes displayInternal build a TypedImageLoader with only the engine,
		// loading info and handler.
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		displayWithType(uri, imageAware, options, targetSize, listener, progressListener, ImageType.SVG);
	}

	public void displayVideoThumbnailView(int frameTimeInSeconds, String uri, ImageView imageView, DisplayOptions options, int imageViewId, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		// A null target size lets displayInternal derive one from the view.
		displayVideoThumbnail(frameTimeInSeconds, uri, imageAware, options, null, listener, null);
	}

	public void displayVideoThumbnail(int frameTimeInSeconds, String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		// Any frame time other than -1 selects the TypedImageLoader constructor that takes it. For
		// example, 5 passes five seconds, while -1 behaves like displayVideoFrameTarget.
		displayInternal(uri, imageAware, options, targetSize, listener, progressListener, ImageType.Video, null, null, frameTimeInSeconds);
	}

	public void displayVideoFrame(String uri, ImageView imageView, DisplayOptions options, int imageViewId, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		displayVideoFrameTarget(uri, imageAware, options, null, listener, null);
	}

	public void displayVideoFrameWithOptions(String uri, ImageView imageView, DisplayOptions options, int imageViewId, ImageSize targetSize, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		displayVideoFrameTarget(uri, imageAware, options, targetSize, listener, null);
	}

	public void displayVideoFrameTarget(String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		// Goes through displayWithType, which always passes frame time -1, so no frame time
		// reaches the video loader.
		displayWithType(uri, imageAware, options, targetSize, listener, progressListener, ImageType.Video);
	}

	/**
	 * Initializes ImageLoader instance with configuration.<br />
	 * If configuration was set before then this method only logs a warning.
	 *
	 * @param configuration
	 *            {@linkplain ImageLoaderConfiguration ImageLoader configuration}
	 * @throws IllegalArgumentException
	 *             if <b>configuration</b> parameter is null
	 */
	public synchronized void init(ImageLoaderConfiguration configuration) {
		// Rejected before any state changes, so a failed call leaves the loader uninitialized.
		if (configuration == null) {
			throw new IllegalArgumentException("ImageLoader configuration can not be initialized with null");
		}
		// Only the first configuration is accepted. A later call keeps the old engine and
		// configuration and only logs a warning.
		if (this.configuration == null) {
			L.i("Initialize ImageLoader with configuration");
			// The engine is created before configuration is assigned, and checkInit tests
			// configuration.
			engine = new ImageLoaderEngine(configuration);
			this.configuration = configuration;
		} else {
			L.w("Try to initialize ImageLoader which had already been initialized before. " +
					"To re-init ImageLoader with new configuration call ImageLoader.destroy() at first.");
		}
	}

	/**
	 * Loads the icon of an APK synchronously.
	 *
	 * @return Result image Bitmap. Can be <b>null</b> if image loading failed.
	 */
	public Bitmap loadApkIconSync(ApplicationInfo appInfo, PackageManager pm, String uri, ImageSize imageSize, DisplayOptions options) {
		// appInfo and pm are forwarded to the Apk TypedImageLoader; the audio and video variants
		// pass null for both.
		return loadBitmapSync(uri, imageSize, options, ImageType.Apk, appInfo, pm);
	}

	/**
	 * Same steps as loadBitmapSync, but through the archive factory path. On a cache hit without
	 * delayed display, the cached bitmap still arrives through the capture listener.
	 */
	public Bitmap loadNetworkImageSync(String uri, ImageSize imageSize, ArchiveType archiveType, DisplayOptions options) {
		if (options == null) {
			options = configuration.defaultDisplayOptions;
		}
		DisplayOptions displayOptions = new DisplayOptions.ImageOptionsBuilder().cloneFrom(options).syncLoading(true).build();
		BitmapCaptureListener listener = new BitmapCaptureListener();
		NonViewAware imageAware = new NonViewAware(uri, imageSize, ViewScaleType.FIT_INSIDE);
		// These options are already synchronous, so the factory's getDisplayHandler call returns
		// null and the ArchiveImageLoader runs on this thread.
		displayNetworkImageTarget(uri, archiveType, imageAware, displayOptions, imageSize, listener, null);
		return listener.getBitmap();
	}

	public Bitmap loadAudioSync(String uri, ImageSize imageSize, DisplayOptions options) {
		return loadBitmapSync(uri, imageSize, options, ImageType.Audio, null, null);
	}

	/**
	 * Loads without a view. A non-null fd makes the uri load as ImageType.FileDesc; a null fd
	 * makes it an untyped image.
	 */
	public void displayFileDescriptor(String uri, FileDescriptor fd, ImageSize targetSize, DisplayOptions options, ImageLoadingListener listener) {
		dispatchLoad(uri, targetSize, options, listener, null, fd);
	}

	/**
	 * Adds load image task to execution pool. Image will be returned with
	 * {@link ImageLoadingListener#onLoadingComplete(String, android.view.View, android.graphics.Bitmap)} callback but
	 * <b>without</b> displaying it in {@link ImageView}.<br />
	 * <b>NOTE:</b> {@link #init(ImageLoaderConfiguration)} method must be called before this method call
	 *
	 * @param uri
	 *            Image URI to load
	 * @param options
	 *            {@linkplain DisplayOptions Display options} for image decoding and scaling. If <b>null</b> - default display image options
	 *            from configuration will be used.
	 * @param listener
	 *            {@linkplain ImageLoadingListener Listener} for image loading process.
	 * @throws IllegalStateException
	 *             if {@link #init(ImageLoaderConfiguration)} method wasn't called before
	 */
	public void loadImage(String uri, ImageSize targetSize, DisplayOptions options, ImageLoadingListener listener) {
		loadImageWithLoadingListener(uri, targetSize, options, listener, null);
	}

	/**
	 * Adds load image task to execution pool. Image will be returned with
	 * {@link ImageLoadingListener#onLoadingComplete(String, android.view.View, android.graphics.Bitmap)} callback but
	 * <b>without</b> displaying it in {@link ImageView}.<br />
	 * <b>NOTE:</b> {@link #init(ImageLoaderConfiguration)} method must be called before this method call
	 *
	 * @param uri
	 *            Image URI to load
	 * @param options
	 *            {@linkplain DisplayOptions Display options} for image decoding and scaling. If <b>null</b> - default display image options
	 *            from configuration will be used.
	 * @param listener
	 *            {@linkplain ImageLoadingListener Listener} for image loading process.
	 * @param progressListener
	 *            {@linkplain ImageLoadingProgressListener Listener} for image loading progress.
	 * @throws IllegalStateException
	 *             if {@link #init(ImageLoaderConfiguration)} method wasn't called before
	 */
	public void loadImageWithLoadingListener(String uri, ImageSize targetSize, DisplayOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		// A null descriptor sends this request down the untyped image path.
		dispatchLoad(uri, targetSize, options, listener, progressListener, null);
	}

	/**
	 * Loads and decodes image synchronously.<br />
	 * <b>NOTE:</b> {@link #init(ImageLoaderConfiguration)} method must be called before this method call
	 *
	 * @param uri
	 *            Image URI
	 * @return Result image Bitmap. Can be <b>null</b> if image loading/decoding failed or was cancelled.
	 */
	public Bitmap loadImageSync(String uri, ImageSize targetSize, DisplayOptions options) {
		if (options == null) {
			options = configuration.defaultDisplayOptions;
		}
		// Synchronous copy of the options. loadImage leads to displayInternal, which runs the task
		// inline instead of queuing it, so the listener holds the result when loadImage returns.
		DisplayOptions displayOptions = new DisplayOptions.ImageOptionsBuilder().cloneFrom(options).syncLoading(true).build();
		BitmapCaptureListener listener = new BitmapCaptureListener();
		loadImage(uri, targetSize, displayOptions, listener);
		// Null on failure or cancellation, or for an empty URI.
		return listener.getBitmap();
	}

	public Bitmap loadVideoSync(String uri, ImageSize imageSize, DisplayOptions options) {
		return loadBitmapSync(uri, imageSize, options, ImageType.Video, null, null);
	}

	/**
	 * Pauses the engine for image loading tasks.<br />
	 * Use {@link #resume()} method to continue loading and displaying image tasks.
	 *
	 * @see #resume()
	 */
	public void pause() {
		// Requires init; engine is null until then.
		engine.pause();
	}

	/**
	 * Resumes engine work.
	 *
	 * @see #pause()
	 */
	public void resume() {
		engine.resume();
	}

	/**
	 * Tolerates a loader that was never initialized. A NullPointerException thrown by engine.stop
	 * is logged rather than propagated.
	 */
	public void stop() {
		if (engine != null) {
			try {
				engine.stop();
			} catch (NullPointerException e) {
				LogUtil.e(e);
			}
		}
	}

	/**
	 * Entry point for typed loads that need neither package data nor a frame time.
	 */
	public void displayWithType(String uri, ImageAware imageAware, DisplayOptions options, ImageSize imageSize, ImageLoadingListener listener, ImageLoadingProgressListener progressListener, ImageType imageType) {
		displayInternal(uri, imageAware, options, imageSize, listener, progressListener, imageType, null, null, -1);
	}

	/**
	 * @param uri
	 *            Image URI or file URI
	 * @param imageAware
	 *            {@link ImageAware Image aware view} which should display image
	 * @param options
	 *            {@linkplain DisplayOptions Display options} for image displaying. If <b>null</b> - default display image options
	 *            from configuration will be used.
	 * @param targetSize
	 *            {@linkplain ImageSize Image size} for image decoding
	 * @param listener
	 *            {@linkplain ImageLoadingListener Listener} for load and display events
	 * @param progressListener
	 *            {@linkplain ImageLoadingProgressListener Listener} for image loading progress.
	 * @param frameTimeInSeconds
	 *            frame time for video thumbnails, -1 if not set
	 */
	public void displayInternal(String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener, ImageType imageType, ApplicationInfo appInfo, PackageManager pm, int frameTimeInSeconds) {
		// Must run first, because the fallbacks below read configuration and engine.
		checkInit();

		if (imageAware == null) {
			throw new IllegalArgumentException("Wrong arguments were passed to displayImage() method (ImageView reference must not be null)");
		}
		if (listener == null) {
			listener = defaultListener;
		}
		if (options == null) {
			options = configuration.defaultDisplayOptions;
		}

		// Empty or null URI: any pending display for this view is cancelled, and the view gets the
		// empty-URI drawable or is cleared. onLoadingStarted and onLoadingComplete fire around
		// this with a null bitmap. No cache key is registered and no task is created.
		if (TextUtils.isEmpty(uri)) {
			engine.cancelDisplayTaskFor(imageAware);
			listener.onLoadingStarted(uri, imageAware.getWrappedView());
			if (options.shouldShowImageForEmptyUri()) {
				imageAware.setImageDrawable(options.getImageForEmptyUri(configuration.resources));
			} else {
				imageAware.setImageDrawable(null);
			}
			listener.onLoadingComplete(uri, imageAware.getWrappedView(), null);
			return;
		}

		// A null size is derived from the view and the configured maximum size. If that throws,
		// the call ends after logging, without any listener callback.
		if (targetSize == null) {
			try {
				targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, configuration.getMaxImageSize());
			} catch (Exception e) {
				LogUtil.e(e);
				return;
			}
		}
		String memoryCacheKey = MemoryCacheUtils.generateKey(uri, targetSize);
		// The key is registered for this view before any callback or cache read. It is built from
		// the URI and size, so the same URI at another size gets a separate key.
		engine.prepareDisplayTaskFor(imageAware, memoryCacheKey);

		// Fired after the key is registered and before the cache lookup, so onLoadingStarted comes
		// before any display on every path that reaches here.
		listener.onLoadingStarted(uri, imageAware.getWrappedView());

		// The cache is consulted only when the options enable in-memory caching; otherwise every
		// request goes to a load task.
		Bitmap bmp = (options.isCacheInMemory()) ? configuration.memoryCache.get(memoryCacheKey) : null;

		// A recycled bitmap counts as a miss, because Android cannot draw a recycled bitmap.
		if (bmp != null && !bmp.isRecycled()) {
			L.i("Load image from memory cache [%s]", memoryCacheKey);

			// Delayed display wraps the cached bitmap in a DisplayBitmapTask that uses the chosen
			// handler. With synchronous options it runs here; otherwise the engine queues it.
			if (options.isDelayedDisplay()) {
				LoadingInfo loadingInfo = new LoadingInfo(uri, imageAware, targetSize, memoryCacheKey, options, listener, progressListener, engine.getLockForUri(uri));
				DisplayBitmapTask displayBitmapTask = new DisplayBitmapTask(engine, bmp, loadingInfo, getDisplayHandler(options));
				if (options.isSyncLoading()) {
					displayBitmapTask.run();
				} else {
					engine.submitDisplayTask(displayBitmapTask);
				}
			} else {
				// Immediate path: the bitmap is drawn on the calling thread and completion is
				// reported at once. LoadedFrom.MEMORY_CACHE tells the displayer where the bitmap
				// came from.
				options.getDisplayer().display(bmp, imageAware, LoadedFrom.MEMORY_CACHE);
				listener.onLoadingComplete(uri, imageAware.getWrappedView(), bmp);
			}
		} else {
			// On a miss, the loading placeholder takes priority over a reset. If neither is set,
			// the view keeps whatever it already showed.
			if (options.shouldShowImageOnLoading()) {
				imageAware.setImageDrawable(options.getImageOnLoading(configuration.resources));
			} else if (options.shouldResetViewBeforeLoading()) {
				imageAware.setImageDrawable(null);
			}
			// getLockForUri hands the task the lock the engine keeps for this URI, shared by
			// requests for the same URI.
			LoadingInfo loadingInfo = new LoadingInfo(uri, imageAware, targetSize, memoryCacheKey, options, listener, progressListener, engine.getLockForUri(uri));
			BaseImageLoader loadTask = null;
			// Untyped requests use BaseImageLoader, and every other type uses TypedImageLoader.
			// Only Application and Apk get package data, and only Video with a value other than -1
			// gets a frame time.
			switch (imageType) {
				case UnDefine: {
					loadTask = new BaseImageLoader(engine, loadingInfo, getDisplayHandler(options));
					break;
				}
				case Application:
				case Apk: {
					loadTask = new TypedImageLoader(engine, loadingInfo, getDisplayHandler(options), imageType, appInfo, pm);
					break;
				}
				case FileDesc:
				case SVG: {
					loadTask = new TypedImageLoader(engine, loadingInfo, getDisplayHandler(options), imageType);
					break;
				}
				case Video: {
					if (frameTimeInSeconds != -1) {
						loadTask = new TypedImageLoader(engine, loadingInfo, getDisplayHandler(options), imageType, frameTimeInSeconds);
					} else {
						loadTask = new TypedImageLoader(engine, loadingInfo, getDisplayHandler(options), imageType);
					}
					break;
				}
				// Covers the remaining types, such as Audio, with the plain typed constructor.
				default: {
					loadTask = new TypedImageLoader(engine, loadingInfo, getDisplayHandler(options), imageType);
					break;
				}
			}
			// With synchronous options the task runs on the calling thread, so the method returns
			// only after it finishes. Otherwise the task is queued on the engine and the method
			// returns at once.
			if (options.isSyncLoading()) {
				loadTask.run();
			} else {
				engine.submitLoadTask(loadTask);
			}
		}
	}

	/**
	 * Builds an archive loader once displayWithFactory has a LoadingInfo. The result is held as a
	 * BaseImageLoader, so ArchiveImageLoader extends it.
	 */
	interface LoadTaskFactory {
		ArchiveImageLoader create(LoadingInfo loadingInfo);
	}

	/**
	 * Same sequence as displayInternal, except the load task comes from the factory. The memory
	 * cache is read regardless of the options' caching flag.
	 */
	public void displayWithFactory(String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize, LoadTaskFactory factory,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		checkInit();

		if (imageAware == null) {
			throw new IllegalArgumentException("Wrong arguments were passed to displayImage() method (ImageView reference must not be null)");
		}
		if (listener == null) {
			listener = defaultListener;
		}
		if (options == null) {
			options = configuration.defaultDisplayOptions;
		}

		if (TextUtils.isEmpty(uri)) {
			engine.cancelDisplayTaskFor(imageAware);
			listener.onLoadingStarted(uri, imageAware.getWrappedView());
			if (options.shouldShowImageForEmptyUri()) {
				imageAware.setImageDrawable(options.getImageForEmptyUri(configuration.resources));
			} else {
				imageAware.setImageDrawable(null);
			}
			listener.onLoadingComplete(uri, imageAware.getWrappedView(), null);
			return;
		}

		if (targetSize == null) {
			try {
				targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, configuration.getMaxImageSize());
			} catch (Exception e) {
				LogUtil.e(e);
				return;
			}
		}
		String memoryCacheKey = MemoryCacheUtils.generateKey(uri, targetSize);
		engine.prepareDisplayTaskFor(imageAware, memoryCacheKey);

		listener.onLoadingStarted(uri, imageAware.getWrappedView());

		// Unlike displayInternal, this lookup does not check isCacheInMemory.
		Bitmap bmp = configuration.memoryCache.get(memoryCacheKey);

		if (bmp != null && !bmp.isRecycled()) {
			L.i("Load image from memory cache [%s]", memoryCacheKey);

			if (options.isDelayedDisplay()) {
				LoadingInfo loadingInfo = new LoadingInfo(uri, imageAware, targetSize, memoryCacheKey, options, listener, progressListener, engine.getLockForUri(uri));
				DisplayBitmapTask displayBitmapTask = new DisplayBitmapTask(engine, bmp, loadingInfo, getDisplayHandler(options));
				if (options.isSyncLoading()) {
					displayBitmapTask.run();
				} else {
					engine.submitDisplayTask(displayBitmapTask);
				}
			} else {
				options.getDisplayer().display(bmp, imageAware, LoadedFrom.MEMORY_CACHE);
				listener.onLoadingComplete(uri, imageAware.getWrappedView(), bmp);
			}
		} else {
			if (options.shouldShowImageOnLoading()) {
				imageAware.setImageDrawable(options.getImageOnLoading(configuration.resources));
			} else if (options.shouldResetViewBeforeLoading()) {
				imageAware.setImageDrawable(null);
			}
			LoadingInfo loadingInfo = new LoadingInfo(uri, imageAware, targetSize, memoryCacheKey, options, listener, progressListener, engine.getLockForUri(uri));
			// create runs only on a cache miss with a non-empty URI, so factories never see the
			// empty-URI or cached cases.
			BaseImageLoader loadTask = factory.create(loadingInfo);
			if (options.isSyncLoading()) {
				loadTask.run();
			} else {
				engine.submitLoadTask(loadTask);
			}
		}
	}

	/**
	 * Cloud counterpart of LoadTaskFactory; its loaders are also held as BaseImageLoader.
	 */
	interface CloudLoadTaskFactory {
		CloudImageLoader create(LoadingInfo loadingInfo);
	}

	/**
	 * Same steps as displayWithFactory, but the task is built by a CloudLoadTaskFactory.
	 */
	public void displayWithCloudFactory(String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize, CloudLoadTaskFactory factory,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		checkInit();

		if (imageAware == null) {
			throw new IllegalArgumentException("Wrong arguments were passed to displayImage() method (ImageView reference must not be null)");
		}
		if (listener == null) {
			listener = defaultListener;
		}
		if (options == null) {
			options = configuration.defaultDisplayOptions;
		}

		if (TextUtils.isEmpty(uri)) {
			engine.cancelDisplayTaskFor(imageAware);
			listener.onLoadingStarted(uri, imageAware.getWrappedView());
			if (options.shouldShowImageForEmptyUri()) {
				imageAware.setImageDrawable(options.getImageForEmptyUri(configuration.resources));
			} else {
				imageAware.setImageDrawable(null);
			}
			listener.onLoadingComplete(uri, imageAware.getWrappedView(), null);
			return;
		}

		if (targetSize == null) {
			try {
				targetSize = ImageSizeUtils.defineTargetSizeForView(imageAware, configuration.getMaxImageSize());
			} catch (Exception e) {
				LogUtil.e(e);
				return;
			}
		}
		String memoryCacheKey = MemoryCacheUtils.generateKey(uri, targetSize);
		engine.prepareDisplayTaskFor(imageAware, memoryCacheKey);

		listener.onLoadingStarted(uri, imageAware.getWrappedView());

		// Read regardless of the caching flag, as in displayWithFactory.
		Bitmap bmp = configuration.memoryCache.get(memoryCacheKey);

		if (bmp != null && !bmp.isRecycled()) {
			L.i("Load image from memory cache [%s]", memoryCacheKey);

			if (options.isDelayedDisplay()) {
				LoadingInfo loadingInfo = new LoadingInfo(uri, imageAware, targetSize, memoryCacheKey, options, listener, progressListener, engine.getLockForUri(uri));
				DisplayBitmapTask displayBitmapTask = new DisplayBitmapTask(engine, bmp, loadingInfo, getDisplayHandler(options));
				if (options.isSyncLoading()) {
					displayBitmapTask.run();
				} else {
					engine.submitDisplayTask(displayBitmapTask);
				}
			} else {
				options.getDisplayer().display(bmp, imageAware, LoadedFrom.MEMORY_CACHE);
				listener.onLoadingComplete(uri, imageAware.getWrappedView(), bmp);
			}
		} else {
			if (options.shouldShowImageOnLoading()) {
				imageAware.setImageDrawable(options.getImageOnLoading(configuration.resources));
			} else if (options.shouldResetViewBeforeLoading()) {
				imageAware.setImageDrawable(null);
			}
			LoadingInfo loadingInfo = new LoadingInfo(uri, imageAware, targetSize, memoryCacheKey, options, listener, progressListener, engine.getLockForUri(uri));
			// The factory is called only after the cache key is registered and the per-URI lock is
			// captured in loadingInfo.
			BaseImageLoader loadTask = factory.create(loadingInfo);
			if (options.isSyncLoading()) {
				loadTask.run();
			} else {
				engine.submitLoadTask(loadTask);
			}
		}
	}

	/**
	 * Guards the paths that read configuration, throwing IllegalStateException up front instead of
	 * failing later on a null field.
	 */
	void checkInit() {
		if (configuration == null) {
			throw new IllegalStateException("ImageLoader must be init with configuration before using");
		}
	}

	/**
	 * Clear memory cache
	 */
	public void clearMemoryCache() {
		// Throws before init, whereas release silently skips the clear.
		checkInit();
		configuration.memoryCache.clear();
	}

	public void displayApkIcon(ApplicationInfo appInfo, PackageManager pm, String uri, ImageView imageView, DisplayOptions options,
			int imageViewId, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		// No target size and no progress listener are passed; displayInternal derives the size
		// from the view.
		displayApk(appInfo, pm, uri, imageAware, options, null, listener, null);
	}

	public void displayApk(ApplicationInfo appInfo, PackageManager pm, String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		// Apk and Application both reach TypedImageLoader with appInfo and pm; they differ only in
		// the ImageType handed over.
		displayInternal(uri, imageAware, options, targetSize, listener, progressListener, ImageType.Apk, appInfo, pm, -1);
	}

	public void displayApplicationIcon(ApplicationInfo appInfo, PackageManager pm, String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		displayInternal(uri, imageAware, options, targetSize, listener, progressListener, ImageType.Application, appInfo, pm, -1);
	}

	public void displayApplicationIconView(PackageManager pm, String uri, ImageView imageView, DisplayOptions options,
			int imageViewId, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		// appInfo is null here, so only the PackageManager and the uri reach the Application
		// loader.
		displayApplicationIcon(null, pm, uri, imageAware, options, null, listener, null);
	}

	public void displayNetworkImage(String uri, ArchiveType archiveType, ImageView imageView, DisplayOptions options,
			int imageViewId, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		// A null target size means displayWithFactory derives it from the view.
		displayNetworkImageTarget(uri, archiveType, imageAware, options, null, listener, null);
	}

	public void displayNetworkImageTarget(final String uri, final ArchiveType archiveType, ImageAware imageAware, final DisplayOptions options,
			ImageSize targetSize, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		// The anonymous factory calls getDisplayHandler with the options parameter as passed in,
		// or with the configured default options when that parameter is null.
		displayWithFactory(uri, imageAware, options, targetSize, new LoadTaskFactory() {
			@Override
			public ArchiveImageLoader create(LoadingInfo loadingInfo) {
				return new ArchiveImageLoader(engine, loadingInfo, getDisplayHandler(options != null ? options : configuration.defaultDisplayOptions), archiveType);
			}
		}, listener, progressListener);
	}

	public void displayAudio(String uri, ImageView imageView, DisplayOptions options, int imageViewId, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		// No size and no progress listener; the request becomes an Audio TypedImageLoader.
		displayAudioTarget(uri, imageAware, options, null, listener, null);
	}

	public void displayAudioWithOptions(String uri, ImageView imageView, DisplayOptions options, int imageViewId,
			ImageSize targetSize, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		displayAudioTarget(uri, imageAware, options, targetSize, listener, null);
	}

	public void displayAudioTarget(String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		displayWithType(uri, imageAware, options, targetSize, listener, progressListener, ImageType.Audio);
	}

	public void displayDropboxImage(final String uri, final DbxClientV2 client, final CloudProvider provider, final ThumbnailSize thumbnailSize, final ThumbnailFormat thumbnailFormat,
			ImageAware imageAware, final DisplayOptions options, ImageSize targetSize, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		displayWithCloudFactory(uri, imageAware, options, targetSize, new CloudLoadTaskFactory() {
			@Override
			public CloudImageLoader create(LoadingInfo loadingInfo) {
				// uri is both the cache key and a loader argument, passed along with the client,
				// provider, thumbnail size and format.
				return new CloudImageLoader(engine, loadingInfo, getDisplayHandler(options), client, provider, thumbnailSize, thumbnailFormat, uri);
			}
		}, listener, progressListener);
	}

	public void displayFileTarget(String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		// ImageType.FileDesc builds a TypedImageLoader with no extra arguments.
		displayInternal(uri, imageAware, options, targetSize, listener, progressListener, ImageType.FileDesc, null, null, -1);
	}

	public void displayDriveImage(final String fileId, final String uri, final Drive driveService, final CloudProvider provider, ImageAware imageAware,
			final DisplayOptions options, ImageSize targetSize, ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {

		// The uri forms the cache key and drives the empty check, while fileId and the Drive
		// service go to the loader. Two files with the same uri and size therefore map to the same
		// cache key.
		displayWithCloudFactory(uri, imageAware, options, targetSize, new CloudLoadTaskFactory() {
			@Override
			public CloudImageLoader create(LoadingInfo loadingInfo) {
				return new CloudImageLoader(engine, loadingInfo, getDisplayHandler(options), driveService, provider, fileId);
			}
		}, listener, progressListener);
	}

	public void displayImageView(String uri, ImageView imageView, DisplayOptions options, int imageViewId, ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		// A null size means displayInternal derives one from the view.
		displayImageTargetDefault(uri, imageAware, options, listener, null);
	}

	public void displayImageViewWithOptions(String uri, ImageView imageView, DisplayOptions options, int imageViewId, ImageSize targetSize,
			ImageLoadingListener listener) {
		ImageViewAware imageAware = new ImageViewAware(imageView, imageViewId);
		displayImageTarget(uri, imageAware, options, targetSize, listener, null);
	}

	public void displayImageViewNoSize(String uri, ImageView imageView, DisplayOptions options, ImageSize targetSize,
			ImageLoadingListener listener) {
		// This ImageViewAware is built without an id, unlike the other view entry points.
		ImageViewAware imageAware = new ImageViewAware(imageView);
		displayImageTarget(uri, imageAware, options, targetSize, listener, null);
	}

	public void displayImageTargetDefault(String uri, ImageAware imageAware, DisplayOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		displayImageTarget(uri, imageAware, options, null, listener, progressListener);
	}

	public void displayImageTarget(String uri, ImageAware imageAware, DisplayOptions options, ImageSize targetSize,
			ImageLoadingListener listener, ImageLoadingProgressListener progressListener) {
		// UnDefine maps to the plain BaseImageLoader in displayInternal.
		displayWithType(uri, imageAware, options, targetSize, listener, progressListener, ImageType.UnDefine);
	}

	/**
	 * Shows a drawable resource (a file type's icon) through the loader, as "drawable://" + id.
	 */
	public void displayImage(int drawableResId, ImageView imageView, DisplayOptions options, ImageSize targetSize, int position,
			ImageLoadingListener listener) {
		displayImageViewWithOptions("drawable://" + drawableResId, imageView, options, position, targetSize, listener);
	}

	public void displayImage(String uri, ImageView imageView, DisplayOptions options, int imageViewId, ImageLoadingListener listener) {
		displayImageView(uri, imageView, options, imageViewId, listener);
	}

	public void displayImage(String uri, ImageView imageView, DisplayOptions options, int imageViewId, ImageSize targetSize,
			ImageLoadingListener listener) {
		displayImageViewWithOptions(uri, imageView, options, imageViewId, targetSize, listener);
	}

	/** Loads and decodes an image synchronously; null if it fails. */
	public Bitmap loadBitmap(String uri, ImageSize targetSize, DisplayOptions options) {
		// Same as loadImageSync. A null targetSize is resolved through the NonViewAware that
		// dispatchLoad builds with the configured maximum.
		return loadImageSync(uri, targetSize, options);
	}

	/** Stops the tasks and frees the memory cache (a screen that showed many pictures closes). */
	public void release() {
		// stop already handles an uninitialized loader, and the null check below lets release run
		// before init as well.
		stop();
		if (configuration != null) {
			configuration.memoryCache.clear();
		}
	}
}
