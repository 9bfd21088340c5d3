package panel;

/**
 * Raised when a folder is added to the folder history; the tab screen then reloads its recent
 * folders list when that list is shown.
 */
public final class FolderSaveState {
	public static boolean needRefresh;

	private FolderSaveState() {
	}
}
