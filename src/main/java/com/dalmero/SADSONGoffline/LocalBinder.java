package com.dalmero.SADSONGoffline;

import android.os.Binder;

/**
 * Binder of a service that runs in the client's process: it hands the service itself back.
 *
 * @param <T> type of service
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
