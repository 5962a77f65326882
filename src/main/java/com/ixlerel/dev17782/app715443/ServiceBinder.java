/*
 * Wraps a service in a Binder that holds only a weak reference to it, so a client that keeps the
 * binder never keeps the service alive by that alone.
 */
package com.ixlerel.dev17782.app715443;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service with
 * serviceRef.get(); the weak reference lets the service go once it is destroyed.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
