package listener;

/**
 * Told when the user acts on a guide or help bubble (taps it to close it).
 */
public interface ActionListener {
    void onAction();
}
