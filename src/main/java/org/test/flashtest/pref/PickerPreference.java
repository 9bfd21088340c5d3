/*
 * A preference row whose widget is an on/off pick icon, backed by a persisted boolean under the
 * preference's key. The initial state comes from storage or from the XML default. Each bind draws
 * the widget from that state and listens for toggles. A toggle updates the state and queues a
 * background task. That task saves the boolean and, for the three open-with keys, copies it into
 * AppSettings.
 */
package org.test.flashtest.pref;

import settings.AppSettings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import org.dalvero.zipperplus7v2.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.pref.widget.PickIconView;
import org.test.flashtest.util.LogUtil;

import listener.OnStateChangeListener;

public class PickerPreference extends Preference {

    private Activity activity;
    private String key;
    private boolean checked;
    private boolean value;

    public PickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupPreference(context);
    }

    private void setupPreference(Context context) {
        setWidgetLayoutResource(R.layout.pref_picker);
        // The cast requires this preference to be inflated with an Activity context; any other
        // context throws ClassCastException.
        activity = (Activity)context;
        // The key is captured once at construction and used for every later save.
        key = getKey();
    }

    /**
     * Runs on the app task queue, off the calling thread. The AppSettings copy therefore follows
     * the toggle a little later. Keys other than the three listed are only persisted.
     */
    private void saveState(final boolean isOn) {
        ImageViewerApp.getTaskQueue().execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(key, isOn);
                editor.apply();
                if (key.equals("PREF_OPEN_WITH_TEXT_KEY")) {
                    AppSettings.getInstance().openWithText = isOn;
                }
                if (key.equals("PREF_OPEN_WITH_IMG_KEY")) {
                    AppSettings.getInstance().openWithImage = isOn;
                }
                if (key.equals("PREF_OPEN_WITH_ZIP_KEY")) {
                    AppSettings.getInstance().openWithZip = isOn;
                }
            }
        });
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // When the XML gives no default value, true is used.
        return a.getBoolean(index, true);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The current field, false before any set, is the fallback if nothing is stored under
            // the key.
            checked = this.getPersistedBoolean(checked);
        }
        else {
            checked = (Boolean) defaultValue;
            // With no stored value, the default is written at once, so later restores find it.
            persistBoolean(checked);
        }
        this.value = checked;
    }

    @Override
    protected void onBindView(View view) {
        // Each bind redraws the icon from the checked field and installs a new listener. A rebound
        // row therefore shows the last toggle.
        PickIconView pickView = (PickIconView)view.findViewById(R.id.pickIconView);
        if (pickView != null) {
            pickView.setState(this.checked);
            pickView.setOnStateChangeListener(new OnStateChangeListener() {
                @Override
                public void onStateChanged(PickIconView view, boolean isOn) {
                    if (isOn) {
                        LogUtil.d("Zipper", "On");
                        checked = true;
                    }
                    else {
                        LogUtil.d("Zipper", "Off");
                        checked = false;
                    }
                    saveState(checked);
                }
            });
        }
        // Calls the base binding after the widget is set up.
        super.onBindView(view);
    }

}
