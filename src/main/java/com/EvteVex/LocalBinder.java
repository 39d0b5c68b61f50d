package com.EvteVex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local (same process) service. A client reads the service itself from
 * serviceRef. The reference is weak so that a binder kept by a client does not keep a destroyed
 * service alive; get() then returns null.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		// Only a weak reference is held, so a client must check get() for null on each use.
		serviceRef = new WeakReference<>(service);
	}
}
