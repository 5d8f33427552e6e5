/*
 * Ties a binder to one service class while passing only a weak reference to that service upward.
 */
package com.ralvezo.onedirectionmusic.app;

import android.app.Service;

import java.lang.ref.WeakReference;

/**
 * The ServiceBinder of one service type: its reference is typed to T.
 */
public class LocalBinder<T extends Service> extends ServiceBinder {

	public LocalBinder(T service) {

		super(new WeakReference<T>(service));
	}
}
