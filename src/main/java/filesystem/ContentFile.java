package filesystem;

import android.net.Uri;

import java.io.File;

/**
 * Stands for a content:// source as a File under a base folder, named by the Uri's last path
 * segment, so work records can hold it like any other source file. The Uri string is kept.
 */
public class ContentFile extends File {
    public final String contentUri;

    public ContentFile(File baseDir, String contentUri) {
        super(baseDir, nameOf(contentUri));
        this.contentUri = contentUri;
    }

    private static String nameOf(String contentUri) {
        String name = Uri.parse(contentUri).getLastPathSegment();
        if (name == null)
            return "content";
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }
}
