package uf;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import tools.AppLauncher;

/**
 * An app that is set as default for some kinds of files, with the filters it is default for.
 */
public class AppItem {
    public String packageName;
    public String name;
    public Bitmap icon;
    public final ArrayList<IntentFilter> filters = new ArrayList<>();

    public void load(AppLauncher launcher, Context context, String packageName) {
        this.packageName = packageName;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            name = pm.getApplicationLabel(info).toString();
            Drawable d = pm.getApplicationIcon(info);
            if (d instanceof BitmapDrawable) {
                icon = ((BitmapDrawable) d).getBitmap();
            } else {
                int w = Math.max(1, d.getIntrinsicWidth()), h = Math.max(1, d.getIntrinsicHeight());
                icon = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(icon);
                d.setBounds(0, 0, w, h);
                d.draw(canvas);
            }
        } catch (PackageManager.NameNotFoundException e) {
            name = packageName;
        }
    }

    public void addFilter(IntentFilter filter) {
        filters.add(filter);
    }
}
