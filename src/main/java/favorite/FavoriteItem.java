/*
 * Holds one favorite: its row id (negative for the built-in photo and music entries), a display
 * name, a folder path, and a checked flag that starts false.
 */
package favorite;

public class FavoriteItem {
    
    public int id = 0;
    public String name = "";
    public String folder = "";
    public boolean checked = false;
    
    public FavoriteItem(int id, String name, String folder) {
        this.id = id;
        this.folder = folder;
        this.name = name;
    }
    
}
