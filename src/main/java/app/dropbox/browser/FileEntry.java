/*
 * Builds a flat file record from either a Dropbox Metadata entry or a Google Drive file, filling
 * whichever fields that source provides. Folders, files and deleted entries are told apart by the
 * type of the Dropbox metadata, or by the folder MIME type for Drive. The no-argument constructor
 * leaves every field but label at its default.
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
import org.test.flashtest.util.StringUtils;

public class FileEntry {
	public String pathLower;
	public String name;
	private String cursor;

	public String parentPath;
	public boolean isFolder;
	public boolean isDeleted;
	public String sharedUrl;
	public long size;
	public Date modified;
	public long modifiedTime;

	private static SimpleDateFormat dateFormat;
	public String extension;
	public String thumbnailLink;
	public String writeMode;
	public int revision;
	public String id;
	public String mimeType;
	public String rootId;
	public String tag;
	public String version;
	public String shareId;
	public String contentHash;
	public String label;
	private Metadata metadata;

	static {
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	/**
	 * Only FileMetadata supplies size, modification time and extension; a folder sets only
	 * isFolder, and a deleted entry sets only isDeleted.
	 */
	public FileEntry(Metadata metadata) {
		this.metadata = metadata;
		this.name = metadata.getName();
		this.pathLower = metadata.getPathLower();
		if (metadata instanceof FolderMetadata) {
			FolderMetadata foldermetadata = (FolderMetadata) metadata;
			isFolder = true;
		} else if (metadata instanceof FileMetadata) {
			FileMetadata filemetadata = (FileMetadata) metadata;
			filemetadata.getClientModified();
			size = filemetadata.getSize();
			modified = filemetadata.getClientModified();
			modifiedTime = modified.getTime();
			// extension
			int idx = name.lastIndexOf('.');
			// The extension is the lower-cased text after the last dot and needs at least one
			// character there: "Photo.JPG" gives "jpg", and "notes." gives none.
			if (idx >= 0 && idx < (name.length() - 1)) {
				extension = name.substring(idx + 1).toLowerCase();
			}
		} else if (metadata instanceof DeletedMetadata) {
			isDeleted = true;
		}

		label = "";
		parentPath = "";
		// The parent is everything before the last slash, with the root written as "/": "/a/b.txt"
		// gives "/a", and "/b.txt" (slash at index 0) gives "/".
		if (StringUtils.isNotNull(pathLower)) {
			int idx = pathLower.lastIndexOf("/");
			if (idx > 0) {
				parentPath = pathLower.substring(0, idx);
			}
		}
		if (parentPath.endsWith("/")) {
			parentPath = parentPath.substring(0, parentPath.length() - 1);
		}
		if (parentPath.length() == 0) {
			parentPath = "/";
		}
	}

	public Metadata getMetadata() {
		return metadata;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	public FileEntry(File file, String rootId) {
		this.name = file.getName();
		this.id = file.getId();
		// Drive reports no size for some items; those count as 0.
		if (file.getSize() == null) {
			size = 0;
		} else {
			size = file.getSize();
		}
		// A missing modification time is logged and leaves modified null and modifiedTime 0.
		try {
			modified = new Date(file.getModifiedTime().getValue());
			modifiedTime = modified.getTime();
		} catch (Exception e) {
			LogUtil.e(e);
		}
		mimeType = file.getMimeType();
		if ("application/vnd.google-apps.folder".equals(mimeType)) {
			isFolder = true;
			extension = "";
		} else {
			isFolder = false;
			int idx = name.lastIndexOf('.');
			if (idx >= 0 && idx < (name.length() - 1)) {
				this.extension = name.substring(idx + 1).toLowerCase();
			}
			thumbnailLink = file.getThumbnailLink();
		}
		this.rootId = rootId;
		label = "";
	}

	public FileEntry() {
		label = "";
	}

}
