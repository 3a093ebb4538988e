package com.ixvalio.ibus.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells persistence listeners when persistence fails, recovers or is ready. The notifier in use is a process-wide instance, absent until a store installs one.
 */
public class PersistenceNotifier {

	/**
	 * Null until setInstance is called, so callers of getInstance must allow for null.
	 */
	private static volatile PersistenceNotifier instance;

	/**
	 * Copy-on-write: a fire iterates a snapshot, so a listener added during a fire is only called
	 * from the next fire on.
	 */
	private final List<PersistenceListener> listeners = new CopyOnWriteArrayList<PersistenceListener>();

	public static PersistenceNotifier getInstance() {
		return instance;
	}

	public static void setInstance(PersistenceNotifier notifier) {
		instance = notifier;
	}

	public void addPersistenceListener(PersistenceListener listener) {
		// No duplicate check: a listener added twice is called twice.
		listeners.add(listener);
	}

	public void firePersistenceFailure() {
		// A listener exception stops the loop and reaches the caller; the remaining listeners are
		// not told.
		for (PersistenceListener listener : listeners) {
			listener.onPersistenceFailure();
		}
	}

	public void firePersistenceRecovery() {
		for (PersistenceListener listener : listeners) {
			listener.onPersistenceRecovery();
		}
	}

	public void firePersistenceReady() {
		for (PersistenceListener listener : listeners) {
			listener.onPersistenceReady();
		}
	}
}
