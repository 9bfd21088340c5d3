/*
 * Reaches private framework fields of View and AbsListView through reflection to restyle
 * scrollbars. The static block resolves, once per class load, the chain View.mScrollCache, then
 * its scrollBar field, then that object's setVerticalThumbDrawable method; setVerticalThumb uses
 * this cached chain. The three fast-scroll methods instead look up AbsListView.mFastScroll on each
 * call and then read the fields of whatever object it holds. Each method catches its own failures
 * and logs a warning, returning false or simply returning.
 */
package org.test.flashtest.util;

import android.annotation.TargetApi;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Use reflection to customize fast scroll and scroll bar thumb
 */
public class ScrollbarSetterUtil {
    final static String TAG = "ScrollbarSetterUtil";

    static Field scrollCacheField;
    static Class<?> scrollCacheClass;
    static Field scrollBarField;
    static Class<?> scrollBarClass;
    static Method setVerticalThumbDrawable;
    /**
     * True only when every step of the static block succeeded; setVerticalThumb checks it first
     * because the other static fields can be null after a partial failure.
     */
    static boolean reflectionOk;

    static {
        try {
            scrollCacheField = View.class.getDeclaredField("mScrollCache");
            scrollCacheField.setAccessible(true);
        } catch (Exception e) {
            LogUtil.w(TAG, "mScrollCache field not found");
        }

        // If the first lookup failed, scrollCacheField is null and getType throws a
        // NullPointerException, which the generic handler catches, so the chain stops here with a
        // warning.
        try {
            scrollCacheClass = scrollCacheField.getType();
            scrollBarField = scrollCacheClass.getDeclaredField("scrollBar");
            scrollBarField.setAccessible(true);
        } catch (Exception e) {
            LogUtil.w(TAG, "scrollBar field not found");
        }

        // The same null cascade applies here when scrollBarField was not found.
        try {
            scrollBarClass = scrollBarField.getType();
            setVerticalThumbDrawable = scrollBarClass.getDeclaredMethod("setVerticalThumbDrawable", android.graphics.drawable.Drawable.class);
            setVerticalThumbDrawable.setAccessible(true);
            // Assigned last in the try, so any earlier exception leaves it false.
            reflectionOk = true;
        } catch (NoSuchMethodException e) {
            LogUtil.w(TAG, "setVerticalThumbDrawable method not available on this Android version");
        } catch (Exception e) {
            LogUtil.w(TAG, "reflection initialization error: " + e.getMessage());
        }
    }

    /**
     * Set fast scroll thumb color
     * @param listView ListView or GridView
     * @param color Thumb color
     * @return true if successful
     */
    public static boolean setFastScrollThumbColor(AbsListView listView, int color) {
        if (listView == null) {
            return false;
        }

        try {
            // Get mFastScroll field from AbsListView
            Field fastScrollField;
            try {
                fastScrollField = AbsListView.class.getDeclaredField("mFastScroll");
            } catch (NoSuchFieldException e) {
                LogUtil.w(TAG, "FastScroll field not found");
                return false;
            }
            fastScrollField.setAccessible(true);
            // A list with no fast scroller object gives null here and the method reports false.
            Object fastScroll = fastScrollField.get(listView);
            if (fastScroll == null) {
                return false;
            }

            // Try to set the ThumbImage color
            try {
                Field thumbImageField = fastScroll.getClass().getDeclaredField("mThumbImage");
                thumbImageField.setAccessible(true);
                // The cast assumes the field holds an ImageView on the running platform; any other
                // type throws ClassCastException, which the outer handler turns into false.
                ImageView thumbImage = (ImageView) thumbImageField.get(fastScroll);
                if (thumbImage != null) {
                    // SRC_ATOP paints the colour only over the thumb's opaque pixels, so the thumb
                    // keeps its shape.
                    thumbImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            } catch (NoSuchFieldException e) {
                LogUtil.w(TAG, "mThumbImage field not found");
            }

            // Returns true even when mThumbImage is missing, because that lookup failure is only
            // logged; true means the fast scroller was found, not that the tint was applied.
            return true;
        } catch (Exception e) {
            LogUtil.w(TAG, "setFastScrollThumbColor error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Set fast scroll thumb and track image
     * @param listView ListView or GridView
     * @param thumbDrawable Thumb image
     * @param trackDrawable Track image
     * @return true if successful
     */
    public static boolean setFastScrollThumbImage(AbsListView listView, Drawable thumbDrawable, Drawable trackDrawable) {
        if (listView == null) {
            return false;
        }

        try {
            // Get mFastScroll field from AbsListView
            Field fastScrollField;
            try {
                fastScrollField = AbsListView.class.getDeclaredField("mFastScroll");
            } catch (NoSuchFieldException e) {
                LogUtil.w(TAG, "FastScroll field not found");
                return false;
            }
            fastScrollField.setAccessible(true);
            Object fastScroll = fastScrollField.get(listView);
            if (fastScroll == null) {
                return false;
            }

            // The class is read from the live object, and getDeclaredField searches only that
            // exact class, not its superclasses.
            Class<?> fastScrollClass = fastScroll.getClass();

            // Set thumb image through the mThumbImage field
            if (thumbDrawable != null) {
                try {
                    Field thumbImageField = fastScrollClass.getDeclaredField("mThumbImage");
                    thumbImageField.setAccessible(true);
                    ImageView thumbImage = (ImageView) thumbImageField.get(fastScroll);
                    if (thumbImage != null) {
                        thumbImage.setImageDrawable(thumbDrawable);
                    }
                } catch (NoSuchFieldException e) {
                    LogUtil.w(TAG, "mThumbImage field not found");
                }

            }

            // Set track image through the mTrackImage field
            if (trackDrawable != null) {
                try {
                    Field trackImageField = fastScrollClass.getDeclaredField("mTrackImage");
                    trackImageField.setAccessible(true);
                    ImageView trackImage = (ImageView) trackImageField.get(fastScroll);
                    if (trackImage != null) {
                        trackImage.setImageDrawable(trackDrawable);
                    }
                } catch (NoSuchFieldException e) {
                    LogUtil.w(TAG, "mTrackImage field not found");
                }
            }

            return true;
        } catch (Exception e) {
            LogUtil.w(TAG, "setFastScrollThumbImage error: " + e.getMessage());
            return false;
        }
    }

    /**
     * Set minimum touch target size
     * @param listView ListView or GridView
     * @param minimumTouchTarget Minimum touch target size (pixels)
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setMinimumTouchTarget(AbsListView listView, int minimumTouchTarget) {
        // Only applied on Android 6.0 and above
        if (listView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        try {
            // Get mFastScroll field from AbsListView
            Field fastScrollField;
            try {
                fastScrollField = AbsListView.class.getDeclaredField("mFastScroll");
            } catch (NoSuchFieldException e) {
                LogUtil.w(TAG, "mFastScroll field not found");
                return;
            }
            fastScrollField.setAccessible(true);
            Object fastScroll = fastScrollField.get(listView);
            if (fastScroll == null) {
                return;
            }

            // Set mMinimumTouchTarget field of the fast scroller
            try {
                Field minimumTouchTargetField = fastScroll.getClass().getDeclaredField("mMinimumTouchTarget");
                minimumTouchTargetField.setAccessible(true);
                Object value = minimumTouchTargetField.get(fastScroll);
                // Field.get boxes an int field to Integer, so this check writes only when the
                // field holds an int; a field of any other type is left untouched.
                if (value instanceof Integer) {
                    minimumTouchTargetField.set(fastScroll, minimumTouchTarget);
                }
            } catch (NoSuchFieldException e) {
                LogUtil.w(TAG, "mMinimumTouchTarget field not found");
            }
        } catch (Exception e) {
            LogUtil.w(TAG, "setMinimumTouchTarget error: " + e.getMessage());
        }
    }

    /**
     * Convenience method to set ScrollBar thumb for View (can be used for ListView, GridView, ScrollView, etc.)
     * @param view View with scroll bar
     * @param thumb Thumb drawable
     * @return true if successful
     */
    public static boolean setVerticalThumb(View view, Drawable thumb) {
        // Checked before the arguments, because a failed static lookup leaves the fields used
        // below null.
        if (!reflectionOk) {
            return false;
        }

        if (view == null || thumb == null) {
            return false;
        }

        try {
            // A view with no scroll cache object yields false rather than an exception.
            Object cache = scrollCacheField.get(view);
            if (cache == null) {
                return false;
            }

            Object scrollBar = scrollBarField.get(cache);
            if (scrollBar == null) {
                return false;
            }

            // Any exception thrown inside setVerticalThumbDrawable arrives wrapped in an
            // InvocationTargetException and is caught below.
            setVerticalThumbDrawable.invoke(scrollBar, thumb);
            return true;
        } catch (Exception e) {
            LogUtil.w(TAG, "setVerticalThumb error: " + e.getMessage());
            return false;
        }
    }

}
