package app.drive;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.io.IOException;
import java.util.regex.Matcher;

/**
 * Collection of helper methods.
 */
public abstract class DriveHelpers {
	

	public static String getFileFields ()
	{
		// Field mask for a files.list call. Only these file fields come back in the response.
		return "files(id, kind, mimeType, name, size, modifiedTime, thumbnailLink)";
	}
	
	/**
	 * Fetches the file with the given identifier and returns its identifier.
	 *
	 * @param service Drive API service instance.
	 * @param name Identifier of the file to fetch.
	 * @param parents Fields to request for the file.
	 * @return File identifier.
	 * @throws IOException if the request fails.
	 */
	public static String getFileId (Drive service, String name, String parents) throws IOException
	{
		// name is passed as the file ID and parents as the fields mask.
		String id = service.files().get(name).setFields(parents).execute().getId();
	    return id != null ? id : null;
	}
	
	/**
	 * Returns the storage limit of the currently authorized user
	 * @param about account information
	 * @return the storage limit of the user
	 */
	public static long getStorageLimit (About about)
	{
		Long limit = about
				.getStorageQuota()
				.getLimit();
		return limit != null ? limit : Long.MAX_VALUE;
	}
	
	/**
	 * Returns the storage usage of the currently authorized user
	 * @param about account information
	 * @return the storage usage of the user
	 */
	public static long getStorageUsage (About about)
	{
		return about
				.getStorageQuota()
				.getUsage();
	}
	
	
	public static String getRootId (Drive drive) throws IOException
	{
		// "root" is the Drive alias for the user's top folder. Only the id field is requested.
		return getFileId(drive, "root", "id");
	}
	
	
	public static String getQuotaFields ()
	{
		// Field mask for about.get, which returns nothing useful without one.
		return "user, storageQuota";
	}
	
	
    // Is target in source
    public static boolean isPathContained (String source, String target)
    {
    	// The trailing slash keeps "/a/b" from matching inside "/a/bc/". Note that target may
    	// match anywhere in source, not only as a prefix.
    	if (!source.endsWith("/")) source += "/";
    	if (!target.endsWith("/")) target += "/";
    	
    	return source.contains(target);
    }
	
	
	public static String shellQuote (String arg)
	{
		// Each ' becomes '\'' (close, escaped quote, reopen), e.g. it's gives 'it'\''s'.
		// quoteReplacement keeps the backslash literal.
		String quoted = arg.replaceAll("'", Matcher.quoteReplacement("'\\''"));
		return "'" + quoted + "'";
	}
	
}
