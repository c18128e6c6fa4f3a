/*
 * Gives a client bound in the same process the service object itself through getService, typed as
 * T.
 */
package com.bravotra.aasongs;

import android.os.Binder;

/**
 * Binder of a local service: it hands the bound service itself back to the client.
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
