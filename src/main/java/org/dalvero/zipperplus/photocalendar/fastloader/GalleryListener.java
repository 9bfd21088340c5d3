package org.dalvero.zipperplus.photocalendar.fastloader;

/**
 * The full-screen viewers that host pages in a GalleryViewPager (the photo calendar's photos, the
 * TIFF pages): they hand out loader threads and hear of a page's zoom; the photo viewers also hear
 * of a page's rotation, the TIFF viewer of the directory a page shows.
 */
public interface GalleryListener {

  void onZoomChanged(float zoom, int position);

  ImageLoaderThread nextLoader();

  default void onRotationChanged(int rotation, int position) {
  }

  default void onPageIndexChanged(int page, int pageIndex) {
  }
}
