/*
 * Move target for one file in a tree. listChildren maps each child of a source directory to a
 * FileNode under this node's resolved destination, stripping one leading dot from the name, so a
 * tree can be walked level by level.
 */
package app.trash;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileNode extends AbstractFileOp {
    protected File rootFile;

    /**
     * The destination is given directly as a File, bypassing the base constructor that joins
     * parent and name.
     */
    public FileNode(File f, File target) {
        super(f);
        targetPath = target.getAbsolutePath();
    }

    public FileNode(TrashItem info) {
        super(info.getFile());
        this.targetPath = info.getPath();
        this.rootFile = new File(info.getRootFile().getAbsolutePath());
    }

    @Override
    public String getTargetName() {
        return this.targetPath;
    }

    public boolean isFolder() {
        if (sourceFile.isDirectory()) {
            return true;
        } else {
            return false;
        }
    }

    public FileNode[] listChildren() {
        List<FileNode> result = new ArrayList<FileNode>();
        if (sourceFile.isDirectory()) {
            File[] files = sourceFile.listFiles();
            if (files != null && files.length > 0) {
                for (File child : files) {
                    String fileName = child.getName();
                    // For example, child ".photo.jpg" goes to "<resolved>/photo.jpg", while names
                    // without a leading dot are kept as they are.
                    if (fileName.startsWith(".")) {
                        fileName = fileName.substring(1);
                    }
                    File targetFile = new File(getResolvedFile(), fileName);
                    result.add(new FileNode(child, targetFile));
                }
            }
        }

        // Returns null, not an empty array, for a plain file or for an empty or unreadable
        // directory.
        if (result.size() > 0) {
            return result.toArray(new FileNode[result.size()]);
        } else {
            return null;
        }
    }
}
