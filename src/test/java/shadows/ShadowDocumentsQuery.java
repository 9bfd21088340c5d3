package shadows;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric's ContentResolver hands a query to the provider's query without query arguments, which a
 * DocumentsProvider refuses ("Pre-Android-O query format not supported"); a device's resolver calls the one with
 * query arguments, which it answers. Here the first calls the second.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsQuery {
    @RealObject
    private DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection, (Bundle) null, null);
    }
}
