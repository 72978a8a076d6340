package com.garlevel.qatami;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients: it holds the service weakly, so a client that outlives the
 * service does not keep it alive.
 */
public class ServiceBinder<S> extends Binder {

    final WeakReference<S> serviceReference;

    public ServiceBinder(final S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
