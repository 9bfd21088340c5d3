package shadows;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the device's external storage documents provider (authority com.android.externalstorage.documents),
 * which the host lacks. It serves two removable volumes: a USB drive with the file system id {@link #VOLUME}, whose
 * files lie in a folder on this machine ({@link #folder()}, new for each application), and an SD card {@link #CARD},
 * the host's second storage, which holds the app's external files dir (Robolectric's external-files folder). As on a
 * device, a document id is the volume id, a colon and the path below the volume's root ("1A2B-3C4D:DCIM/a.jpg"). The
 * host's StorageManager lists the drive at /storage/1A2B-3C4D, a path that java.io.File cannot read, so the app reaches
 * its files only through this provider, after the user grants it the drive's tree. The card java.io.File reads; the
 * app finds it among its external files dirs and writes there through this provider once the user grants its tree.
 */
public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    public static final String VOLUME = "1A2B-3C4D";
    public static final String CARD = "5E6F-7A8B";
    private static File folder, card;

    /** The folder on this machine that holds the volume's files. */
    public static File folder() {
        return folder;
    }

    /** The volume's whole tree: the system's document-tree picker answers it when the user picks the volume. */
    public static Uri tree() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, VOLUME + ":");
    }

    @Override
    public boolean onCreate() {
        folder = RuntimeEnvironment.getTempDirectory().createIfNotExists("usbdrive" + System.nanoTime()).toFile();
        card = Environment.getExternalStoragePublicDirectory(null);
        return true;
    }

    private static File file(String documentId) throws FileNotFoundException {
        File root = documentId.startsWith(VOLUME + ":") ? folder : documentId.startsWith(CARD + ":") ? card : null;
        if (root == null) {
            throw new FileNotFoundException(documentId);
        }
        return new File(root, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String id(File file) {
        File root = file.toPath().startsWith(card.toPath()) ? card : folder;
        return (root == card ? CARD : VOLUME) + ":" + root.toPath().relativize(file.toPath());
    }

    private static Cursor rows(String[] projection, File... files) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE,
                Document.COLUMN_FLAGS});
        for (File f : files) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(f.getName());
            String type = f.isDirectory() ? Document.MIME_TYPE_DIR : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, type != null ? type : "application/octet-stream")
                    .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                            | Document.FLAG_SUPPORTS_RENAME | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0));
        }
        return c;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor c = new MatrixCursor(projection != null ? projection
                : new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        c.newRow().add(Root.COLUMN_ROOT_ID, VOLUME).add(Root.COLUMN_DOCUMENT_ID, VOLUME + ":").add(Root.COLUMN_TITLE, "USB drive")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return c;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File f = file(documentId);
        if (!f.exists()) {
            throw new FileNotFoundException(documentId);
        }
        return rows(projection, f);
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
        File[] children = file(parentDocumentId).listFiles();
        return rows(projection, children != null ? children : new File[0]);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File f = new File(file(parentDocumentId), displayName);
        try {
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? f.mkdir() : f.createNewFile())) {
                throw new FileNotFoundException(f.getPath());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return id(f);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File from = file(documentId), to = new File(from.getParentFile(), displayName);
        if (to.exists() || !from.renameTo(to)) {
            throw new FileNotFoundException(documentId);
        }
        return id(to);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!delete(file(documentId))) {
            throw new FileNotFoundException(documentId);
        }
    }

    private static boolean delete(File f) {
        File[] children = f.listFiles();
        for (File child : children != null ? children : new File[0]) {
            delete(child);
        }
        return f.delete();
    }
}
