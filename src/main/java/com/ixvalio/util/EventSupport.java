package com.ixvalio.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the listeners of one listener interface and gives a multicaster: a proxy of that
 * interface whose calls are passed to every registered listener, in registration order. Calls
 * through this class are serialized; a listener failure is logged and the other listeners are
 * still called, unless stopOnError is set, in which case it is rethrown at once.
 */
public class EventSupport<L> {

	private static final Logger log = LoggerFactory.getLogger(EventSupport.class);

	protected final Class<L> listenerClass;
	protected final boolean stopOnError;
	/**
	 * Copy-on-write lets listeners be added or removed during a notification. The loop keeps its
	 * snapshot.
	 */
	protected final List<L> listeners = new CopyOnWriteArrayList<L>();
	private final L multicaster;

	public EventSupport(Class<L> listenerClass, boolean stopOnError) {
		this.listenerClass = listenerClass;
		this.stopOnError = stopOnError;
		this.multicaster = listenerClass.cast(Proxy.newProxyInstance(listenerClass.getClassLoader(),
				new Class<?>[] { listenerClass }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// equals, hashCode and toString are answered by the proxy and never reach
						// the listeners.
						if (method.getDeclaringClass() == Object.class) {
							return invokeObjectMethod(proxy, method, args);
						}
						return dispatch(method, args);
					}
				}));
	}

	public void addListener(L listener) {
		// Null is ignored. A duplicate listener is added again and notified twice.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(L listener) {
		// Removes only the first occurrence.
		listeners.remove(listener);
	}

	public boolean hasListeners() {
		return !listeners.isEmpty();
	}

	public L getListenerMulticaster() {
		return multicaster;
	}

	/** Notifies every listener; returns the last non-null result of a non-void method. */
	protected Object dispatch(Method method, Object[] args) throws Throwable {
		// Locking on this serializes notifications, so listeners of this class need not be
		// reentrant.
		synchronized (this) {
			return notifyListeners(method, args);
		}
	}

	protected final Object notifyListeners(Method method, Object[] args) throws Throwable {
		Object result = null;
		for (L listener : listeners) {
			try {
				Object r = method.invoke(listener, args);
				if (r != null) {
					result = r;
				}
			} catch (InvocationTargetException e) {
				if (stopOnError) {
					// Rethrows the listener's own exception, not the reflective wrapper. Later
					// listeners are not called.
					throw e.getCause();
				}
				log.error("Listener " + listener + " failed on " + method.getName() + " " + Arrays.toString(args),
						e.getCause());
			}
		}
		// A proxy returning null for a primitive return type would throw, so zero or false is
		// returned instead.
		return result != null ? result : defaultValue(method.getReturnType());
	}

	protected static Object defaultValue(Class<?> type) {
		if (!type.isPrimitive() || type == void.class) {
			return null;
		}
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == char.class) {
			return Character.valueOf((char) 0);
		}
		if (type == long.class) {
			return 0L;
		}
		if (type == float.class) {
			return 0f;
		}
		if (type == double.class) {
			return 0d;
		}
		if (type == byte.class) {
			return (byte) 0;
		}
		if (type == short.class) {
			return (short) 0;
		}
		return 0;
	}

	private Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if ("equals".equals(name)) {
			// Equal only to the same proxy instance.
			return proxy == args[0];
		}
		if ("hashCode".equals(name)) {
			return System.identityHashCode(proxy);
		}
		// For example "FooMulticaster[a, b]" for listener interface Foo.
		return listenerClass.getSimpleName() + "Multicaster" + listeners;
	}
}
