package com.ixvalio.ibus.store.stamp;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;

/**
 * Binds execution group locks to the replication session they are rebuilt from.
 */
public interface ReplicationSessionProvider {

	/**
	 * Binds the lock to the replication session of the given source.
	 */
	void assignExecutionGroupLock(ExecutionGroupLock executionGroupLock, Integer sourceID);

	/**
	 * Undoes the binding made by assignExecutionGroupLock.
	 */
	void unassignExecutionGroupLock(ExecutionGroupLock executionGroupLock);
}
