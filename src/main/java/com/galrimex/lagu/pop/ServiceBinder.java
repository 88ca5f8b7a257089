package com.galrimex.lagu.pop;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the service object to the activity that binds it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
