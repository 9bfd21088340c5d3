package app.image;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.utils.L;

/**
 * Shows a bitmap held in the memory cache: runs the options' post-processor on it, then hands it
 * to the displayer on the display handler.
 */
final class DisplayBitmapTask implements Runnable {
	private final ImageLoaderEngine engine;
	private final Bitmap bitmap;
	private final LoadingInfo loadingInfo;
	private final Handler handler;

	DisplayBitmapTask(ImageLoaderEngine engine, Bitmap bitmap, LoadingInfo loadingInfo, Handler handler) {
		this.engine = engine;
		this.bitmap = bitmap;
		this.loadingInfo = loadingInfo;
		this.handler = handler;
	}

	@Override
	public void run() {
		L.d("PostProcess image before displaying [%s]", loadingInfo.memoryCacheKey);
		Bitmap processedBitmap = loadingInfo.options.getPostProcessor().process(bitmap);
		BaseImageLoader.runTask(new ShowTask(engine, processedBitmap, loadingInfo, LoadedFrom.MEMORY_CACHE),
				loadingInfo.options.isSyncLoading(), handler, engine);
	}

	/** Puts a bitmap into its view, unless the view was collected or now waits for another image. */
	static final class ShowTask implements Runnable {
		private final ImageLoaderEngine engine;
		private final Bitmap bitmap;
		private final LoadingInfo info;
		private final LoadedFrom loadedFrom;

		ShowTask(ImageLoaderEngine engine, Bitmap bitmap, LoadingInfo info, LoadedFrom loadedFrom) {
			this.engine = engine;
			this.bitmap = bitmap;
			this.info = info;
			this.loadedFrom = loadedFrom;
		}

		@Override
		public void run() {
			if (info.imageAware.isCollected()) {
				L.d("ImageAware was collected by GC. Task is cancelled. [%s]", info.memoryCacheKey);
				info.listener.onLoadingCancelled(info.uri, info.imageAware.getWrappedView());
			} else if (!info.memoryCacheKey.equals(engine.getLoadingUriForView(info.imageAware))) {
				L.d("ImageAware is reused for another image. Task is cancelled. [%s]", info.memoryCacheKey);
				info.listener.onLoadingCancelled(info.uri, info.imageAware.getWrappedView());
			} else {
				info.options.getDisplayer().display(bitmap, info.imageAware, loadedFrom);
				engine.cancelDisplayTaskFor(info.imageAware);
				info.listener.onLoadingComplete(info.uri, info.imageAware.getWrappedView(), bitmap);
			}
		}
	}
}
