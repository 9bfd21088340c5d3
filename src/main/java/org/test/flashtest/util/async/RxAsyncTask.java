package org.test.flashtest.util.async;

import java.util.concurrent.Callable;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Runs the work on the I/O scheduler and hands its result (which may be null) or its error to the
 * listener on the main thread. After cancel() the listener is not called.
 */
public class RxAsyncTask<T> {

    public interface OnResultListener<T> {
        void onResult(T result);

        void onError(Throwable error);
    }

    private final Callable<? extends T> work;
    private final OnResultListener<T> listener;
    private Disposable disposable;
    private volatile boolean cancelled;

    public RxAsyncTask(Callable<? extends T> work, OnResultListener<T> listener) {
        this.work = work;
        this.listener = listener;
    }

    public RxAsyncTask<T> execute() {
        // Wrapped in an array, because a Single may not carry null.
        disposable = Single.fromCallable(() -> new Object[]{work.call()})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(holder -> {
                    if (!cancelled && listener != null) {
                        @SuppressWarnings("unchecked")
                        T result = (T) holder[0];
                        listener.onResult(result);
                    }
                }, error -> {
                    if (!cancelled && listener != null) {
                        listener.onError(error);
                    }
                });
        return this;
    }

    public void cancel() {
        cancelled = true;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
