/*
 * Describes one recycle-bin entry for display, decoding its name and timestamp from the hidden
 * file name. A top-level entry's file name must look like ".<digits>-<encoded>", which yields the
 * timestamp and the decoded name. A nested entry inherits its parent's timestamp and bin flag and
 * extends the parent's hidden path. The file is kept wrapped as a DecodedFile, so listing it
 * yields further decoded entries.
 */
package app.trash;

import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.StringUtils;

import app.crypto.Encryptor;

public class RecycleItem implements Serializable {
    private File file;
    public transient ApplicationInfo appInfo;
    private String name;
    private long timestamp;
    public String label;

    public boolean pinned;
    private boolean locked = false;

    private boolean inRecycleBin = false;

    /**
     * 1 for a file, 2 for a directory, and 0 when the path is neither, for example when it does
     * not exist.
     */
    public int kind = 0;

    public int position = -1;

    /**
     * Stays -1 for anything but a directory, and is 0 when the directory cannot be listed.
     */
    public int childCount = -1;

    public String displayName;

    private String hiddenPath;

    private static transient Pattern FILENAME_PATTERN = Pattern.compile("\\.([0-9]+)-(.+)");

    /**
     * For example, ".42-abc" sets timestamp 42 and the decoded "abc" as the name. A name that does
     * not match throws, and digits too long for a long throw NumberFormatException.
     */
    private void parseName(String name) {
        Matcher matcher = FILENAME_PATTERN.matcher(name);
        if (matcher.find()) {
            this.timestamp = Long.parseLong(matcher.group(1));
            this.name = Encryptor.getInstance().decode(matcher.group(2));
        } else throw new RuntimeException("Invalid file mName.");
    }

    /**
     * parentInfo must be non-null, because its timestamp and bin flag are copied.
     */
    public RecycleItem(File file, RecycleItem parentInfo) {
        if (file.isFile()) {
            kind = 1;
        } else if (file.isDirectory()) {
            kind = 2;
            String[] array = file.list();
            if (array != null) {
                childCount = array.length;
            } else {
                childCount = 0;
            }
        }
        this.inRecycleBin = parentInfo.isInRecycleBin();
        this.timestamp = parentInfo.getTimestamp();
        // Children from DecodedFile.listFiles already carry a decoded name, so it is reused; a raw
        // file's name is decoded here.
        if (file instanceof DecodedFile) {
            this.name = file.getName();
            this.file = file;
        } else {
            parseHiddenName(file.getName());
            this.file = new DecodedFile(file, name, timestamp);
        }
        // For example, parent path "<cabinet>/A" and name "b" give "<cabinet>/A/b".
        hiddenPath = parentInfo.getHiddenPath()+"/" + name;
    }

    /**
     * Nested names have only a leading dot before the encoded part, with no timestamp.
     */
    private void parseHiddenName(String name) {
        if (name.startsWith(".")) {
            this.name = Encryptor.getInstance().decode(name.substring(1));
        } else {
            throw new RuntimeException("Invalid file mName.");
        }
    }

    public RecycleItem(File file, boolean inRecycleBin) {
        if (file.isFile()) {
            kind = 1;
        } else if (file.isDirectory()) {
            kind = 2;
            String[] array = file.list();
            if (array != null) {
                childCount = array.length;
            } else {
                childCount = 0;
            }
        }
        this.inRecycleBin = inRecycleBin;
        this.parseName(file.getName());
        this.file = new DecodedFile(file, name, timestamp);
        // The top-level hidden path starts from the hidden_cabinet string resource.
        hiddenPath = ImageViewerApp.getInstance().getString(R.string.hidden_cabinet) + "/" + name;
    }

    public File getRawFile() {
        return file;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public File getFile() {
        return file;
    }

    /**
     * Equal only when both sides have a name and a file, the timestamps match, and name and file
     * are equal. A missing name or file makes the object unequal to everything but itself.
     */
    @Override
    public boolean equals(Object target) {
        if (target == this) return true;
        if (target instanceof RecycleItem) {

        } else return false;
        RecycleItem c = (RecycleItem) target;
        if (c == null) return false;
        if (name == null || file == null) return false;
        if (c.name == null || c.file == null) return false;
        if (this.timestamp != c.timestamp) return false;
        if (name.equals(c.name) && file.equals(c.file)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the on-disk name, not the decoded display name.
     */
    public String getOriginalName() {
        if (file != null) {
            if (file instanceof DecodedFile) {
                return ((DecodedFile) file).getOriginalName();
            } else {
                return file.getName();
            }
        } else {
            return "";
        }
    }

    public String getHiddenPath() {
        return hiddenPath;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isInRecycleBin() {
        return inRecycleBin;
    }

    public boolean hasName() {
        if (StringUtils.isNotNull(name)) {
            return true;
        } else {
            return false;
        }
    }
}
