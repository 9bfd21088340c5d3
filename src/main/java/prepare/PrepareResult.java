package prepare;

/**
 * What the checks before an extract found: the archive service is busy, the destination folder
 * cannot be written, or the work may start.
 */
public enum PrepareResult {
	SERVICE_WORKING,
	NOT_WRITABLE,
	READY
}
