package app.image;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.concurrent.Executor;

/**
 * The loader's configuration. Its caches, downloader, decoder and executors are Universal Image
 * Loader's defaults (DefaultConfigurationFactory); UIL's own configuration keeps its fields
 * package-private, so the loader holds them here.
 */
public final class ImageLoaderConfiguration {
	final Resources resources;
	final Executor taskExecutor;
	final Executor taskExecutorForCachedImages;
	final MemoryCache memoryCache;
	final DiskCache diskCache;
	final ImageDownloader downloader;
	final ImageDecoder decoder;
	final DisplayOptions defaultDisplayOptions;

	private ImageLoaderConfiguration(Builder builder) {
		resources = builder.context.getResources();
		taskExecutor = DefaultConfigurationFactory.createExecutor(builder.threadPoolSize, builder.threadPriority, builder.tasksProcessingType);
		taskExecutorForCachedImages = DefaultConfigurationFactory.createExecutor(builder.threadPoolSize, builder.threadPriority, builder.tasksProcessingType);
		memoryCache = DefaultConfigurationFactory.createMemoryCache(builder.context, 0);
		diskCache = DefaultConfigurationFactory.createDiskCache(builder.context, DefaultConfigurationFactory.createFileNameGenerator(),
				builder.diskCacheSize, builder.diskCacheFileCount);
		downloader = DefaultConfigurationFactory.createImageDownloader(builder.context);
		decoder = DefaultConfigurationFactory.createImageDecoder(false);
		defaultDisplayOptions = DisplayOptions.createSimple();
	}

	/** The largest size a view-less request decodes to: the screen's size. */
	ImageSize getMaxImageSize() {
		DisplayMetrics displayMetrics = resources.getDisplayMetrics();
		return new ImageSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/** Bounds of the scaled copies kept in the disk cache: the screen's size. */
	int maxWidth() {
		return getMaxImageSize().getWidth();
	}

	int maxHeight() {
		return getMaxImageSize().getHeight();
	}

	public static class Builder {
		private final Context context;
		private int threadPoolSize = com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder.DEFAULT_THREAD_POOL_SIZE;
		private int threadPriority = com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY;
		private QueueProcessingType tasksProcessingType = com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder.DEFAULT_TASK_PROCESSING_TYPE;
		private long diskCacheSize;
		private int diskCacheFileCount;

		public Builder(Context context) {
			this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		}

		public Builder tasksProcessingOrder(QueueProcessingType tasksProcessingType) {
			this.tasksProcessingType = tasksProcessingType;
			return this;
		}

		public Builder diskCacheSize(int maxCacheSize) {
			this.diskCacheSize = maxCacheSize;
			return this;
		}

		public Builder diskCacheFileCount(int maxFileCount) {
			this.diskCacheFileCount = maxFileCount;
			return this;
		}

		public ImageLoaderConfiguration build() {
			return new ImageLoaderConfiguration(this);
		}
	}
}
