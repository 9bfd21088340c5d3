/*
 * Callback for extraction progress, for each entry start and for each finished output file.
 */
package app.archive;

public interface ExtractCallback {
    	void onProgress(final int progress);
		void onFileStart(final String entryName);
		void onFileDone(final String filePath);
    }
