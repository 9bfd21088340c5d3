package app.form;

/**
 * A factory for creating DriveFileList objects.
 */
public interface BodyFactory {

	/**
	 * Gets the content type.
	 *
	 * @return the content type
	 */
	public String getContentType();

	/**
	 * Creates the body.
	 *
	 * @param contentType the content type
	 * @return the drive file list
	 */
	public DriveFileList createBody(String contentType);

}
