package app.overwrite;

/**
 * The side a copy, move or search in the cloud screens reads from (the tree page of the OneDrive
 * screen). Its callers only pass it along; none asks it anything yet.
 */
public interface FileTransferSource {
}
