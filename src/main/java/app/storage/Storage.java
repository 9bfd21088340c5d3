package app.storage;

/**
 * Where files are put away on their storage: the recycle bin or the hidden cabinet.
 */
public class Storage {
    public enum Location {
        RECYCLE_BIN,
        HIDDEN_ZONE
    }
}
