package result;

/**
 * Outcome of creating a file or folder from a typed name.
 */
public enum FileCreateResult {
    FILE_CREATION_SUCCESS,
    FOLDER_CREATION_SUCCESS,
    FILE_ALREADY_EXISTS,
    INVALID_FILE_NAME
}
