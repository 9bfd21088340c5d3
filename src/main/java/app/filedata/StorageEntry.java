/*
 * Plain record describing one storage location shown to the user: its kind, name, path and display
 * label.
 */
package app.filedata;

public class StorageEntry {

    public String name;
    public String path;
    public String label;
    public StorageType2 storageType;

    public StorageEntry(StorageType2 storageType, String name, String path, String label) {
        this.name = name;
        this.path = path;
        this.storageType = storageType;
        this.label = label;
    }

    /**
     * Kind of storage an entry points to
     */
    public static enum StorageType2 {
        INNER_STORAGE, EXTERNAL_STORAGE, OTG_STORAGE, OTG_STORAGE_POPUP
    }
}
