/*
 * Wraps one service instance so that a client can cast the IBinder it gets and call getService to
 * reach the service directly.
 */
package id.quavaza.yayanjatnika;

import android.os.Binder;

/**
 * The binder a bound service returns, handing its clients the service itself.
 */
class ServiceBinder<T> extends Binder
{
    private final T service;

    ServiceBinder(T service)
    {
        this.service = service;
    }

    T getService()
    {
        return service;
    }
}
