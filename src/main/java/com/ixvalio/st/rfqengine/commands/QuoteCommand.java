/*
 * Creates a new quote on a request for quote, or replaces an existing one when OrigQuoteID is set.
 * The constructor refuses messages that lack an RFQID or a QuoteID. execute resolves the request
 * for quote and runs optional message checking, then rejects the quote when a trade ID is pending,
 * the sender is outside the distribution or not allowed, the QuoteID is already used by that
 * sender, or the OrigQuoteID is unknown. Both paths build a QuoteImpl with newQuote and register
 * it on the request for quote, the quote book and the execution group. They schedule its
 * expiration when it has one, and inside one persisting transaction they send an ACCEPTED report,
 * a quotes snapshot and listener notifications. On failure they undo the quote-book and
 * execution-group changes by hand before rolling back and rejecting.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.rfq.QuoteListener;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.QuoteExecType;
import com.ixvalio.messages.fields.QuoteStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.QuoteMessage;
import com.ixvalio.messages.structures.QuoteStatusReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.common.data.utils.STDateUtil;
import com.ixvalio.st.rfq.stm.datamodel.QuoteImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteCommand extends RFQCommand<QuoteMessage> {
    private final static String NAME = "QuoteCommand";
    private final static Logger log = LoggerFactory.getLogger(NAME);

    /**
     * This field holds the quote built by newQuote for the current message and is null until then.
     */
    protected QuoteImpl quote;

    @Override
    protected void checkMessage() {
    	super.checkMessage();
    }
    
    public QuoteCommand(QuoteMessage msg) {
        super(msg);
        // Both checks run independently, so a message missing both fields calls refuseExecution
        // twice.
        if (message.getRFQID() == null)
            refuseExecution("No RFQID provided");
        if (message.getQuoteID() == null)
            refuseExecution("No QuoteID provided");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void execute() {
        if (getRequestForQuote() == null) {
            reject("Unable to find RFQ with RFQID " + getRFQID());
            return;
        }
        
        if (messageCheckingProvider != null) {
        	String reason = null;
        	messageCheckingRFQLatencyMonitor.start();
        	try {
        		reason = messageCheckingProvider.checkMessageForRFQ(rfq, getMessage());
        	} finally {
        		messageCheckingRFQLatencyMonitor.stop();
        	}
        	if (reason != null) {
        		reject(reason);
        		return;
        	}
        }

        // A non-null trade ID means the request for quote is locked awaiting acknowledgment, so no
        // quote may be added or changed.
        if (rfq.getTradeID() != null) {
            reject("RFQ is locked because waiting for acknowledgment");
            return;
        }

        UserID quoterId = message.getMessageRouting().getSenderSubID();
        // isQuoterInDistrib returns null when the sender may quote and a reason string otherwise.
        String reason = isQuoterInDistrib(quoterId);
        if (reason != null) {
            reject(reason);
            return;
        }
        
        if (!RFQHelper.isAllowedQuoter(rfq, quoterId)) {
        	reject("Quoter is not allowed to quote");
        	return;
        }
        
        // The new QuoteID must be unused by this sender even on an update. For example, QuoteID=Q2
        // with OrigQuoteID=Q1 replaces Q1 only if Q2 does not already exist.
        if (rfq.getQuoteByOwnerAndQuoteID(quoterId, message.getQuoteID())!=null) {
            reject("QuoteID="+message.getQuoteID()+" already exists");
            return;
        }

        // A missing OrigQuoteID selects the create path, and a present one selects the replace
        // path.
        if (message.getOrigQuoteID() == null) {
            executeNewQuote();
        }
        else {
            if (rfq.getQuoteByOwnerAndQuoteID(quoterId, message.getOrigQuoteID())==null) {
                reject("QuoteID="+message.getOrigQuoteID()+" does not exist");
                return;
            }
            executeQuoteUpdate();
        }
    }

    @Override
    public void reject(String text) {
        commandRejected = true;
        QuoteStatus quoteStatus;
        // A rejected new quote is reported as CANCELED and a rejected update as NEW, and the
        // OrigQuoteID and client from the message are echoed back.
        if (message.getOrigQuoteID() == null)
            quoteStatus = QuoteStatus.CANCELED();
        else
            quoteStatus = QuoteStatus.NEW();
        QuoteStatusReport qsr = STMessageFactory.newQuoteStatusReport(message.getSecurityDefinition(), message.getQuoteID(), message.getRFQID(), QuoteExecType.REJECTED(), quoteStatus);
        qsr.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        qsr.setOrigQuoteID(message.getOrigQuoteID());
        qsr.setClient(message.getClient());
        qsr.setText(text);
        transaction.sendMessage(qsr);
    }

    private void executeNewQuote() {
        transaction.beginPersistingTransaction();
        try {
            // The quote is built first and then registered in order. If a later step throws, the
            // catch removes it from the quote book and the execution group.
            newQuote();
            rfq.addQuote(quote);
            quoteBook.addQuote(quote);
            executionGroupProvider.add(quote, executionGroupLock);
            // An expiration command is scheduled only for quotes that carry an expire timestamp.
            if (quote.getExpireTimeStamp()!=null)
                RFQHelper.setExpirationCommandForQuote(quote, rfq, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quoteBook, executionGroupLock);
            sendQuoteStatusReport(QuoteExecType.ACCEPTED(), QuoteStatus.NEW());
            RFQHelper.sendQuotesSnapshot(rfq, userCompatibilityProvider, usersManager, transaction);
            notifyQuote();
            transaction.commitPersistingTransaction();
        } catch(Throwable e){
            log.error("Cannot create quote from "+ message, e);
            // Errors during cleanup are swallowed, so the rollback and the rejection are still
            // attempted.
            try {
                quoteBook.removeQuote(quote);
            } catch(Throwable e2){
            }
            try {
                executionGroupProvider.remove(quote, executionGroupLock);
            } catch(Throwable e2){
            }
            transaction.rollbackPersistingTransaction();
            reject("Cannot create quote. "+e.getMessage());
        }
    }

    private void executeQuoteUpdate() {
        transaction.beginPersistingTransaction();
        QuoteImpl origQuote = null;
        try{
            // This lookup repeats the existence check made in execute, this time inside the
            // transaction.
            origQuote = rfq.getQuoteByOwnerAndQuoteID(message.getMessageRouting().getSenderSubID(), message.getOrigQuoteID());
            if (origQuote == null) {
                reject("Cannot update quote, orig quote id not found : "+message.getOrigQuoteID()+" (user="+message.getMessageRouting().getSenderSubID()+")");
                return;
            }
            
            // Any expiration scheduled for the old quote is removed before the old quote is taken
            // off the request for quote, the quote book and the execution group.
            if (origQuote.getExpireTimeStamp()!=null)
                RFQHelper.removeExpirationCommand(origQuote);

            rfq.removeQuoteImpl(origQuote, true);
        	quoteBook.removeQuote(origQuote);
            executionGroupProvider.remove(origQuote, executionGroupLock);
        	
            newQuote();
            rfq.addQuote(quote);
            quoteBook.addQuote(quote);
            executionGroupProvider.add(quote, executionGroupLock);
            
            // Only the update path advances the failover version and writes the request for quote,
            // and both happen after the new quote has been registered.
            rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
            rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
            transaction.writeRFQ(rfq);
            
            // The new quote's expiration is scheduled after the request for quote has been
            // written.
            if (quote.getExpireTimeStamp()!=null)
                RFQHelper.setExpirationCommandForQuote(quote, rfq, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quoteBook, executionGroupLock);

            sendQuoteStatusReport(QuoteExecType.ACCEPTED(), QuoteStatus.NEW());
            RFQHelper.sendQuotesSnapshot(rfq, userCompatibilityProvider, usersManager, transaction);
            notifyQuote();
            transaction.commitPersistingTransaction();
        } catch(Throwable e){
            log.error("Cannot create quote from "+ message, e);
            try {
            	// When the original quote was found, it is put back in the quote book in place of
            	// the new quote.
            	if (origQuote!=null) {
            		quoteBook.removeQuote(quote);
            		quoteBook.addQuote(origQuote);
            	}
            } catch(Throwable e2){
            }
            try {
                executionGroupProvider.remove(quote, executionGroupLock);
            } catch(Throwable e2){
            }
            // The original quote is re-added to the execution group after the new quote has been
            // removed, which mirrors the order of the update.
            try {
                if (origQuote!=null)
                    executionGroupProvider.add(origQuote, executionGroupLock);
            } catch(Throwable e2){
            }
            transaction.rollbackPersistingTransaction();
            reject("Cannot create quote. "+e.getMessage());
        }
    }

    private void sendQuoteStatusReport(QuoteExecType quoteExecType, QuoteStatus quoteStatus) {
        // The security definition comes from the request for quote, while the IDs, owner, prices
        // and custom fields come from the stored quote. OrigQuoteID still comes from the message.
        QuoteStatusReport qsr = STMessageFactory.newQuoteStatusReport(rfq.getSecurityDefinition(), quote.getQuoteID(), quote.getRFQID(), quoteExecType, quoteStatus);
        qsr.getMessageRouting().setTargetSubID(quote.getOwner());
        qsr.setOrigQuoteID(message.getOrigQuoteID());
        qsr.setClient(quote.getClient());
        qsr.setOfferPrice(quote.getOfferPrice());
        qsr.setOfferQuantity(quote.getOfferQuantity());
        qsr.setBidPrice(quote.getBidPrice());
        qsr.setBidQuantity(quote.getBidQuantity());
        qsr.copyCustomFieldsFrom(quote);
        transaction.sendMessage(qsr);
    }

    /**
     * Each call creates a fresh QuoteImpl stamped with wall-clock time. A relative expire
     * timestamp is converted to an absolute one through STDateUtil, and the client is set only
     * when the message carries one.
     */
    private void newQuote() {
        quote = new QuoteImpl();
        quote.setQuoteID(message.getQuoteID());
        quote.setRFQID(getRFQID());
        quote.setOwner(message.getMessageRouting().getSenderSubID());
        if (message.getClient()!=null)
            quote.setClient(message.getClient());
        DateField now = DateField.createDateField(System.currentTimeMillis());
        quote.setTimeStamp(now);
        if (message.getExpireTimeStamp()!=null)
            quote.setExpireTimeStamp(STDateUtil.makeAbsoluteIfRelative(message.getExpireTimeStamp()).getValue());
        quote.setBidPrice(message.getBidPrice());
        quote.setBidQuantity(message.getBidQuantity());
        quote.setOfferPrice(message.getOfferPrice());
        quote.setOfferQuantity(message.getOfferQuantity());
        quote.setAcknowledgeOnTrade(message.getAcknowledgeOnTrade());
        quote.copyCustomFieldsFrom(message);
    }

    private void notifyQuote() {
        // Each listener call is timed separately. An exception from a listener propagates to the
        // caller's catch and fails the whole quote.
        for (QuoteListener quoteListener : quoteListeners) {
        	quoteListenerLatencyMonitor.start();
        	try {
        		quoteListener.onQuote(quote, rfq);
        	} finally {
        		quoteListenerLatencyMonitor.stop();
        	}
        }
    }
    
    /**
     * This monitor is static, so one monitor is shared by all QuoteCommand instances.
     */
    private static final LatencyMonitor quoteListenerLatencyMonitor = Monitor.getLatencyMonitor("QuoteListener_onQuoteProcessingLatency");

    @Override
    public RequestForQuote getRequestForQuote() {
        // The request for quote is resolved lazily from the message's RFQID and cached. A null
        // RFQID leaves rfq null, which makes execute reject the command.
        if (rfq == null) {
            rfqID = message.getRFQID();
            if (rfqID != null) {
                rfq = rfqBook.getRfq(rfqID);
            }
        }
        return rfq;
    }

	@Override
	protected Logger getLog() {
		return log;
	}

}
