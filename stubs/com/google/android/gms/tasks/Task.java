/* Stand-in for the Firebase Cloud Messaging client (needs Google Play services and Google's servers). */
package com.google.android.gms.tasks;

/** A finished task with its result; listeners run as soon as they are added. */
public final class Task<T> {
    private final T result;

    public Task(T result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
