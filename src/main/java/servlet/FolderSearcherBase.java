package servlet;

/**
 * One entry of the HTTP file server's table: a page's name (the first segment of its URL) and its
 * class.
 */
public class FolderSearcherBase {
    public final String name;
    public final Class servletClass;

    public FolderSearcherBase(String name, Class servletClass) {
        this.name = name;
        this.servletClass = servletClass;
    }
}
