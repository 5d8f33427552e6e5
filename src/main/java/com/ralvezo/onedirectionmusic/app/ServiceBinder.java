/*
 * Carries a weak reference to a local service inside the Binder that a bind hands to its client.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. A client casts the IBinder it receives to this class
 * and takes the service from serviceReference, which is weak so the binder does not keep a destroyed
 * service alive.
 */
public class ServiceBinder extends Binder {

	/**
	 * get() can return null once the service has been collected, so a client checks for that
	 * before using it.
	 */
	public final WeakReference<? extends Service> serviceReference;

	public ServiceBinder(WeakReference<? extends Service> serviceReference) {

		this.serviceReference = serviceReference;
	}
}
