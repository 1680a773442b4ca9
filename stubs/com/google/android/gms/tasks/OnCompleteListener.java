/* Stand-in for the Firebase Cloud Messaging client (needs Google Play services and Google's servers). */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
