/*
 * A File that reports a substitute name and a fixed directory flag while keeping the wrapped
 * file's path.
 */
package app.trash;

import java.io.File;

public class MetaFile extends File {
    private File backingFile;
    private final String overrideName;
    private final Boolean directoryFlag;

    public File getBackingFile() {
        return this.backingFile;
    }

    public MetaFile(File base, String name, Boolean isDir) {
        super(base.getAbsolutePath());
        this.backingFile = base;
        this.overrideName = name;
        // With a null isDir, the real directory state is read once here, and later changes on disk
        // are not seen.
        this.directoryFlag = isDir == null ? super.isDirectory() : isDir.booleanValue();
    }

    @Override // java.io.File
    public String getName() {
        return this.overrideName == null ? super.getName() : this.overrideName;
    }

    @Override // java.io.File
    public boolean isDirectory() {
        return this.directoryFlag.booleanValue();
    }

    @Override // java.io.File
    public boolean isFile() {
        // Anything not flagged as a directory counts as a file, including a path that does not
        // exist.
        return !isDirectory();
    }
}
