package listener;

/**
 * Receives the item (or value) the user chose.
 */
public interface ChoiceListener<T> {
    void onChoice(T result);
}
