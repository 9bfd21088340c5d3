package app.imagelistener;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/** A listener the lists hand to app.image.ImageLoader: Universal Image Loader's listener. */
public interface DisplayListenerType extends ImageLoadingListener {
}
