package com.mivorio.dev689882.app735469;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service hands to its clients; it holds the service weakly.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
