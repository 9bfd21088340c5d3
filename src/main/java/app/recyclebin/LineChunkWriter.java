package app.recyclebin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.trash.RecycleItem;

/**
 * Resolves the names of put-away files: the short name under which a file goes into the recycle
 * bin when its own name would make the entry folder's name (.NAME-DEPTH-TIMESTAMP-SIZE) longer than
 * a file name may be, and the decoded items inside a folder of the hidden cabinet.
 */
public class LineChunkWriter {
    /** Bytes of a file name, less room for "." and the three numbers of the entry folder. */
    private static final int MAX_NAME_BYTES = 255 - 1 - 60;

    private final RecycleBinManager manager;

    public LineChunkWriter(RecycleBinManager manager) {
        this.manager = manager;
    }

    /** null when the file's own name fits; else its name cut to fit. */
    public String findAlias(File f, String root) {
        String name = f.getName();
        if (name.getBytes(StandardCharsets.UTF_8).length <= MAX_NAME_BYTES) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            int n = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + n > MAX_NAME_BYTES) {
                break;
            }
            sb.appendCodePoint(cp);
            bytes += n;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /** The items inside a hidden folder; entries whose names don't decode are left out. */
    public List<RecycleItem> listItems(File dir, RecycleItem parent) {
        List<RecycleItem> result = new ArrayList<RecycleItem>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                try {
                    result.add(new RecycleItem(c, parent));
                } catch (RuntimeException e) {
                    // not an encoded name
                }
            }
        }
        return result;
    }
}
