/*
 * Cancels every quote owned by one user by building a QuoteCancel message for each and running a
 * QuoteCancelCommand on it. Each quote is handled on its own, so one failure is logged and skipped
 * while the rest go on. deletedQuotes counts only the cancellations whose process call returned.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QuoteID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.QuoteCancel;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.commands.rfq.AbstractRFQCommand;
import com.ixvalio.st.rfq.stm.datamodel.QuoteImpl;
import com.ixvalio.util.UID;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteUserQuotesCommand extends Command {

    private static final String NAME = "DeleteUserQuotesCommand";

    private static final Logger log = LoggerFactory.getLogger(NAME);

    private final UserID ownerID;

    public DeleteUserQuotesCommand(UserID userID) {
        ownerID = userID;
    }
    
    /**
     * Read through getDeletedQuotes after execute. It stays 0 when the user owns no quotes.
     */
    private int deletedQuotes = 0;

    /**
     * Takes no locks itself; each QuoteCancelCommand gets the execution group lock for its own
     * message.
     */
    @Override
    protected void acquireLocks() {
    }

    @Override
    protected void execute() {
        // The quote and RFQ books are static members of RFQCommand, shared across commands.
        Collection<QuoteImpl> quotes = RFQCommand.quoteBook.getQuotesByOwner(ownerID);
        for (QuoteImpl quote : quotes) {
            try {
                // If the quote's RFQ is gone, getRfq gives null and the exception is caught below,
                // skipping that quote.
                SecurityDefinition secDef = RFQCommand.rfqBook.getRfq(quote.getRFQID()).getSecurityDefinition();
                // Each cancel gets a fresh quote ID from UID.next and targets the existing quote
                // by its ID and RFQ ID.
                QuoteCancel qc = STMessageFactory.newQuoteCancel(secDef, QuoteID.createQuoteID(UID.next()), quote.getQuoteID(), quote.getRFQID());
                // The sender is set to the owner so the cancel runs as if the user sent it.
                qc.getMessageRouting().setSenderSubID(ownerID);
                ExecutionGroupLock executionGroup = AbstractRFQCommand.executionGroupProvider.getExecutionGroup(qc);
                QuoteCancelCommand command = new QuoteCancelCommand(qc);
                command.setExecutionGroupLock(executionGroup);
                command.process();
                deletedQuotes ++;
            } catch (Throwable t) {
                log.error("Error while attempting to cancel quote " + quote 
                        + " - bypassing it and cancelling other quotes for user=" + ownerID, t);
            }
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected void releaseLocks() {
    }
    
    public int getDeletedQuotes() {
        return deletedQuotes;
    }

    @Override
    protected Logger getLog() {
        return log;
    }

}
