package com.ixvalio.ibus.replication;

/**
 * Notified when the node is synchronized.
 */
public interface SynchronizationListener {

	/**
	 * Takes no argument: only the fact of synchronization is passed.
	 */
	void onSynchronization();
}
