/*
 * Supplies view styling and menu helpers for Android screens. Popup and dialog backgrounds are
 * read from theme attributes, checked by __validateBKColor when LollipopFileUtils.isAndroid7()
 * holds so the fill agrees with the light or dark theme, then given a border, rounded corners and
 * an inset. openOptionMenuOnAppCompatAct finds the activity's Window by reflection, fakes a LARGE
 * screen size in the app Configuration, dispatches a MENU key press, and restores the saved
 * screenLayout one second later. Other methods apply theme selectors, build state colours and
 * measure the widest adapter row; many log exceptions instead of throwing.
 */
package org.test.flashtest.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import androidx.appcompat.R;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.util.lollipop.LollipopFileUtils;

public class UIControlUtil {
    private final static AtomicInteger NEXT_ID = new AtomicInteger(1);
    /**
     * Fallback fills used by __validateBKColor when an Activity's decor background is not a
     * ColorDrawable: DarkBkColor for dark themes, LightBkColor for light ones.
     */
    static int DarkBkColor = 0xff424242;
    static int LightBkColor = 0xfffafafa;

    /**
     * Returns dr unchanged unless the API level is N or later and the drawable's darkness
     * disagrees with ThemeUtil's theme. In that case, and only for an Activity context, it returns
     * a new GradientDrawable with the decor background's colour and alpha, or with the Light/Dark
     * fallback when that background is not a ColorDrawable. Any exception is logged, and dr is
     * returned as it stands.
     */
    public static Drawable __validateBKColor(Context ctx, GradientDrawable dr) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                if (!(ctx instanceof Activity)) {
                    boolean isContextWrapper = ctx instanceof ContextWrapper;
                }
                boolean bShowDark = UIControlUtil.isColorDark(dr.getColor().getDefaultColor());
                boolean isUsingLightTheme = ThemeUtil.isUsingLightTheme(ctx);
                // A mismatch means a dark fill under a light theme, or a light fill under a dark
                // one. For example, 0xff424242 is dark, so under a light theme it gets replaced.
                if (bShowDark != !isUsingLightTheme) {
                    try {
                        if (ctx instanceof Activity) {
                            Activity act = (Activity) ctx;
                            Drawable bgd = act.getWindow().getDecorView().getBackground();
                            if (bgd instanceof ColorDrawable) {
                                ColorDrawable cbgd = (ColorDrawable) bgd;
                                GradientDrawable ngbd = new GradientDrawable();
                                ngbd.setAlpha(cbgd.getAlpha());
                                ngbd.setColor(cbgd.getColor());
                                dr = ngbd;
                            } else {
                                GradientDrawable ngbd = new GradientDrawable();
                                ngbd.setColor(isUsingLightTheme ? LightBkColor : DarkBkColor);
                                dr = ngbd;
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
        return dr;
    }

    /**
     * 메뉴를 보기 위해 XLARGE 화면 크기를 LARGE로 임시 변경하는 함수.
     *
     * @return 0이상의 수치는 기존의 screenLayout 값을 가리킨다.
     */
    public static int changeFakeScreenSizeForMenuOnXLargeSize(Context ctx) {
        int orgSL = -1;
        try {
            Configuration cfg = ctx.getResources().getConfiguration();
            boolean bXLargeSize = (cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
            int target = ctx.getApplicationInfo().targetSdkVersion;
            if (bXLargeSize && target >= Build.VERSION_CODES.HONEYCOMB) {
                orgSL = cfg.screenLayout;
                // The whole field is overwritten, so the non-size bits stay cleared until the
                // saved value is written back. That is why the full original value is returned.
                cfg.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return orgSL;
    }

    /**
     * View.generateViewId 대체 메소드로서 사용 가능
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Dialog용 배경을 구한다.
     */
    @SuppressLint("RestrictedApi")
    public static Drawable getDialogDarkBackDrawable(Context ac) {
        Drawable dr = null;
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(ac, null, R.styleable.PopupWindow, com.dalvero.myedit.R.attr.listPopupWindowStyle, 0);
        try {
            Drawable popupBg = a.getDrawable(0);
            if (popupBg != null && popupBg instanceof GradientDrawable) {
                Drawable bg = getPopupBackgroundDrawable(ac, LollipopFileUtils.isAndroid7() ? __validateBKColor(ac, (GradientDrawable) popupBg) : popupBg);
                int margin_H = (int) ScreenUtil.convertDpToPixel(20);
                int margin_V = (int) ScreenUtil.convertDpToPixel(25);
                dr = new InsetDrawable(bg, margin_H, margin_V, margin_H, margin_V);
            }
        } finally {
            // Recycling sits in finally so the typed array is released even when reading or
            // building the drawable throws.
            a.recycle();
        }
        return dr;
    }

    public static Drawable getPopupBackgroundDrawable(Context ac, Drawable dr) {
        return getPopupBackgroundDrawable(ac, dr, 0xffaaaaaa);
    }

    /**
     * Spinner의 팝업 배경을 얻는다.
     */
    @SuppressLint("RestrictedApi")
    public static Drawable getSpinnerPopupDarkBackDrawable(Context ac) {
        Drawable dr = null;
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(ac, null, R.styleable.Spinner, com.dalvero.myedit.R.attr.spinnerStyle, 0);
        try {
            Drawable popupBg = a.getDrawable(1);
            if (popupBg != null && popupBg instanceof GradientDrawable) {
                Drawable bg = getPopupBackgroundDrawable(ac, LollipopFileUtils.isAndroid7() ? __validateBKColor(ac, (GradientDrawable) popupBg) : popupBg);
                int margin_H = (int) ScreenUtil.convertDpToPixel(5);
                int margin_V = (int) ScreenUtil.convertDpToPixel(5);
                dr = new InsetDrawable(bg, margin_H, margin_V, margin_H, margin_V);
            }
        } finally {
            a.recycle();
        }
        return dr;
    }

    /**
     * 뷰의 상태에 따라 다른 모양을 갖도록 지정하는 StateListDrawable를 구한다.
     */
    public static StateListDrawable getStateListDrawable(int normalColor, int pressedColor, int selectedColor) {
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_activated}, new ColorDrawable(pressedColor));
        states.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(selectedColor));
        states.addState(new int[]{}, new ColorDrawable(normalColor));
        return states;
    }

    /**
     * Subtracts the weighted brightness of red, green and blue from 1, ignoring alpha; darkness of
     * 0.5 or more counts as dark. White gives 0 (false), black gives 1 (true), and 0xff424242
     * gives about 0.74 (true).
     */
    static boolean isColorDark(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }

    /**
     * Resolves selectableItemBackground from ac's theme and uses it as the list selector. If any
     * step throws, the error is logged and the platform list_selector_background is tried instead;
     * a failure there is only logged.
     */
    public static void listViewSetSelector(AbsListView lv, Context ac) {
        try {
            TypedArray a = ac.obtainStyledAttributes(new int[]{com.dalvero.myedit.R.attr.selectableItemBackground});
            lv.setSelector(a.getResourceId(0, 0));
            a.recycle();
        } catch (Exception e) {
            LogUtil.e(e);
            try {
                lv.setSelector(android.R.drawable.list_selector_background);
            } catch (Exception e1) {
                LogUtil.e(e1);
            }
        }
    }

    /**
     * adapter에 있는 아이템의 뷰 폭중에 가장 큰 값을 구해 반환.
     */
    public static final int measureContentWidthOnListAdapter(Context ctx, ListAdapter adapter) {
        int maxWidth = 0;
        try {
            View view = null;
            FrameLayout parent = null;
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int count = adapter.getCount();
            int poriViewType = 0;//기존 뷰타입.
            for (int i = 0; i < count; i++) {
                int viewType = adapter.getItemViewType(i);
                // The previous view is reused as convertView only while the view type stays the
                // same, so the adapter never receives a view of another type. Because view starts
                // as null, the first item never gets a recycled view.
                if (viewType != poriViewType) {
                    view = null;
                    poriViewType = viewType;
                }
                if (parent == null)
                    parent = new FrameLayout(ctx);
                view = adapter.getView(i, view, parent);
                view.measure(widthMeasureSpec, heightMeasureSpec);
                int width = view.getMeasuredWidth();
                if (width > maxWidth)
                    maxWidth = width;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return maxWidth;
    }

    /**
     * Searches the AppCompat delegate's class hierarchy for a declared mWindow field, then sends a
     * MENU key down and up to that Window's callback. If no field is found, the null dereference
     * below is caught and logged like any other failure. Errors are caught as well as Exceptions,
     * so nothing reaches the caller.
     */
    public static void openOptionMenuOnAppCompatAct(AppCompatActivity act) {
        try {
            final long downTime = SystemClock.uptimeMillis();
            final long eventTime = downTime + 100;
            Field mDel = AppCompatActivity.class.getDeclaredField("mDelegate");//AppCompatDelegateImpl
            mDel.setAccessible(true);
            Object del = mDel.get(act);
            Class<?> cls = del.getClass();
            Field mWindow = null;
            // The loop stops at a class whose superclass is null or has a simple name containing
            // "Object", so that class itself is never searched.
            while (cls.getSuperclass() != null && !cls.getSuperclass().getSimpleName().contains("Object")) {
                try {
                    mWindow = cls.getDeclaredField("mWindow");
                    if (mWindow != null)
                        break;
                } catch (NoSuchFieldException e) {
                    LogUtil.e(e);
                }
                cls = cls.getSuperclass();
            }
            mWindow.setAccessible(true);
            Window window = (Window) mWindow.get(del);
            Window.Callback callback = window.getCallback();
            // The size is faked on the application instance, not on act, before the key events are
            // sent. A non-negative result means the layout changed and has to be restored.
            int screenLayout = changeFakeScreenSizeForMenuOnXLargeSize(ImageViewerApp.instance);
            try {
                // Both events share downTime, and the up event is stamped 100 ms later, forming
                // one complete key press.
                KeyEvent keyDown = new KeyEvent(downTime, downTime, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 0);
                callback.dispatchKeyEvent(keyDown);
                KeyEvent keyUp = new KeyEvent(downTime, eventTime, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, 0);
                callback.dispatchKeyEvent(keyUp);
            } catch (Exception e) {
                LogUtil.e(e);
            }
            if (screenLayout >= 0) {
                // Restoration is posted to the main handler 1000 ms later rather than done at
                // once, so the faked size stays in place for a second after the key press.
                ImageViewerApp.instance.mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rollBackToOriginalScreenLayout(ImageViewerApp.instance, screenLayout);
                    }
                }, 1000);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        } catch (Error e) {
            LogUtil.e(e);
        }
    }

    /**
     * Writes the value back into the same Configuration object that
     * changeFakeScreenSizeForMenuOnXLargeSize changed. Callers check for a non-negative value
     * first, because -1 would be stored as it is.
     */
    public static void rollBackToOriginalScreenLayout(Context ctx, int screenLayout) {
        Configuration conf = ctx.getResources().getConfiguration();
        conf.screenLayout = screenLayout;
    }

    /**
     * Sets view's background to the theme's borderless selectableItemBackground, logging any
     * exception.
     */
    public static void viewBackGroundCircleRippleSelector(View view, Context ac) {
        try {
            TypedArray a = ac.obtainStyledAttributes(new int[]{com.dalvero.myedit.R.attr.selectableItemBackgroundBorderless});
            view.setBackgroundResource(a.getResourceId(0, 0));
            a.recycle();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Same as viewBackGroundCircleRippleSelector, but uses the bounded selectableItemBackground.
     */
    public static void viewBackGroundSelector(View view, Context ac) {
        try {
            TypedArray a = ac.obtainStyledAttributes(new int[]{com.dalvero.myedit.R.attr.selectableItemBackground});
            view.setBackgroundResource(a.getResourceId(0, 0));
            a.recycle();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Sets the bounded selectableItemBackground as the foreground. Below API 23, where
     * View.setForeground does not exist, it does nothing.
     */
    public static void viewForeGroundSelector(View view, Context ac) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                TypedArray a = ac.obtainStyledAttributes(new int[]{com.dalvero.myedit.R.attr.selectableItemBackground});
                view.setForeground(ContextCompat.getDrawable(ac, a.getResourceId(0, 0)));
                a.recycle();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Spinner과 Dialog의 배경 drawable을 구한다.
     */
    private static Drawable getPopupBackgroundDrawable(Context ac, Drawable dr, int borderColor) {
        if (dr != null && dr instanceof GradientDrawable && LollipopFileUtils.isAndroid7()) {
            dr = __validateBKColor(ac, (GradientDrawable) dr);
        }
        GradientDrawable gd = null;
        if (dr == null) {
            TypedArray a = ac.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            int backgroundColor = a.getColor(0, 0xffffff);
            a.recycle();
            gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{backgroundColor, backgroundColor});
        }
        if (gd == null)
            gd = (GradientDrawable) dr.getConstantState().newDrawable().mutate();
        gd.setStroke((int) ScreenUtil.convertDpToPixel(1), borderColor);
        int iscorner = (int) ScreenUtil.convertDpToPixel(4);
        // The eight values are an x and a y radius for each of the four corners, so every corner
        // gets the same 4dp radius.
        gd.setCornerRadii(new float[]{iscorner, iscorner, iscorner, iscorner, iscorner, iscorner, iscorner, iscorner});
        return gd;
    }

}
