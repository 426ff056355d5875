// Stand-in for Google Play services' Task: the result of an asynchronous call. Not the real SDK.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {
    /** True once the task has completed without an exception. */
    public abstract boolean isSuccessful();

    /** The result; throws if the task has not completed or has failed. */
    public abstract TResult getResult();

    /** The failure, or null if the task has not failed. */
    public abstract Exception getException();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);

    /** As above, but the listener is skipped if the activity is destroyed before delivery. */
    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(OnFailureListener listener);
}
