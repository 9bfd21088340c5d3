/*
 * Moves or copies one source file to a destination path fixed at construction, settling any clash
 * by the given ConflictPolicy before calling FileMgr. The destination File is built lazily from
 * getTargetName() and cached in cachedTarget, so a Rename made by move or copy stays in effect for
 * later getResolvedFile and getTargetPath calls. Subclasses that use the one-argument constructor
 * set targetPath themselves.
 */
package app.trash;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

import app.recyclebin.StorageFileUtils;
import trashcan.except.MoveFileException;

public abstract class AbstractFileOp implements MoveTarget {
    private static final String TAG = "f";
    /**
     * Holds null until resolveTarget first runs; a Rename that finds a clash replaces it with the
     * unique name.
     */
    protected File cachedTarget;
    private RecycleBin recycleBin;
    protected File sourceFile;
    protected String targetPath;

    /**
     * The destination is the parent's target name, then "/", then name; for example, parent "/a/b"
     * and name ".x" give "/a/b/.x".
     */
    protected AbstractFileOp(File f, MoveTarget parent, String name) {
        this.recycleBin = RecycleBin.getInstance();
        this.sourceFile = f;
        this.targetPath = parent.getTargetName() + "/" + name;
    }

    private File resolveTarget() {
        if (this.cachedTarget == null) {
            // Reads getTargetName(), so a subclass override decides the path. It is read only
            // once, and later changes to targetPath are not seen.
            this.cachedTarget = new File(getTargetName());
        }
        return this.cachedTarget;
    }

    /**
     * Leaves targetPath null, so the subclass must assign it before resolveTarget runs.
     */
    protected AbstractFileOp(File f) {
        this.recycleBin = RecycleBin.getInstance();
        this.sourceFile = f;
    }

    @Override // app.trash.MoveTarget
    public File getSourceFile() {
        return this.sourceFile;
    }

    @Override // app.trash.MoveTarget
    public boolean move(MoveTarget.ConflictPolicy conflict, AtomicBoolean cancelFlag) throws IOException {
        File dst = resolveTarget();
        switch (conflict) {
            // An existing directory at the destination is left in place and the move goes ahead.
            // Only a plain file is deleted, and a failed delete returns false.
            case OverWrite:
                if (dst.exists()) {
                    LogUtil.d(TAG, "deleted old file " + dst.getAbsolutePath());
                    if (!dst.isDirectory() && !FileMgr.deleteFile(ImageViewerApp.getInstance(), dst)) {
                        LogUtil.d(TAG, "failed to deleted old file " + dst.getAbsolutePath());
                        return false;
                    }
                }
                break;
            case Rename:
                if (dst.exists()) {
                    // Replacing the cache makes the unique name the one callers see later.
                    this.cachedTarget = FileUtil.getUniqueFileName(dst);
                    dst = this.cachedTarget;
                    break;
                } else {
                    break;
                }
            // ReqConfirm, the only remaining policy, throws on any existing destination and leaves
            // the choice to the caller.
            default:
                if (dst.exists()) {
                    throw new MoveFileException(MoveFileException.ErrorType.ALREADY_EXIST, "", dst.getAbsolutePath());
                }
                break;
        }
        // Creates the destination's parent folder if it is missing; createFolder takes the
        // grandparent and the folder name.
        File dstDir = new File(dst.getParent());
        if (dstDir.exists() || FileMgr.createFolder(ImageViewerApp.getInstance(), dstDir.getParentFile(), dstDir.getName())) {
            return FileMgr.moveFile(ImageViewerApp.getInstance(), this.sourceFile, dst, cancelFlag);
        }
        // Reached only when the parent folder could not be created; after the free-space check the
        // result is false.
        StorageFileUtils.checkFreeSpace(4096L, dst);
        return false;
    }

    @Override // app.trash.MoveTarget
    public String getTargetName() {
        return this.targetPath;
    }

    /**
     * Handles conflicts and folder creation the same way as move, but keeps the source and calls
     * FileMgr.copyFile.
     */
    public boolean copy(MoveTarget.ConflictPolicy conflict, AtomicBoolean cancelFlag) throws IOException {
        File dst = resolveTarget();
        switch (conflict) {
            case OverWrite:
                if (dst.exists()) {
                    LogUtil.d(TAG, "deleted old file " + dst.getAbsolutePath());
                    if (!dst.isDirectory() && !FileMgr.deleteFile(ImageViewerApp.getInstance(), dst)) {
                        LogUtil.d(TAG, "failed to deleted old file " + dst.getAbsolutePath());
                        return false;
                    }
                }
                break;
            case Rename:
                if (dst.exists()) {
                    this.cachedTarget = FileUtil.getUniqueFileName(dst);
                    dst = this.cachedTarget;
                    break;
                } else {
                    break;
                }
            default:
                if (dst.exists()) {
                    throw new MoveFileException(MoveFileException.ErrorType.ALREADY_EXIST, "", dst.getAbsolutePath());
                }
                break;
        }
        File dstDir = new File(dst.getParent());
        if (dstDir.exists() || FileMgr.createFolder(ImageViewerApp.getInstance(), dstDir.getParentFile(), dstDir.getName())) {
            return FileMgr.copyFile(ImageViewerApp.getInstance(), this.sourceFile, dst, cancelFlag);
        }
        StorageFileUtils.checkFreeSpace(4096L, dst);
        return false;
    }

    public File getResolvedFile() {
        return resolveTarget();
    }

    /** The file it goes to, after any rename for a name conflict. */
    public File getTargetPath() {
        return resolveTarget();
    }
}
