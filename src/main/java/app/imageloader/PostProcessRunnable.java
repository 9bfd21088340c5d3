/*
 * Runnable holding a bitmap, its LoadingInfo, the owning LoaderEngine and a Handler; run logs the
 * request's memory cache key and reads the post-processor from the holder's display options
 * without keeping it.
 */
package app.imageloader;

import android.graphics.Bitmap;
import android.os.Handler;

import logging.Logger;

final class PostProcessRunnable implements Runnable {
    private final Bitmap bitmap;
    private final LoadingInfo holder;
    private final LoaderEngine owner;
    private final Handler handler;

    public PostProcessRunnable(LoaderEngine owner, Bitmap bitmap, LoadingInfo holder, Handler handler) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.holder = holder;
        this.handler = handler;
    }

    @Override
    public void run() {
        Logger.debug("PostProcess image before displaying [%s]", holder.memoryCacheKey);
        
        holder.options.getPostProcessor();
        // always fails with a NullPointerException
        throw null;
    }
}
