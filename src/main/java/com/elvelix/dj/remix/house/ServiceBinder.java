/*
 * Lets a screen that binds a service reach the service object itself.
 */
package com.elvelix.dj.remix.house;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the playback and cache services hand to the screens that bind them.
 */
public class ServiceBinder extends Binder {
	/** Its get() is the bound service, as long as it lives. */
	public final WeakReference<Service> serviceReference;

	public ServiceBinder(Service service) {
		// A weak reference doesn't keep the service from being collected; after that, get()
		// returns null, so callers must check it.
		serviceReference = new WeakReference<Service>(service);
	}
}
