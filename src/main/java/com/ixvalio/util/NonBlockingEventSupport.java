package com.ixvalio.util;

import java.lang.reflect.Method;

/**
 * {@link EventSupport} whose notifications are not serialized: several threads may notify the
 * listeners at the same time, and listeners may be added or removed meanwhile.
 */
public class NonBlockingEventSupport<L> extends EventSupport<L> {

	public NonBlockingEventSupport(Class<L> listenerClass, boolean stopOnError) {
		super(listenerClass, stopOnError);
	}

	@Override
	protected Object dispatch(Method method, Object[] args) throws Throwable {
		// No lock here, so listeners must tolerate being called from several threads at once.
		return notifyListeners(method, args);
	}
}
