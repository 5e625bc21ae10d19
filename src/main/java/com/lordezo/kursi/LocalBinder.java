/*
 * The generic type hands the client the service already typed, with no cast and no interprocess
 * call.
 */
package com.lordezo.kursi;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a client in the same process takes the service
 * itself from it.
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
