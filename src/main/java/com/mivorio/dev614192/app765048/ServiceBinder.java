package com.mivorio.dev614192.app765048;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services; a bound screen reads the service from
 * serviceReference.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
