package com.ixvalio.ibus.store;

/**
 * Notified of the persistence state.
 */
public interface PersistenceListener {

	void onPersistenceFailure();

	void onPersistenceRecovery();

	void onPersistenceReady();
}
