package org.dalvero.zipperplus.photocalendar.fastloader;

/** The pages a GalleryHost shows. */
public interface PageSource {
}
