package trashcan.except;

import java.io.IOException;

/**
 * A move or copy into or out of the trash or the hidden zone that stopped; for ALREADY_EXIST the
 * conflict data is the path of the target that already exists.
 */
public class MoveFileException extends IOException {
    public enum ErrorType {
        ALREADY_EXIST
    }

    private final ErrorType errorType;
    private final String conflictData;

    public MoveFileException(ErrorType errorType, String message, String conflictData) {
        super(message);
        this.errorType = errorType;
        this.conflictData = conflictData;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getConflictData() {
        return conflictData;
    }
}
