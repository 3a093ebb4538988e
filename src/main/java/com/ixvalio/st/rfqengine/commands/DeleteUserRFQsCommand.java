/*
 * Cancels every RFQ owned by one user by running a CancelQuoteRequestCommand for each, as if the
 * user had sent a cancel. For each RFQ it gets the execution group from the injected provider and
 * holds that group's lock around the command. The same lock is handed to the command, and the lock
 * is released in a finally block. A failed RFQ is logged and skipped, and deletedRFQs counts only
 * the RFQs whose command returned.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.executiongroup.ExecutionGroupProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelQuoteRequest;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.rfq.AbstractRFQCommand;
import com.ixvalio.stm.datamodel.RequestForQuoteImpl;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteUserRFQsCommand extends Command {

    private static final String NAME = "DeleteUserRFQsCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    private final UserID ownerID;

    /**
     * Supplies the execution group lock for each RFQ.
     */
    private final ExecutionGroupProvider executionGroupManager;

    public DeleteUserRFQsCommand(ExecutionGroupProvider executionGroupManager, UserID userID) {
        this.ownerID = userID;
        this.executionGroupManager = executionGroupManager;
    }

    /**
     * Read through getDeletedRFQs after execute; it stays 0 when the user owns no RFQs.
     */
    private int deletedRFQs = 0;

    /**
     * Takes no locks itself; locking happens per RFQ inside execute.
     */
    @Override
    protected void acquireLocks() {
    }

    @Override
    protected void execute() {
        if (log.isDebugEnabled()) {
            log.debug("DeleteUserRFQsCommand.execute()");
        }
        // The list comes from the static RFQ book shared through RFQCommand.
        List<? extends RequestForQuoteImpl> rfqs = RFQCommand.rfqBook.getRfqByOwner(ownerID);
        for (RequestForQuote requestForQuote : rfqs) {
            if (log.isDebugEnabled()) {
                log.debug("going to delete remote rfq " + requestForQuote);
            }
            ExecutionGroupLock groupID = executionGroupManager.getExecutionGroup(requestForQuote);
            if (log.isDebugEnabled()) {
                log.debug("grabbed groupid " + groupID + "going to delete remote rfq " + requestForQuote);
            }
            // The lock is taken before the try, so the finally block unlocks only a lock that was
            // actually acquired.
            groupID.lock();
            if (log.isDebugEnabled()) {
                log.debug("grabbed lock on groupid " + groupID + "going to delete remote rfq " + requestForQuote);
            }
            try {
                if (log.isDebugEnabled()) {
                    log.debug("delete remote rfq " + requestForQuote);
                }
                // The cancel carries both the RFQID and the client RFQ ID. Because the RFQID is
                // set, CancelQuoteRequestCommand looks the RFQ up by ID and checks that the owner
                // matches the sender set here.
                CancelQuoteRequest cancelQuoteRequest = STMessageFactory.newCancelQuoteRequest(requestForQuote.getSecurityDefinition());
                cancelQuoteRequest.getMessageRouting().setSenderSubID(ownerID);
                cancelQuoteRequest.setClientRFQID(requestForQuote.getClientRFQID());
                cancelQuoteRequest.setRFQID(requestForQuote.getRFQID());
                cancelQuoteRequest.setText("User disconnected");
                // The command gets the already held group lock.
                AbstractRFQCommand<?> command = new CancelQuoteRequestCommand(cancelQuoteRequest);
                command.setExecutionGroupLock(groupID);
                command.process();
                deletedRFQs ++;
            } catch (Throwable t) {
                log.error("RFQ " + requestForQuote + "could not be destroyed", t);
            } finally {
                // Unlocking in finally frees the group even when the cancel throws.
                groupID.unlock();
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("DeleteUserRFQsCommand.execute() executed");
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void releaseLocks() {
    }
    
    public int getDeletedRFQs() {
        return deletedRFQs;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

}
