/*
 * Lets a client bound in the same process call the service object directly through getService.
 */
package com.lorrolia.djopusremixviral;

import android.os.Binder;

/**
 * Binder for a service bound from within this process; it hands back the service itself.
 */
public class LocalServiceBinder<T> extends Binder {
	private final T service;

	public LocalServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
