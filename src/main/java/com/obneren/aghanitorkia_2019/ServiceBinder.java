/*
 * Hands the bound service to clients through a weak reference; serviceRef.get() returns null once
 * the service has been collected, so callers must check it.
 */
package com.obneren.aghanitorkia_2019;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind. Clients reach the service through serviceRef;
 * the reference is weak, so a client holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
