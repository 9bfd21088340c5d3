package imageaware;

import android.widget.ImageView;

/**
 * Universal Image Loader's ImageViewAware for a view shown at a position of a list or grid. The
 * loader keys the view's pending request by the view itself, so a recycled row drops the image
 * it asked for at its old position.
 */
public class ImageViewAware extends com.nostra13.universalimageloader.core.imageaware.ImageViewAware {

	public ImageViewAware(ImageView imageView) {
		super(imageView);
	}

	public ImageViewAware(ImageView imageView, int position) {
		super(imageView);
	}
}
