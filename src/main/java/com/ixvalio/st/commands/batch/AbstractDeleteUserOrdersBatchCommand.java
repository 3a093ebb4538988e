package com.ixvalio.st.commands.batch;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.st.commands.Command;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base delete user orders batch command.
 */
public abstract class AbstractDeleteUserOrdersBatchCommand extends Command {
    /**
     * Shares one command name and logger with all subclasses.
     */
    private static final String NAME = "DeleteUserOrdersBatchCommand";
    protected static final Logger log = LoggerFactory.getLogger(AbstractDeleteUserOrdersBatchCommand.NAME);

    /** The operator (may be different than owner) */
    protected final UserID operatorID;
    protected final boolean forceDestroy;
    protected final UserID ownerID;
    /**
     * Count of orders deleted, not their IDs, unlike the query-based batch.
     */
    protected int deletedOrders = 0;
    protected String cancelReason;

    public AbstractDeleteUserOrdersBatchCommand(final UserID operatorID, final UserID userID,
            final boolean forceDestroy, final String cancelReason) {
        this.operatorID = operatorID;
        this.ownerID = userID;
        this.forceDestroy = forceDestroy;
        this.cancelReason = cancelReason;
    }

    @Override
    public String getName() {
        return AbstractDeleteUserOrdersBatchCommand.NAME;
    }

    /**
     * Only flags the rejection; nothing is logged or sent back to a requester.
     */
    @Override
    public void reject(final Throwable e) {
        this.commandRejected = true;
    }

    @Override
    public void reject(final String s) {
        this.commandRejected = true;
    }

    @Override
    protected void acquireLocks() {
        // As this command make use of processCommand, it does not need to lock anything
    }

    @Override
    protected void releaseLocks() {
        // As this command make use of processCommand, it does not need to unlock anything
    }

    @Override
    protected Logger getLog() {
        return AbstractDeleteUserOrdersBatchCommand.log;
    }

    /**
     * Reports the running count kept by subclasses.
     */
    public int getDeletedOrders() {
        return this.deletedOrders;
    }
}
