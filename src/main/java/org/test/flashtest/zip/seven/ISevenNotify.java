/*
 * Callbacks a long-running task uses to report percent progress, each file's start and end, listed
 * file names, and integer error codes.
 */
package org.test.flashtest.zip.seven;

public interface ISevenNotify {
	public abstract void onProgress(final int percent);
	
	public abstract void onFileStart(final String fileName);
	
	public abstract void onFileEnd(final String fileName);
	
	public abstract void onFilesListed(final String[] fileNames); 
	
	public abstract void onError(final int errorCode);
}
