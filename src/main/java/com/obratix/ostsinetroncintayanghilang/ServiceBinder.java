/*
 * A Binder that carries a weak reference to its service. Clients call serviceReference.get() and
 * must handle null once the service has been collected.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Handed to bound clients of a local service. The reference is weak, so a client that keeps the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(final T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
