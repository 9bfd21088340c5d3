package org.dalvero.zipperplus.photocalendar.fastloader;

/**
 * The full-screen photo viewers that host ImageViewerFragment pages: they hand out loader threads
 * and hear of a page's zoom and rotation.
 */
public interface GalleryListener {

  void onZoomChanged(float zoom, int position);

  void onRotationChanged(int rotation, int position);

  ImageLoaderThread nextLoader();
}
