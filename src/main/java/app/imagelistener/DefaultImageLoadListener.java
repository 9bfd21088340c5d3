package app.imagelistener;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/** A listener that does nothing until a subclass overrides a callback (UIL's simple listener). */
public class DefaultImageLoadListener extends SimpleImageLoadingListener implements DisplayListenerType {
}
