package model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

/**
 * One entry of a WebDAV folder: its name, its path on the server and the folder it is in, with
 * size, date and whether it is a folder (read from the server's PROPFIND answer). The list marks
 * it checked when the user selects it.
 */
public class WebDavFile {
    private final String name;
    private final String path;
    private final String parentPath;
    private final boolean directory;
    private long size;
    private long lastModified;
    private boolean checked;

    // filled in by the file list
    public boolean infoFilled;
    public String displayName;
    public String dateText;
    public String sizeText;
    public String extension;
    public int mediaType;
    public boolean highlighted;

    public WebDavFile(String name, String path, String parentPath, boolean directory) {
        this.name = name;
        this.path = path;
        this.parentPath = parentPath;
        this.directory = directory;
    }

    public WebDavFile(MultiStatusResponse response, String name, String path, String parentPath) {
        this.name = name;
        this.path = path;
        this.parentPath = parentPath;
        DavPropertySet props = response.getProperties(200);
        DavProperty<?> type = props.get(DavPropertyName.RESOURCETYPE);
        boolean collection = response.getHref() != null && response.getHref().endsWith("/");
        if (type != null && type.getValue() != null && String.valueOf(type.getValue()).contains("collection")) {
            collection = true;
        }
        this.directory = collection;
        DavProperty<?> length = props.get(DavPropertyName.GETCONTENTLENGTH);
        if (length != null && length.getValue() != null) {
            try {
                size = Long.parseLong(String.valueOf(length.getValue()).trim());
            } catch (NumberFormatException e) {
                size = 0;
            }
        }
        DavProperty<?> modified = props.get(DavPropertyName.GETLASTMODIFIED);
        if (modified != null && modified.getValue() != null) {
            try {
                SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                lastModified = rfc1123.parse(String.valueOf(modified.getValue())).getTime();
            } catch (ParseException e) {
                lastModified = 0;
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getParentPath() {
        return parentPath;
    }

    /** The folder this entry stands for: its own path for a folder, else the folder it is in. */
    public String getDirectoryPath() {
        return directory ? path : parentPath;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return !directory;
    }

    public long getSize() {
        return size;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
