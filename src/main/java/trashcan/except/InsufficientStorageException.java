package trashcan.except;

/**
 * The target storage has less usable space than the files to be moved need.
 */
public class InsufficientStorageException extends RuntimeException {
    public InsufficientStorageException(String message) {
        super(message);
    }
}
