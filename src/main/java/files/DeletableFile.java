package files;

import java.io.File;

/** A temporary local copy (e.g. of a cloud or archive entry) that is deleted once let go. */
public class DeletableFile extends File {

    public DeletableFile(String path) {
        super(path);
    }

    public DeletableFile(File parent, String child) {
        super(parent, child);
    }

    /** Deletes the copy. */
    public void cleanup() {
        delete();
    }
}
