package dialog;

/**
 * One-value result callback that the app's dialogs and tasks hand their result to.
 */
public abstract class ResultCallback2<T> {
    public abstract void run(T result);
}
