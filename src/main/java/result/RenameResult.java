package result;

/**
 * Outcome of a rename: EXIST when the new name is taken, EXIST_OTG when it is taken on an OTG
 * volume (seen only through the document tree).
 */
public enum RenameResult {
    SUCCESS,
    FAILURE,
    EXIST,
    EXIST_OTG
}
