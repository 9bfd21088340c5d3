package org.dalvero.zipperplus.photocalendar.fastloader;

import java.lang.ref.WeakReference;

/**
 * One queued decode for ImageLoaderThread: the page's view (weakly held), the file, its rotation
 * (-1 = read from the file) and whether the page has gone.
 */
public class LoadRequest {
  public final WeakReference viewRef;
  public final String path;
  public int angle;
  public volatile boolean cancelled = false;

  public LoadRequest(TouchImageView view, String path, int angle) {
    this.viewRef = new WeakReference(view);
    this.path = path;
    this.angle = angle;
  }
}
