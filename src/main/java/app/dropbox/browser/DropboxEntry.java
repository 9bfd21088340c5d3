/*
 * Holds one entry of a file listing in public fields, built from either a Dropbox Metadata or a
 * Google Drive File. The Dropbox constructor sets the folder, file or deleted state from the
 * metadata's subtype, then works out the extension and the parent path from the lower-cased path.
 * The Drive constructor tells folders apart by MIME type and takes its parent from the caller.
 */
package app.dropbox.browser;

import com.dropbox.core.v2.files.DeletedMetadata;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.google.api.services.drive.model.File;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtil;

public class DropboxEntry {
    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public String accessPath;
    public int childCount;
    public String contentHash;
    public String extension;
    public boolean folder;
    public String mimeType;
    public Date modifiedDate;
    public long modifiedTime;
    public String name;
    public String parentId;
    public String sharedUrl;
    public String thumbnailUrl;
    public long size = 0;
    public boolean deleted = false;

    public String parentFolder = null;
    public String parentPath = null;
    public String pathCache = null;
    public String rootPath = null;
    public String shortName = null;
    public String fileId = null;
    public String pathLower = null;

    private Metadata metadata = null;
    private String pendingPath = null;

    public Metadata getMetadata() {
        return this.metadata;
    }

    public void setPendingPath(String path) {
        this.pendingPath = path;
    }

    /**
     * Only FileMetadata supplies size, date and extension; for folders and deleted entries those
     * fields stay at their defaults.
     */
    public DropboxEntry(Metadata md) {
        this.metadata = md;
        this.name = md.getName();
        this.pathLower = md.getPathLower();
        if (md instanceof FolderMetadata) {
            this.folder = true;
        } else if (md instanceof FileMetadata) {
            FileMetadata fileMd = (FileMetadata) md;
            Date clientModified = fileMd.getClientModified();
            long size = fileMd.getSize();
            this.size = size;
            this.modifiedDate = fileMd.getClientModified();
            this.modifiedTime = this.modifiedDate.getTime();
            // Takes the text after the last '.', lower-cased: "Photo.JPG" gives "jpg", ".bashrc"
            // gives "bashrc", and "name." leaves extension null.
            int lastIdx = this.name.lastIndexOf(46);
            if (lastIdx >= 0 && lastIdx < this.name.length() - 1) {
                this.extension = this.name.substring(lastIdx + 1).toLowerCase();
            }
        } else if (md instanceof DeletedMetadata) {
            this.deleted = true;
        }
        this.pathCache = "";
        String emptyPath = "";
        this.parentPath = emptyPath;
        // Takes the path up to the last "/": "/a/b.txt" gives "/a". "/b.txt" has its slash at
        // index 0, so it stays empty and then becomes "/", as does a null or empty path.
        if (StringUtil.isNotEmpty(this.pathLower)) {
            int idx = this.pathLower.lastIndexOf("/");
            if (idx > 0) {
                this.parentPath = this.pathLower.substring(0, idx);
            }
        }
        String parent = this.parentPath;
        if (parent.endsWith("/")) {
            String trimmed = this.parentPath;
            this.parentPath = trimmed.substring(0, trimmed.length() - 1);
        }
        if (this.parentPath.length() == 0) {
            this.parentPath = "/";
        }
    }

    public DropboxEntry() {
        this.pathCache = "";
    }

    /**
     * A missing size counts as 0. If reading the modified time fails, the error is logged and
     * modifiedDate stays null with modifiedTime 0. Folders are recognised by Drive's folder MIME
     * type, and only files get a thumbnail link.
     */
    public DropboxEntry(File f, String parentPath) {
        this.name = f.getName();
        this.fileId = f.getId();
        if (f.getSize() != null) {
            this.size = f.getSize().longValue();
        } else {
            this.size = 0L;
        }
        try {
            this.modifiedDate = new Date(f.getModifiedTime().getValue());
            this.modifiedTime = this.modifiedDate.getTime();
        } catch (Exception e) {
            LogUtil.logError(e);
        }
        String type = f.getMimeType();
        this.mimeType = type;
        if ("application/vnd.google-apps.folder".equals(type)) {
            this.folder = true;
            this.extension = "";
        } else {
            this.folder = false;
            int lastIdx = this.name.lastIndexOf(46);
            if (lastIdx >= 0 && lastIdx < this.name.length() - 1) {
                this.extension = this.name.substring(lastIdx + 1).toLowerCase();
            }
            this.thumbnailUrl = f.getThumbnailLink();
        }
        this.parentFolder = parentPath;
        this.pathCache = "";
    }
}
