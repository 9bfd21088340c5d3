/*
 * Small helpers for the Google Drive v3 client. They supply field masks for partial responses,
 * resolve file ids, read storage quota, test path containment and quote names for a shell. Each
 * method is static and keeps no state.
 */
package ui;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;

import java.io.IOException;
import java.util.regex.Matcher;

public abstract class DriveHelper
{
    public static String fileFields()
    {
        // Field mask for files.list, so each returned file carries only these fields.
        return "files(id, kind, mimeType, name, size, modifiedTime, thumbnailLink)";
    }

    public static String getFileId(Drive drive, String fileId, String fields) throws IOException
    {
        // Runs a blocking files.get limited to the given fields and returns the id the server
        // reports. Network or API errors come out as IOException.
        return drive.files().get(fileId).setFields(fields).execute().getId();
    }

    public static long getStorageLimit(About about)
    {
        Long limit = about.getStorageQuota().getLimit();
        // A quota with no limit is treated as Long.MAX_VALUE, so comparisons of free space never
        // see null.
        return limit != null ? limit : Long.MAX_VALUE;
    }

    public static long getStorageUsage(About about)
    {
        return about.getStorageQuota().getUsage();
    }

    public static String getRootFolderId(Drive drive) throws IOException
    {
        // Drive accepts the alias "root", and this resolves it to the real id of the root folder.
        return getFileId(drive, "root", "id");
    }

    public static String aboutFields()
    {
        return "user, storageQuota";
    }

    public static boolean isSubpath(String path, String target)
    {
        String current = path;
        String t = target;

        // Both sides end in "/" before the prefix test. For example, "/a/bc" is not under "/a/b"
        // because "/a/bc/" does not start with "/a/b/". Equal paths return true.
        if (!current.endsWith("/")) current += "/";
        if (!t.endsWith("/")) t += "/";

        if (current.startsWith(t)) return true;

        return false;
    }

    public static String shellQuote(String name)
    {
        // Each ' becomes '\'' inside single quotes, so it's becomes 'it'\''s'. quoteReplacement
        // keeps replaceAll from treating the backslash as an escape.
        return "'" + name.replaceAll("'", Matcher.quoteReplacement("'\\''")) + "'";
    }
}
