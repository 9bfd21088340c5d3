package imageoptions;

import app.image.DisplayOptions;

/**
 * The display options the lists share. Thumbnails that the loader makes from a file (video
 * frames, album art, app and document icons) are kept in memory only; pictures also go to the
 * disk cache and follow their EXIF orientation.
 */
public final class DisplayOptionsFactory {

	private DisplayOptionsFactory() {
	}

	/** Pictures: memory and disk cache, EXIF orientation. */
	public static DisplayOptions create() {
		return new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk().considerExifParams(true).build();
	}

	/** Thumbnails made from a file: memory cache only. */
	private static DisplayOptions memoryOnly() {
		return new DisplayOptions.ImageOptionsBuilder().cacheInMemory().cacheOnDisk(false).build();
	}

	public static DisplayOptions createVideoOptions() { return memoryOnly(); }
	public static DisplayOptions createAudioOptions() { return memoryOnly(); }
	public static DisplayOptions createMediaOptions() { return memoryOnly(); }
	public static DisplayOptions createAppOptions() { return memoryOnly(); }
	public static DisplayOptions createApkOptions() { return memoryOnly(); }
	public static DisplayOptions createDocumentOptions() { return memoryOnly(); }
	public static DisplayOptions createDocOptions() { return memoryOnly(); }
	public static DisplayOptions videoOptions() { return memoryOnly(); }
	public static DisplayOptions audioOptions() { return memoryOnly(); }
	public static DisplayOptions iconOptions() { return memoryOnly(); }
	public static DisplayOptions thumbOptions() { return memoryOnly(); }
	public static DisplayOptions thumbnailOptions() { return memoryOnly(); }
}
