/*
 * Gives a fragment the shared loader thread that its load requests are queued on.
 */
package app.imageviewer;

public interface ImageLoaderProvider {
	
	public ImageLoaderThread getLoader();

}
