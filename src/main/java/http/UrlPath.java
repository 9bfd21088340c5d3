package http;

import org.simpleframework.http.Path;

/**
 * A request's path, split into its directory ("/a/b/") and its last name ("c.html").
 */
public class UrlPath {
    private final Path path;

    public UrlPath(Path path) {
        this.path = path;
    }

    public String getDirectory() {
        return path.getDirectory();
    }

    public String getName() {
        return path.getName();
    }
}
