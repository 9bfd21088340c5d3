package rootfile;

/**
 * The mode, owner and group of a root listing's entry as one text ("drwxr-xr-x root root"),
 * with its date as ls printed it.
 */
public class FileAttributes {
    private final String text;
    private final String date;

    public FileAttributes(String text, String date) {
        this.text = text;
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
