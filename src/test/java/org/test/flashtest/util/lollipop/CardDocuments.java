package org.test.flashtest.util.lollipop;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** The device's external storage documents provider, over a folder standing for the SD card. */
final class CardDocuments {

    static final String AUTHORITY = "com.android.externalstorage.documents";
    static final String VOLUME = "SD01-0001";
    static File root;

    static class CardProvider extends DocumentsProvider {
        static File file(String docId) {
            return new File(root, docId.substring(VOLUME.length() + 1));
        }

        static String id(File f) {
            return VOLUME + ":" + root.toPath().relativize(f.toPath()).toString();
        }

        static void row(MatrixCursor c, File f) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(f)).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_WRITE)
                    .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        }

        static String[] cols(String[] projection) {
            return projection != null ? projection : new String[]{Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
        }

        @Override public boolean onCreate() { return true; }


        @Override public Cursor queryRoots(String[] projection) { return new MatrixCursor(new String[]{"root_id"}); }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            MatrixCursor c = new MatrixCursor(cols(projection));
            if (file(documentId).exists()) row(c, file(documentId));
            return c;
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            MatrixCursor c = new MatrixCursor(cols(projection));
            for (File f : file(parentId).listFiles()) row(c, f);
            return c;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
            File f = new File(file(parentId), name);
            try {
                if (Document.MIME_TYPE_DIR.equals(mimeType) ? !f.mkdir() : !f.createNewFile()) throw new FileNotFoundException(name);
            } catch (IOException e) {
                throw new FileNotFoundException(name);
            }
            return id(f);
        }

        @Override
        public void deleteDocument(String documentId) {
            org.test.flashtest.util.FileUtil.deleteQuietly(file(documentId));
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            return documentId.startsWith(parentId);
        }
    }

    /** Robolectric's resolver asks a provider in the pre-O form, which a DocumentsProvider refuses: this passes it on as a Bundle. */
    public static class Front extends android.content.ContentProvider {
        final CardProvider docs = new CardProvider();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return docs.query(uri, projection, new android.os.Bundle(), null);
        }
        @Override public android.os.Bundle call(String method, String arg, android.os.Bundle extras) { return docs.call(method, arg, extras); }
        @Override public String getType(Uri uri) { return docs.getType(uri); }
        @Override public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return docs.openFile(uri, mode); }
    }

}
