// Stand-in for Google Play services' concrete Task: completed by the other stand-ins on the main
// looper. Not the real SDK.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalTask<TResult> extends Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    /** Deliveries for listeners added before completion; run in order when it completes. */
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * A task that completes on the main looper's next turn: it fails with error if that is
     * non-null, otherwise it succeeds with result. Listeners added before then run at completion;
     * later ones are posted to the main looper.
     */
    public static <T> LocalTask<T> completeLater(T result, Exception error) {
        LocalTask<T> task = new LocalTask<>();
        post(() -> task.complete(result, error));
        return task;
    }

    private void complete(TResult r, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            complete = true;
            result = r;
            exception = e;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable delivery : run) delivery.run();
    }

    private Task<TResult> whenComplete(Runnable delivery) {
        synchronized (this) {
            if (!complete) {
                waiting.add(delivery);
                return this;
            }
        }
        post(delivery);
        return this;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    @Override
    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    @Override
    public synchronized TResult getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    @Override
    public synchronized Exception getException() {
        return exception;
    }

    @Override
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    @Override
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return whenComplete(() -> {
            if (!activity.isDestroyed()) listener.onComplete(this);
        });
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return whenComplete(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
    }

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            Exception e = getException();
            if (e != null) listener.onFailure(e);
        });
    }
}
