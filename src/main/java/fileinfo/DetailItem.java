/*
 * Holds one row of a details list: a key and value pair, a plain label, or a labelled button that
 * runs a callback. Each constructor picks the row's ItemType, and the list adapter uses that
 * type's integer code as the row's view type.
 */
package fileinfo;

public class DetailItem {
    public enum ItemType {
        Content(0),
        Label(1),
        Button(2);

        int code;

        ItemType(int code) {
            this.code = code;
        }

        /**
         * Scans the constants in order and returns the one with this code. A code that no constant
         * has, such as 3, gives null.
         */
        public static ItemType fromCode(int code) {
            for (ItemType type : ItemType.values()) {
                if (type.code == code) return type;
            }
            return null;
        }

        /**
         * Returns three here. The adapter reports this as its number of view types.
         */
        public static int count() {
            return ItemType.values().length;
        }

        public int getCode() {
            return code;
        }
    }

    public String key = "";
    public String value = "";
    public String label = "";
    public Runnable action;
    public ItemType type;

    public DetailItem(String key, String value) {
        this.key = key;
        this.value = value;
        this.type = ItemType.Content;
    }

    public DetailItem(String label) {
        this.label = label;
        this.type = ItemType.Label;
    }

    public DetailItem(String label, Runnable action) {
        this.label = label;
        this.action = action;
        this.type = ItemType.Button;
    }
}
