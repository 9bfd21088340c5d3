package app.hiddenzone;

import java.io.File;

import app.crypto.Encryptor;
import app.trash.AbstractFileOp;

/**
 * Where a file goes in the hidden cabinet of its storage: root/.HiddenCabinet/.TIMESTAMP-NAME for
 * a file or folder put away, and ./NAME for each file inside such a folder, NAME being encoded by
 * the Encryptor (RecycleItem reads both forms back).
 */
public class HiddenZoneFile extends AbstractFileOp {

    public HiddenZoneFile(File f, String root) {
        super(f);
        targetPath = root + "/.HiddenCabinet/." + System.currentTimeMillis() + "-" + Encryptor.getInstance().encode(f.getName());
    }

    public HiddenZoneFile(File f, HiddenZoneFile parent) {
        super(f, parent, "." + Encryptor.getInstance().encode(f.getName()));
    }
}
