// Stand-in for Google Play services' Task (not served by Maven Central): only the members Studyii calls.
// A Task here is made with its result already known; listeners are called back on the main thread.
// A listener tied to an Activity is skipped once that Activity is destroyed.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult mResult;

    public Task(TResult result) {
        mResult = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnSuccessListener(null, listener);
    }

    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (activity == null || !activity.isDestroyed()) {
                    listener.onSuccess(mResult);
                }
            }
        });
        return this;
    }
}
