package guru.sekumpul.lengkap.sekumpul.guru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The Binder a service hands its clients. It holds the service weakly, so a client that keeps
 * the binder doesn't keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
