/*
 * Generic over the service class, so a client reads its own service type from the reference
 * without a cast.
 */
package com.mivorio.dev528355.app507036;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of the same process the service itself. The reference is weak so a client
 * that keeps the binder does not keep a destroyed service.
 */
public class ServiceBinder<S extends Service> extends Binder {
	/**
	 * get() returns null once the service has been collected, so read it on each use and check it.
	 */
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<S>(service);
	}
}
