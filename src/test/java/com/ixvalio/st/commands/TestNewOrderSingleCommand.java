/*
 * Test command for NewOrderSingle messages that records lock and rejection activity in static
 * AtomInteger counters shared by every instance. Its behavior comes from constructor flags.
 * Skipped or refused sets the execCode, success decides whether execute commits or rolls back and
 * rejects, and an optional latch is counted down on success. Tests call resetLockCounters between
 * runs because the counters outlive any single command.
 */
package com.ixvalio.st.commands;

import com.ixvalio.messages.structures.NewOrderSingle;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestNewOrderSingleCommand extends MessageCommand<NewOrderSingle>{

	private static final String NAME = "TestNewOrderSingleCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);
    /**
     * Static, so every instance and every test in the JVM adds to the same counters until they are
     * reset or replaced.
     */
    private static AtomicInteger acquiredLockCount = new AtomicInteger(0);
    private static AtomicInteger releasedLockCount = new AtomicInteger(0);
    private static AtomicInteger rejectedCount = new AtomicInteger(0);

	private final CountDownLatch latch;
	
	private final boolean success;
	private final boolean skipped;
	private final boolean refused;
	
	public TestNewOrderSingleCommand(NewOrderSingle message, CountDownLatch latch, boolean success, boolean skipped, boolean refused) {
		super(message);
		this.latch = latch;
		this.success = success;
		this.skipped = skipped;
		// Chooses execCode in priority order SKIPPED, then REFUSED, then ACCEPTED. With skipped
		// and refused both true the result is SKIPPED.
		this.refused = refused;
		//overwritting execCode
		if (skipped)
			execCode = CommandStatus.SKIPPED;
		else if (refused)
			execCode = CommandStatus.REFUSED;
		else
			execCode = CommandStatus.ACCEPTED;
	}

	@Override
	protected void acquireLocks() {
		getAcquiredLockCount().incrementAndGet();
	}

	@Override
	protected void execute() {
		// With success false, the thrown exception is caught, the transaction is rolled back and
		// reject raises rejectedCount by one. The latch is not counted down in that case.
		transaction.beginPersistingTransaction();
		try {
			if (!success)
				throw new RuntimeException("Error");
			if (latch != null)
				latch.countDown();
			transaction.commitPersistingTransaction();
		} catch (Throwable e) {
			transaction.rollbackPersistingTransaction();
			reject("Cannot accept RFQ. " + e.getMessage());
		}
	}

	@Override
	protected void releaseLocks() {
		getReleasedLockCount().decrementAndGet();
	}
	
	/**
	 * Marks the command as rejected and counts the rejection instead of sending anything.
	 */
	@Override 
	public void reject(Throwable e) {
		commandRejected = true;
		rejectedCount.incrementAndGet();
	}

	/**
	 * Same effect as the Throwable overload; the reason text built by execute is discarded.
	 */
	@Override 
	public void reject(String s) {
		commandRejected = true;
		rejectedCount.incrementAndGet();
	}

	/**
	 * Replaces the shared counter for all instances, not just this one.
	 */
	public void setAcquiredLockCount(AtomicInteger acquiredLockCount) {
	    TestNewOrderSingleCommand.acquiredLockCount = acquiredLockCount;
	}

	public AtomicInteger getAcquiredLockCount() {
	    return acquiredLockCount;
	}

	public void setReleasedLockCount(AtomicInteger releasedLockCount) {
	    TestNewOrderSingleCommand.releasedLockCount = releasedLockCount;
	}

	public AtomicInteger getReleasedLockCount() {
	    return releasedLockCount;
	}

	public AtomicInteger getRejectedCount() {
		return rejectedCount;
	}

	@Override
	public boolean isSkipped() {
		return skipped;
	}

	@Override
	public boolean isRefused() {
		return refused;
	}
	
	public static void setRejectedCount(AtomicInteger rejectedCount) {
		TestNewOrderSingleCommand.rejectedCount = rejectedCount;
	}

	/**
	 * Resets the counters in place, so references tests already obtained through the getters stay
	 * valid.
	 */
	public static void resetLockCounters() {
		acquiredLockCount.set(0);
		releasedLockCount.set(0);
		rejectedCount.set(0);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected Logger getLog() {
		return log;
	}
}
