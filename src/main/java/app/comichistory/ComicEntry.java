package app.comichistory;

/** One row of the comic viewer's history: the opened file or folder, when, and its extra JSON. */
public class ComicEntry {
    public int id;
    public String path;
    public long date;
    /** JSON with the last opened page ("json_last_open_loc"), or empty. */
    public String extraJson;

    public ComicEntry(int id, String path, long date, String extraJson) {
        this.id = id;
        this.path = path;
        this.date = date;
        this.extraJson = extraJson;
    }

    @Override
    public String toString() {
        return path;
    }
}
