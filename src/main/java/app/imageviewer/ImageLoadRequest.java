/*
 * Holds everything one background image load needs: the file path or USB-OTG file, rotation angle,
 * index, decode flags, and weak references to the target view, progress bar and fragment.
 * ImageViewerFragment fills it, and ImageLoaderThread reads it and writes back the resolved angle.
 */
package app.imageviewer;

import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import org.test.flashtest.util.otg.OtgFile;
import org.test.flashtest.viewer.zoom.ViewTouchImage;

public class ImageLoadRequest {
	public String path = "";
	/**
	 * Weak references let a destroyed view or fragment be collected while its request is still
	 * queued; the loader re-reads them before touching the UI.
	 */
	public WeakReference imageViewRef;
	public WeakReference progressBarRef;
	/**
	 * Set by the fragment when it is destroyed; the loader checks it before decoding, after
	 * decoding and again on the main thread.
	 */
	public boolean cancelled = false;
	public int angle = 0;
	public OtgFile otgFile = null;
	public int index = 0;
	public boolean regionDecode = false;
	public int viewerType = -1;
	public WeakReference fragmentRef = null;

	public ImageLoadRequest(ViewTouchImage imageView, ProgressBar loadingBar, int viewerType, String path, int angle, int index, boolean regionDecode, ImageViewerFragment fragment) {
		this.imageViewRef = new WeakReference(imageView);
		this.progressBarRef = new WeakReference(loadingBar);
		this.viewerType = viewerType;
		this.path = path;
		this.angle = angle;
		this.index = index;
		this.regionDecode = regionDecode;
		this.fragmentRef = new WeakReference(fragment);
	}

	/**
	 * The OTG form leaves path empty and regionDecode false, so the loader always takes its OTG
	 * branch.
	 */
	public ImageLoadRequest(ViewTouchImage imageView, ProgressBar loadingBar, OtgFile otgFile, int angle, int index) {
		this.imageViewRef = new WeakReference(imageView);
		this.progressBarRef = new WeakReference(loadingBar);
		this.otgFile = otgFile;
		this.angle = angle;
		this.index = index;
	}

}
