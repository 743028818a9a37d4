package com.valdaZa;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the app's services return from onBind. Clients in the same process read the
 * service from it. The reference is weak, so a binder kept by a client does not keep a destroyed
 * service alive, and serviceRef.get() may return null.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		this.serviceRef = new WeakReference<T>(service);
	}
}
