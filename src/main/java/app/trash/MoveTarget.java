/*
 * Contract for an item that moves to a named destination, with a policy for an existing
 * destination and a shared cancel flag.
 */
package app.trash;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public interface MoveTarget {

    public enum ConflictPolicy {
        ReqConfirm,
        OverWrite,
        Rename
    }

    File getSourceFile();

    String getTargetName();

    boolean move(ConflictPolicy conflictPolicy, AtomicBoolean atomicBoolean) throws IOException;
}
