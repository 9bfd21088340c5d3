package listener;

import org.test.flashtest.pref.widget.PickIconView;

/**
 * Told when a PickIconView toggle changes between on and off.
 */
public interface OnStateChangeListener {
    void onStateChanged(PickIconView view, boolean isOn);
}
