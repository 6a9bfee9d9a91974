// Stand-in for Google Play services' Task (com.google.android.gms.tasks.Task): a finished result or
// failure. Its listeners are called on the main looper, as the real tasks call them.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T mResult;
    private final Exception mException;

    Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(mException)) throw exceptionType.cast(mException);
        if (mException != null) throw new IllegalStateException(mException);
        return mResult;
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (mException == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(mResult));
        return this;
    }
}
