package com.ixvalio.util;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link EventSupport} that notifies its listeners asynchronously, in call order, on one
 * dedicated thread. Calls through the multicaster return at once (with a default value for
 * non-void methods).
 */
public class ThreadedEventSupport<L> extends EventSupport<L> {

	private final Logger log;
	private final ExecutorService executor;

	public ThreadedEventSupport(Class<L> listenerClass, boolean stopOnError, String loggerName, String threadName) {
		super(listenerClass, stopOnError);
		this.log = LoggerFactory.getLogger(loggerName);
		// One thread keeps notifications in call order. It is a daemon and does not keep the JVM
		// alive.
		this.executor = Executors.newSingleThreadExecutor(new STTPThreadFactory(threadName));
	}

	@Override
	protected Object dispatch(final Method method, final Object[] args) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// stopOnError only skips the remaining listeners of this one event. The
					// throwable is then logged.
					notifyListeners(method, args);
				} catch (Throwable t) {
					log.error("Asynchronous notification " + method.getName() + " failed", t);
				}
			}
		});
		// Returned before any listener runs, so boolean methods always give false and others zero
		// or null.
		return defaultValue(method.getReturnType());
	}
}
