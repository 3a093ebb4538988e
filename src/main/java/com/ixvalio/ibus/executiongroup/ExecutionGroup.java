package com.ixvalio.ibus.executiongroup;

import com.ixvalio.messages.fields.SecurityID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Execution group of one instrument: a reentrant lock that a command waits for at most the group timeout.
 */
public class ExecutionGroup implements ExecutionGroupLock {

	private final SecurityID securityID;
	private final long timeoutMillis;
	/**
	 * Reentrant: the holding thread may lock again and must unlock once per lock.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	public ExecutionGroup(SecurityID securityID, long timeoutMillis) {
		this.securityID = securityID;
		this.timeoutMillis = timeoutMillis;
	}

	public SecurityID getSecurityID() {
		return securityID;
	}

	/**
	 * Waits for the lock at most the group timeout. A timeout or an interruption is an error: the
	 * command cannot run without the lock.
	 */
	@Override
	public void lock() {
		try {
			// Waits at most timeoutMillis; 60000 ms unless the manager was built with another
			// value.
			if (!lock.tryLock(timeoutMillis, TimeUnit.MILLISECONDS)) {
				throw new IllegalStateException("Execution group " + this + " not acquired within " + timeoutMillis + " ms");
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while acquiring execution group " + this, e);
		}
	}

	@Override
	public void unlock() {
		// Only the holding thread may unlock; ReentrantLock throws IllegalMonitorStateException
		// otherwise.
		lock.unlock();
	}

	@Override
	public String toString() {
		// A null security id marks the shared default group.
		return "ExecutionGroup{" + (securityID == null ? "default" : securityID) + "}";
	}
}
