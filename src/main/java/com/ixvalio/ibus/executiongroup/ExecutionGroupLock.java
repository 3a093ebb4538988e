package com.ixvalio.ibus.executiongroup;

/**
 * Lock of an execution group: commands hold it while they work on the objects of the group.
 */
public interface ExecutionGroupLock {

	/**
	 * Each lock must be matched by one unlock, on the same thread for instrument groups.
	 */
	void lock();

	void unlock();
}
