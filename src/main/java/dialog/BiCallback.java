package dialog;

/**
 * Two-value result callback (for example a flag and a path, or two answers of one dialog).
 */
public abstract class BiCallback<A, B> {
    public abstract void onResult(A first, B second);
}
