package com.mivorio.dev710560.app757509;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder
{
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service)
	{
		serviceRef = new WeakReference<S>(service);
	}
}
