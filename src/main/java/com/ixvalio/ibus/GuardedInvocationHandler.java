/*
 * Serves a dynamic proxy that answers equals, hashCode and toString itself, fails other calls
 * while disabled, and once enabled forwards them to the target with the target's own exceptions.
 */
package com.ixvalio.ibus;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Proxy handler that rejects every call with its message until enable() is called, then forwards
 * calls to the target.
 */
public class GuardedInvocationHandler implements InvocationHandler {

	private final Object target;
	private final String message;
	/**
	 * Volatile so that enable() called on one thread is seen by calls made on others.
	 */
	private volatile boolean enabled;

	public GuardedInvocationHandler(Object target, String message) {
		this.target = target;
		this.message = message;
	}

	public void enable() {
		this.enabled = true;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if ("equals".equals(method.getName())) {
				return proxy == args[0];
			}
			if ("hashCode".equals(method.getName())) {
				return System.identityHashCode(proxy);
			}
			if ("toString".equals(method.getName())) {
				return "Guarded(" + target + ")";
			}
		}
		if (!enabled) {
			throw new IllegalStateException(message);
		}
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			// Rethrows the target's exception unwrapped, so proxy callers see it rather than the
			// reflection wrapper.
			throw e.getTargetException();
		}
	}
}
