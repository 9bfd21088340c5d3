package fileaccess;

/**
 * Outcome of checking the folder an archive is extracted to: it can be written, it exists but
 * cannot be written, or it was missing and could not be created.
 */
public enum FolderCheckResult {
	SUCCESS,
	NOT_WRITABLE,
	NOT_CREATED
}
