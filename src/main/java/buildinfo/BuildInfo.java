package buildinfo;

import java.net.URL;
import java.util.Date;

/**
 * Facts about this build. buildDate is the time the app's code was built, read from the
 * modification time of this class in the installed code; when that can't be read it is 0.
 */
public final class BuildInfo {

    public static final Date buildDate = new Date(readBuildTime());

    private BuildInfo() {
    }

    private static long readBuildTime() {
        try {
            URL url = BuildInfo.class.getResource("BuildInfo.class");
            if (url != null) {
                return url.openConnection().getLastModified();
            }
        } catch (Exception ignored) {
        }
        return 0L;
    }
}
