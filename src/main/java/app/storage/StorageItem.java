package app.storage;

/**
 * One storage volume in a storage chooser: its kind, name, root path and a line of info (its
 * sizes or label). OTG_STORAGE_POPUP is the extra row that opens the OTG chooser.
 */
public class StorageItem {
    public enum StorageType {
        INNER_STORAGE, EXTERNAL_STORAGE, OTG_STORAGE, OTG_STORAGE_POPUP
    }

    public StorageType type;
    public String name;
    public String path;
    public String info;

    public StorageItem(StorageType type, String name, String path, String info) {
        this.type = type;
        this.name = name;
        this.path = path;
        this.info = info;
    }
}
