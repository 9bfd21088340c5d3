// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (JitPack only, not served here):
// only the members the app calls. Shows its items one after another over an activity or a dialog;
// a finished or skipped sequence is recorded as fired under its id.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class MaterialShowcaseSequence implements MaterialShowcaseView.IDetachedListener {

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }

    private final Activity activity;
    private final Window window;
    private final PrefsManager prefsManager;
    private final Queue<MaterialShowcaseView> showcaseQueue = new LinkedList<>();
    private ShowcaseConfig config;
    private OnSequenceItemDismissedListener onItemDismissedListener;
    private MaterialShowcaseView current;
    private int sequencePosition = 0;

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        this(activity, activity.getWindow(), sequenceID);
    }

    /** Shows the items over the dialog's window instead of the activity's. */
    public MaterialShowcaseSequence(Activity activity, Dialog dialog, String sequenceID) {
        this(activity, dialog.getWindow(), sequenceID);
    }

    private MaterialShowcaseSequence(Activity activity, Window window, String sequenceID) {
        this.activity = activity;
        this.window = window;
        this.prefsManager = new PrefsManager(activity, sequenceID);
    }

    /** True once the sequence with this id has finished or been skipped. */
    public static boolean hasFired(Context context, String sequenceID) {
        return new PrefsManager(context, sequenceID).hasFired();
    }

    /**
     * True when the marker file dir/fileName exists (the sequence ran before, e.g. before a
     * reinstall); the sequence is then recorded as fired. Otherwise the marker is made now and
     * false is returned.
     */
    public static boolean hasMarkerFile(Context context, String dir, String fileName, String sequenceID) {
        File marker = new File(dir, fileName);
        if (marker.exists()) {
            new PrefsManager(context, sequenceID).setFired();
            return true;
        }
        try {
            marker.getParentFile().mkdirs();
            marker.createNewFile();
        } catch (IOException | SecurityException e) {
            // no marker can be written: the preference alone remembers the sequence
        }
        return false;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View targetView, String title, String content, String dismissText, String skipText, boolean dismissOnTouch) {
        MaterialShowcaseView view = new MaterialShowcaseView(activity);
        if (config != null) {
            view.setConfig(config);
        }
        view.setTarget(targetView);
        view.setTitleText(title);
        view.setContentText(content);
        view.setDismissText(dismissText);
        view.setSkipText(skipText);
        view.setDismissOnTouch(dismissOnTouch);
        showcaseQueue.add(view);
        return this;
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        this.onItemDismissedListener = listener;
    }

    public boolean hasFired() {
        return prefsManager.hasFired();
    }

    public void start() {
        if (hasFired()) {
            return;
        }
        showNextItem();
    }

    /** Ends the sequence now: the shown item goes away and no further item is shown. */
    public void stop() {
        showcaseQueue.clear();
        MaterialShowcaseView view = current;
        current = null;
        if (view != null) {
            view.setDetachedListener(null);
            view.removeFromWindow();
        }
        prefsManager.setFired();
    }

    private void showNextItem() {
        if (activity.isFinishing() || showcaseQueue.isEmpty()) {
            current = null;
            if (showcaseQueue.isEmpty()) {
                prefsManager.setFired();
            }
            return;
        }
        current = showcaseQueue.remove();
        current.setDetachedListener(this);
        current.show(window);
    }

    @Override
    public void onShowcaseDetached(MaterialShowcaseView showcaseView, boolean wasDismissed, boolean wasSkipped) {
        showcaseView.setDetachedListener(null);
        if (onItemDismissedListener != null) {
            onItemDismissedListener.onDismiss(showcaseView, sequencePosition);
        }
        sequencePosition++;
        if (wasSkipped) {
            stop();
        } else {
            showNextItem();
        }
    }
}
