/*
 * Wraps a service in a weak reference inside a Binder. Clients call serviceReference.get(), which
 * returns null once the service has been collected.
 */
package com.ixmevan.suararingthonmebayilucu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a local service to its clients. The reference is weak so that a client holding
 * the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
