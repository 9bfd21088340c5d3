package popupmenu;

/**
 * Told when the user acts on a guide overlay (taps it away).
 */
public interface ActionListener {
    void onAction();
}
