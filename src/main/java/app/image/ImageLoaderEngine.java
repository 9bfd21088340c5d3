package app.image;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs the loader's tasks: load tasks go to the configuration's executors (the one for images
 * already in the disk cache apart), display tasks to the executor for cached images. Remembers
 * which memory cache key each view waits for, so a reused view drops a late result.
 */
class ImageLoaderEngine {

	final ImageLoaderConfiguration configuration;

	private final Executor taskExecutor;
	private final Executor taskExecutorForCachedImages;
	private final Executor taskDistributor;

	private final Map<Integer, String> cacheKeysForImageAwares = Collections.synchronizedMap(new HashMap<Integer, String>());
	private final Map<String, ReentrantLock> uriLocks = new WeakHashMap<String, ReentrantLock>();

	private final AtomicBoolean paused = new AtomicBoolean(false);
	private final Object pauseLock = new Object();

	ImageLoaderEngine(ImageLoaderConfiguration configuration) {
		this.configuration = configuration;
		taskExecutor = configuration.taskExecutor;
		taskExecutorForCachedImages = configuration.taskExecutorForCachedImages;
		taskDistributor = DefaultConfigurationFactory.createTaskDistributor();
	}

	/** Submits a load task: one whose image is already on disk goes to the cached-images pool. */
	void submitLoadTask(final BaseImageLoader task) {
		taskDistributor.execute(new Runnable() {
			@Override
			public void run() {
				File image = configuration.diskCache.get(task.getLoadingUri());
				boolean isImageCachedOnDisk = image != null && image.exists();
				if (isImageCachedOnDisk) {
					taskExecutorForCachedImages.execute(task);
				} else {
					taskExecutor.execute(task);
				}
			}
		});
	}

	void submitDisplayTask(Runnable task) {
		taskExecutorForCachedImages.execute(task);
	}

	String getLoadingUriForView(ImageAware imageAware) {
		return cacheKeysForImageAwares.get(imageAware.getId());
	}

	void prepareDisplayTaskFor(ImageAware imageAware, String memoryCacheKey) {
		cacheKeysForImageAwares.put(imageAware.getId(), memoryCacheKey);
	}

	void cancelDisplayTaskFor(ImageAware imageAware) {
		cacheKeysForImageAwares.remove(imageAware.getId());
	}

	void pause() {
		paused.set(true);
	}

	void resume() {
		paused.set(false);
		synchronized (pauseLock) {
			pauseLock.notifyAll();
		}
	}

	/**
	 * Drops the tasks still waiting and forgets the views' keys. The pools stay up, as the browser
	 * stops the loader on every folder change and loads the next folder's pictures right after.
	 */
	void stop() {
		if (taskExecutor instanceof ThreadPoolExecutor) {
			((ThreadPoolExecutor) taskExecutor).getQueue().clear();
		}
		if (taskExecutorForCachedImages instanceof ThreadPoolExecutor) {
			((ThreadPoolExecutor) taskExecutorForCachedImages).getQueue().clear();
		}
		cacheKeysForImageAwares.clear();
		uriLocks.clear();
	}

	ReentrantLock getLockForUri(String uri) {
		synchronized (uriLocks) {
			ReentrantLock lock = uriLocks.get(uri);
			if (lock == null) {
				lock = new ReentrantLock();
				uriLocks.put(uri, lock);
			}
			return lock;
		}
	}

	AtomicBoolean getPause() {
		return paused;
	}

	Object getPauseLock() {
		return pauseLock;
	}
}
