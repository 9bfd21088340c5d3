package org.dalvero.zipperplus.photocalendar.fastloader;

/**
 * Defines the properties of the Gallery host
 */

public interface GalleryHost {

  public abstract void onPositionChanged(int position, int count);
  /**
   * TouchImageView reports its draw-matrix scale here when a pointer goes up.
   */
  public abstract void onZoomChanged(float zoom, int position);
  public abstract PageSource getPageSource();

}
