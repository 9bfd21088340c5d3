package loader;

/**
 * One folder load queued for a tree loader thread: the folder, whether to expand it, whether it
 * changes the current folder (which drops the requests queued before it), and whether the tree
 * keeps its scroll position. A queued request that is dropped is marked cancelled.
 */
public class LoadRequest {
    public final String path;
    public final boolean expand;
    public final boolean changeDir;
    public final boolean noScroll;
    public volatile boolean cancelled;

    public LoadRequest(String path, boolean expand, boolean changeDir, boolean noScroll) {
        this.path = path;
        this.expand = expand;
        this.changeDir = changeDir;
        this.noScroll = noScroll;
    }
}
