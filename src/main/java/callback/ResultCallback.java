package callback;

import dialog.ResultCallback2;

/**
 * One-value result callback; the app's dialogs take it wherever they take a ResultCallback2.
 */
public abstract class ResultCallback<T> extends ResultCallback2<T> {
}
