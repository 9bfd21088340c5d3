/*
 * Builds list entries for Microsoft Graph drive items. fromDriveItem copies the id, name, folder
 * state, child count, size, parsed modification time, parent reference data, owner, download URL
 * and, for media files, a medium thumbnail link into a new entry, and leaves any field unset when
 * the item lacks it. getRelativePath and getFullPath derive a slash path from the stored parent
 * path. The four-argument constructor builds an entry from plain values without a Graph item.
 */
package cloud;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.dropbox.browser.FileEntry;

import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.IdentitySet;
import com.microsoft.graph.models.ItemReference;
import com.microsoft.graph.models.ThumbnailSet;

import org.test.flashtest.util.FileNameUtil;
import org.test.flashtest.util.LogUtil;

/**
 * Entry for a Graph drive item, built by fromDriveItem or the name-and-id constructor.
 */
public class CloudEntry extends FileEntry {
	/**
	 * First set from the caller's argument, then replaced by the parent reference's drive id when
	 * that reference exists.
	 */
	public String driveId;
	public String typeName;
	public int childCount;
	/**
	 * Holds the parent item's id.
	 */
	public String hash;
	public IdentitySet owner;
	public String downloadUrl;
	public String thumbnailUrl;
	public String displayName;
	/**
	 * Stays null when the item has no modification time or parsing fails.
	 */
	public Date modifiedDate;

	public CloudEntry() {
	}
	
	public static CloudEntry fromDriveItem(SimpleDateFormat sdf, DriveItem item, String driveId) {
		if (item == null) {
			// A null item gives a null entry, so callers must check the result.
			return null;
		}
		CloudEntry cf = new CloudEntry();
		cf.id = item.getId();
		cf.name = item.getName();
		cf.driveId = driveId;
		
		// folder 属性是 folder facet，存在此属性的确切意味着此 DriveItem 是文件夹。
		cf.isFolder = (item.getFolder() != null);
		cf.typeName = (cf.isFolder) ? "folder" : "file";
		// childCount, 如果此项目是文件夹的子项目个数。
		if (cf.isFolder && item.getFolder() != null) {
			Integer childCount = item.getFolder().getChildCount();
			if (childCount == null) {
				// A folder whose facet has no count is treated as empty.
				cf.childCount = 0;
			} else {
				cf.childCount = childCount;
			}
		}
		// size
		if (item.getSize() != null) {
			cf.size = item.getSize();
		}
		// modifiedTime
		if (item.getLastModifiedDateTime() != null) {
			// The timestamp is parsed from its toString form with the caller's format, so the
			// format must match that text.
			String strATime = item.getLastModifiedDateTime().toString();
			if (!TextUtils.isEmpty(strATime)) {
				try {
					cf.modifiedDate = sdf.parse(strATime);
					cf.modifiedTime = cf.modifiedDate.getTime();
				} catch (Exception e) {
					LogUtil.logError(e);
				}
			}
		}
		ItemReference parentRef = item.getParentReference();
		if (parentRef != null) {
			cf.hash = parentRef.getId();
			cf.parentPath = parentRef.getPath();
			cf.driveId = parentRef.getDriveId();
		} else {
			// An item without a parent reference gets an empty parent path, which getFullPath
			// turns into "/" plus the name.
			cf.parentPath = "";
		}
		if (item.getShared() != null && item.getShared().getOwner() != null) {
			// owner
			cf.owner = item.getShared().getOwner();
		}
		if (item.getAdditionalData() != null) {
			// http download url
			Object oUrl = item.getAdditionalData().get("@microsoft.graph.downloadUrl");
			if (oUrl != null) {
				cf.downloadUrl = oUrl.toString();
			}
		}
		{
			// thumbnailUrl
			if (!cf.isFolder && item.getThumbnails() != null && !item.getThumbnails().isEmpty()) {
				int fileType = FileNameUtil.getFileType(FileNameUtil.getExtension(cf.name), cf.name);
				// Only file types whose high-nibble category equals 16 or 64 get a thumbnail,
				// taken from the first thumbnail set.
				boolean isImageFile = ((fileType & 0xf0) == 16);
				boolean isVideoFile = ((fileType & 0xf0) == 64);
				if (isImageFile || isVideoFile) {
					ThumbnailSet thumb = item.getThumbnails().get(0);
					if (thumb.getMedium() != null) {
						cf.thumbnailLink = thumb.getMedium().getUrl();
					}
				}
			}
		}
		return cf;
	}
	
	public String getFullPath() {
		String parentPath = getRelativePath();
		if (TextUtils.isEmpty(parentPath)) {
			return ("/" + name);
		} else {
			// A slash is added only when the relative path lacks a trailing one. For parent
			// "/drive/root:/Docs" and name a.txt, the result is "/Docs/a.txt".
			return parentPath + (parentPath.endsWith("/") ? "" : "/") + name;	
		}
	}
	
	public String getRelativePath() {
		if (TextUtils.isEmpty(parentPath)) {
			return "";
		} else {
			int ix = parentPath.indexOf("root:");
			if (ix == -1) {
				return "";
			} else {
				// Keeps the text after the first "root:". A parent path without "root:" gives "",
				// so the full path becomes rooted at "/".
				return parentPath.substring(ix + "root:".length());
		    }
		}
	}
	
	/**
	 * Sets only the display name, name, id and folder flag, and leaves every Graph-derived field
	 * at its default.
	 */
	public CloudEntry(String dispName, String fileName, String id, boolean isFolder) {
		this.displayName = dispName;
		this.name = fileName;
		this.id = id;
		this.isFolder = isFolder;
	}	
}
