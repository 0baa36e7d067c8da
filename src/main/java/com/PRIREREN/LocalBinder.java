package com.PRIREREN;

import android.os.Binder;

// the Binder a bound client gets from onBind
public class LocalBinder<T> extends Binder
{
	private final T service;
	
	public LocalBinder(final T service){ this.service = service; }
	
	public T getService(){ return service; }
}
