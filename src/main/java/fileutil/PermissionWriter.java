package fileutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Shell-side file permissions: whether a (root) shell can be had, and chmod of a file.
 */
public class PermissionWriter {

    /**
     * Starts "su" (or "sh" when root is false), asks it for "id" and returns whether it answered,
     * as uid 0 when root was asked for. A shell that cannot be started throws.
     */
    public static boolean checkAccess(boolean root) throws Exception {
        Process process = new ProcessBuilder(root ? "su" : "sh").redirectErrorStream(true).start();
        try {
            Writer in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            in.write("id\nexit\n");
            in.flush();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
            String line;
            boolean answered = false;
            while ((line = out.readLine()) != null) {
                if (line.startsWith("uid=")) {
                    answered = !root || line.startsWith("uid=0(") || line.startsWith("uid=0 ");
                }
            }
            process.waitFor();
            return answered;
        } finally {
            process.destroy();
        }
    }

    /** Sets the file's mode (user, group, others) with chmod; true when chmod succeeded. */
    public boolean setPermissions(File file, boolean userRead, boolean userWrite, boolean userExec,
                                  boolean groupRead, boolean groupWrite, boolean groupExec,
                                  boolean otherRead, boolean otherWrite, boolean otherExec) throws Exception {
        int u = (userRead ? 4 : 0) | (userWrite ? 2 : 0) | (userExec ? 1 : 0);
        int g = (groupRead ? 4 : 0) | (groupWrite ? 2 : 0) | (groupExec ? 1 : 0);
        int o = (otherRead ? 4 : 0) | (otherWrite ? 2 : 0) | (otherExec ? 1 : 0);
        Process process = new ProcessBuilder("chmod", "" + u + g + o, file.getAbsolutePath())
                .redirectErrorStream(true).start();
        return process.waitFor() == 0;
    }
}
