// Stand-in for Google Play services' Continuation (the services can't be had here).
package com.google.android.gms.tasks;

public interface Continuation<T, R> {
    R then(Task<T> task) throws Exception;
}
