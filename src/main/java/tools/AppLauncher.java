package tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;

import java.util.List;
import java.util.Locale;

/**
 * Finds the apps that open a kind of file (a category of the default-apps screen, e.g. "Audio"
 * with the sub-category "OGG"), the one set as default, and the screens that set or clear it.
 */
public class AppLauncher {
    private final PackageManager packageManager;

    public AppLauncher(Context context) {
        this.packageManager = context.getPackageManager();
    }

    /** The extension and MIME type of a category (and sub-category). */
    static String[] typeOf(String type, String subtype) {
        String t = type == null ? "" : type.toLowerCase(Locale.US);
        String s = subtype == null ? "" : subtype.toLowerCase(Locale.US);
        if (t.startsWith("audio")) {
            if (s.equals("ogg")) return new String[]{"ogg", "audio/ogg"};
            if (s.equals("wav")) return new String[]{"wav", "audio/x-wav"};
            if (s.equals("m4a")) return new String[]{"m4a", "audio/mp4"};
            if (s.equals("flac")) return new String[]{"flac", "audio/flac"};
            return new String[]{"mp3", "audio/mpeg"};
        }
        if (t.startsWith("video")) {
            if (s.equals("3gp")) return new String[]{"3gp", "video/3gpp"};
            if (s.equals("mkv")) return new String[]{"mkv", "video/x-matroska"};
            if (s.equals("avi")) return new String[]{"avi", "video/x-msvideo"};
            if (s.equals("webm")) return new String[]{"webm", "video/webm"};
            return new String[]{"mp4", "video/mp4"};
        }
        if (t.startsWith("image")) return new String[]{"jpg", "image/jpeg"};
        if (t.startsWith("pdf")) return new String[]{"pdf", "application/pdf"};
        if (t.startsWith("web")) return new String[]{"html", "text/html"};
        if (t.startsWith("zip")) return new String[]{"zip", "application/zip"};
        return new String[]{"txt", "text/plain"};
    }

    private static Intent viewIntent(Context context, String type, String subtype) {
        String[] kind = typeOf(type, subtype);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("content://" + context.getPackageName() + ".sample/sample." + kind[0]), kind[1]);
        return intent;
    }

    /** Opening a sample file of the kind: the system asks which app, and offers "always". */
    public Intent createChooserIntent(Context context, String type, String subtype) {
        return viewIntent(context, type, subtype);
    }

    public List<ResolveInfo> queryResolveList(Context context, String type, String subtype) {
        return packageManager.queryIntentActivities(viewIntent(context, type, subtype), PackageManager.MATCH_DEFAULT_ONLY);
    }

    /** The app set as default for the kind, or null when the system would ask. */
    public ResolveInfo findDefaultResolveInfo(Context context, String type, String subtype) {
        ResolveInfo info = packageManager.resolveActivity(viewIntent(context, type, subtype), PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null) return null;
        // with no default the system answers with its own chooser
        if ("android".equals(info.activityInfo.packageName) || info.activityInfo.name.endsWith("ResolverActivity")) return null;
        return info;
    }

    /**
     * The app the system picks for the kind, or its own chooser (package "android") when none is
     * default, or null when no app opens it; the kind's extension is appended to extension.
     */
    public ResolveInfo findResolveInfo(Context context, String type, String subtype, StringBuilder extension) {
        extension.append(typeOf(type, subtype)[0]);
        return packageManager.resolveActivity(viewIntent(context, type, subtype), PackageManager.MATCH_DEFAULT_ONLY);
    }

    public String loadLabel(ResolveInfo info) {
        CharSequence label = info.loadLabel(packageManager);
        return label != null ? label.toString() : info.activityInfo.packageName;
    }

    /** A BitmapDrawable, as its callers take it: other icons (adaptive, vector) are drawn into one. */
    public Drawable loadIcon(ResolveInfo info) {
        Drawable icon = info.loadIcon(packageManager);
        if (icon == null || icon instanceof BitmapDrawable) return icon;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return new BitmapDrawable(bitmap);
    }

    /** The system's info screen of a package, where its defaults are cleared. */
    public Intent createAppDetailsIntent(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }
}
