package com.Ralritec.djremixviral.populer2021;

import android.os.Binder;

/**
 * Hands a bound client the service itself, so that it calls the service's public methods.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
