package app.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

/**
 * The loader's display options: Universal Image Loader's {@link DisplayImageOptions}, which this
 * class carries, plus the loader's own sync flag (UIL keeps that one package-private).
 */
public final class DisplayOptions {

	private final DisplayImageOptions imageOptions;
	private final boolean syncLoading;

	private DisplayOptions(DisplayImageOptions imageOptions, boolean syncLoading) {
		this.imageOptions = imageOptions;
		this.syncLoading = syncLoading;
	}

	public static DisplayOptions createSimple() {
		return new ImageOptionsBuilder().build();
	}

	/** The UIL options, as UIL's decoder reads them. */
	public DisplayImageOptions getDisplayImageOptions() {
		return imageOptions;
	}

	public boolean shouldShowImageOnLoading() { return imageOptions.shouldShowImageOnLoading(); }
	public boolean shouldShowImageForEmptyUri() { return imageOptions.shouldShowImageForEmptyUri(); }
	public boolean shouldShowImageOnFail() { return imageOptions.shouldShowImageOnFail(); }
	public boolean shouldPreProcess() { return imageOptions.shouldPreProcess(); }
	public boolean shouldPostProcess() { return imageOptions.shouldPostProcess(); }
	public boolean shouldDelayBeforeLoading() { return imageOptions.shouldDelayBeforeLoading(); }
	public Drawable getImageOnLoading(Resources res) { return imageOptions.getImageOnLoading(res); }
	public Drawable getImageForEmptyUri(Resources res) { return imageOptions.getImageForEmptyUri(res); }
	public Drawable getImageOnFail(Resources res) { return imageOptions.getImageOnFail(res); }
	public boolean shouldResetViewBeforeLoading() { return imageOptions.isResetViewBeforeLoading(); }
	public boolean isCacheInMemory() { return imageOptions.isCacheInMemory(); }
	public boolean isCacheOnDisk() { return imageOptions.isCacheOnDisk(); }
	public int getDelayBeforeLoading() { return imageOptions.getDelayBeforeLoading(); }
	public BitmapProcessor getPreProcessor() { return imageOptions.getPreProcessor(); }
	public BitmapProcessor getPostProcessor() { return imageOptions.getPostProcessor(); }
	public BitmapDisplayer getDisplayer() { return imageOptions.getDisplayer(); }
	public Handler getHandler() { return imageOptions.getHandler(); }
	public boolean isSyncLoading() { return syncLoading; }

	/** A bitmap that waits for its post-processor is shown through a DisplayBitmapTask. */
	public boolean isDelayedDisplay() { return imageOptions.shouldPostProcess(); }

	public static class ImageOptionsBuilder {
		private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		private boolean syncLoading;

		public ImageOptionsBuilder showImageOnLoading(int imageRes) { builder.showImageOnLoading(imageRes); return this; }
		public ImageOptionsBuilder showImageOnLoading(Drawable drawable) { builder.showImageOnLoading(drawable); return this; }
		public ImageOptionsBuilder showImageForEmptyUri(int imageRes) { builder.showImageForEmptyUri(imageRes); return this; }
		public ImageOptionsBuilder showImageForEmptyUri(Drawable drawable) { builder.showImageForEmptyUri(drawable); return this; }
		public ImageOptionsBuilder showImageOnFail(int imageRes) { builder.showImageOnFail(imageRes); return this; }
		public ImageOptionsBuilder showImageOnFail(Drawable drawable) { builder.showImageOnFail(drawable); return this; }
		public ImageOptionsBuilder resetViewBeforeLoading(boolean reset) { builder.resetViewBeforeLoading(reset); return this; }
		public ImageOptionsBuilder cacheInMemory() { builder.cacheInMemory(true); return this; }
		public ImageOptionsBuilder cacheInMemory(boolean cache) { builder.cacheInMemory(cache); return this; }
		public ImageOptionsBuilder cacheOnDisk() { builder.cacheOnDisk(true); return this; }
		public ImageOptionsBuilder cacheOnDisk(boolean cache) { builder.cacheOnDisk(cache); return this; }
		public ImageOptionsBuilder cacheOnDisc() { builder.cacheOnDisk(true); return this; }
		public ImageOptionsBuilder cacheOnDisc(boolean cache) { builder.cacheOnDisk(cache); return this; }
		public ImageOptionsBuilder imageScaleType(ImageScaleType scaleType) { builder.imageScaleType(scaleType); return this; }
		public ImageOptionsBuilder bitmapConfig(Bitmap.Config config) { builder.bitmapConfig(config); return this; }
		public ImageOptionsBuilder decodingOptions(BitmapFactory.Options options) { builder.decodingOptions(options); return this; }
		public ImageOptionsBuilder delayBeforeLoading(int delayMillis) { builder.delayBeforeLoading(delayMillis); return this; }
		public ImageOptionsBuilder considerExifParams(boolean consider) { builder.considerExifParams(consider); return this; }
		public ImageOptionsBuilder preProcessor(BitmapProcessor processor) { builder.preProcessor(processor); return this; }
		public ImageOptionsBuilder postProcessor(BitmapProcessor processor) { builder.postProcessor(processor); return this; }
		public ImageOptionsBuilder displayer(BitmapDisplayer displayer) { builder.displayer(displayer); return this; }
		public ImageOptionsBuilder handler(Handler handler) { builder.handler(handler); return this; }
		public ImageOptionsBuilder syncLoading(boolean sync) { syncLoading = sync; return this; }
		/** Starts again from the default options. */
		public ImageOptionsBuilder defaults() { builder.cloneFrom(DisplayImageOptions.createSimple()); syncLoading = false; return this; }

		public ImageOptionsBuilder cloneFrom(DisplayOptions options) {
			builder.cloneFrom(options.imageOptions);
			syncLoading = options.syncLoading;
			return this;
		}

		public DisplayOptions build() {
			return new DisplayOptions(builder.build(), syncLoading);
		}
	}
}
