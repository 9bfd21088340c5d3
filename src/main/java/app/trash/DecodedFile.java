/*
 * Wraps a file stored under an encoded name so it reports a decoded name and, when one is set, a
 * fixed timestamp. listFiles lists the real children and wraps each as another DecodedFile with a
 * decoded name and this object's timestamp. It drops children that fail to decode or that the
 * filter rejects.
 */
package app.trash;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.test.flashtest.util.LogUtil;

import app.crypto.Encryptor;

public class DecodedFile extends File {

    private final String displayName;
    private final long timestamp;

    private File file;

    /**
     * A null displayName keeps the real name; a time of -1 falls back to the wrapped file's own
     * lastModified.
     */
    public DecodedFile(File f, String displayName, long time) {
        super(f.getAbsolutePath());
        this.file = f;
        this.displayName = displayName;
        this.timestamp = time;
    }

    public File getOriginalFile() {
        return this.file;
    }

    public String getOriginalName() {
        if (file != null) {
            return file.getName();
        } else {
            return "";
        }
    }

    @Override
    public String getName() {
        return displayName == null ? super.getName() : displayName;
    }

    @Override
    public long lastModified() {
        return (timestamp == -1) ? file.lastModified() : timestamp;
    }

    @Override
    public File[] listFiles() {
        return listFiles((FileFilter) null);
    }

    @Override
    public File[] listFiles(FileFilter filter) {
        // The filter runs after decoding, so it sees decoded names.
        File[] files = super.listFiles();
        if (files == null)
            return null;
        int count = files.length;
        for (int i = 0; i < files.length; i++) {
            try {
                File innerFile = null;
                // For a name like ".12-abc", the part after the digits and the dash ("abc") is
                // decoded. Any other name is decoded without its first character.
                Matcher matcher = Pattern.compile("\\.([0-9]+)-(.+)").matcher(files[i].getName());
                if (matcher.find()) {
                    innerFile = new DecodedFile(files[i], Encryptor.getInstance().decode(matcher.group(2)), timestamp);
                } else {
                    innerFile = new DecodedFile(files[i], Encryptor.getInstance().decode(files[i].getName().substring(1)), timestamp);
                }
                files[i] = innerFile;
                if (filter != null) {
                    if (!filter.accept(innerFile)) {
                        files[i] = null;
                        count--;
                    }
                }

            } catch (Exception e) {
                LogUtil.e(e);
                files[i] = null;
                count--;
            }
        }
        // The array is compacted only when something was dropped, and the remaining children keep
        // their order.
        if (count != files.length) {
            File[] result = new File[count];
            int offset = 0;
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f != null) {
                    result[offset] = f;
                    offset++;
                }
            }
            return result;
        } else {
            return files;
        }
    }
}
