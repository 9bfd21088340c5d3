package loader;

/**
 * One queued folder load of the folder tree: the folder's path, whether the folders down to it
 * open (expand), whether the tree is built again from the top (reset), and whether the list
 * moves to the folder (moveToCurrent). A request marked cancelled is skipped, or its listing
 * dropped.
 */
public class LoadRequest {
    public String path;
    public boolean expand;
    public boolean reset;
    public boolean moveToCurrent;
    public volatile boolean cancelled;

    public LoadRequest(String path, boolean expand, boolean reset, boolean moveToCurrent) {
        this.path = path;
        this.expand = expand;
        this.reset = reset;
        this.moveToCurrent = moveToCurrent;
    }
}
