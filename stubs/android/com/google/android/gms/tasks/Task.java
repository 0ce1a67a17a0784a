// Stand-in for Google Play services' Task: the outcome of one asynchronous call, already settled.
package com.google.android.gms.tasks;

public class Task<T> {
    final T result;
    final Exception failure;

    Task(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }
}
