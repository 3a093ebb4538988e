/*
 * Base for commands that carry a quoter's message about an existing RFQ. execute() may first
 * enrich and re-check the message. It then finds the RFQ by the message's RFQ ID and runs the
 * optional checks and the quoter checks. Inside a persisting transaction it updates the RFQ's
 * version, copies the message's custom fields onto it, runs the subclass's doTransactionalAction
 * and writes the RFQ. A failed check or a thrown error is answered with a KO report to the sender
 * through reject; a null or invalid enriched message is only logged. Subclasses call
 * notifyQuoterAction to report to the requester and to eligible quoters.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.QuoterMessage;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.orchestrator.RFQMessagesBuilder;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractQuoterRFQCommand<T extends QuoterMessage> extends RFQCommand<T> {

	private static final Logger log = LoggerFactory.getLogger(AbstractQuoterRFQCommand.class);
	
	private static final LatencyMonitor messageEnricherRFQLatencyMonitor = 
			Monitor.getLatencyMonitor("MessageEnricher_enrichMessageForRFQProcessingLatency");
	
	
	public AbstractQuoterRFQCommand(T message) {
		super(message);
	}

	@Override
	public RequestForQuote getRequestForQuote() {
		// The RFQ is looked up once and then cached; if the message has no RFQ ID, rfq stays null
		// and the lookup runs again on the next call.
		if (rfq == null) {
			rfqID = message.getRFQID();
			if (rfqID != null)
				rfq = rfqBook.getRfq(rfqID);
		}
		return rfq;
	}

	
	@Override
	public void reject(String text) {
		commandRejected = true;
        // The report status is null when no RFQ was found; the KO report is routed back to the
        // sender sub-ID of the incoming message.
        RFQReport msg = RFQMessagesBuilder.buildRFQReportForQuoter(message, rfq == null ? null : rfq.getRFQStatus(), RFQExecType.KO(), text);
        msg.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        transaction.sendMessage(msg);
	}


	

	
	/**
	 * Send a RFQReport to the requester according to <code>status</code> and <code>text</code> (and to <code>execType</code> for quoters).
	 * Send also a RFQReport to all quoters (according to the distrib).
	 * @param status
	 * @param execType
	 * @param text
	 */
	protected void notifyQuoterAction(RFQStatus status, RFQExecType execType, String text) {
	    // send the rfq report to the requester
	    RFQReport msg = RFQMessagesBuilder.buildRFQReportForRequester(rfq, message.getMessageRouting().getSenderSubID(), message.getClient(), status, RFQExecType.OK(), text);
	    transaction.sendMessage(msg);
	    

	   // send the rfq report to all connected, non-LP quoters allowed to trade with the requester
		List<UserID> prunedDistrib = RFQHelper.getExpandedDistrib(rfq.getDistrib(), rfq.getRequester().getUserID());
        for (UserID target: prunedDistrib) { 
        	if (usersManager.isConnected(target) && (!usersManager.isLP(target)) && userCompatibilityProvider.canTrade(rfq.getRequester().getUserID(), null, target, null, rfq.getSecurityDefinition())) {
        		RFQReport rr = RFQMessagesBuilder.buildRFQReportForQuoter(message, status, execType, text);
        		rr.setClientRFQID(rfq.getClientRFQID());
        		rr.getMessageRouting().setTargetSubID(target);
        		// Custom fields are copied from the RFQ first and then from the message, so where
        		// both have the same tag the message's value is written last.
        		rr.copyCustomFieldsFrom(rfq);
        		rr.copyCustomFieldsFrom(message);
        		transaction.sendMessage(rr);
        	}
        }	
	}
	
	@Override
	protected void execute() {
		if (getLog().isDebugEnabled()) getLog().debug(getName() + " : start execution");
		
		if (messageEnricher != null) {
			Message enriched = null;
			messageEnricherRFQLatencyMonitor.start();
			try {
				// The timer stops in finally, so an enricher that throws still has its latency
				// recorded; the exception then leaves execute.
				enriched = messageEnricher.enrichMessageForRFQ(getMessage(), rfq);
			} finally {
				messageEnricherRFQLatencyMonitor.stop();
			}
			
			// A null or invalid enriched message is dropped with only a log entry; no reject is
			// sent to the quoter.
			if (enriched == null) {
				log.warn("Enriched message is null. It will be ignored.");
				return;
			}
			
			String eReason = null;
			if ((eReason = checkMessage(enriched)) != null) {
				log.error("Enriched message is NOT valid (hence will be ignored) for the following reason: '" + eReason + "'");
				return;
			}
			
			// Unchecked cast; from here on, every step works on the enriched message.
			setMessage((T) enriched);
		}
		
		
		// A missing RFQ is rejected with a report to the sender, unlike a failed enrichment, which
		// is only logged.
		if (getRequestForQuote() == null) {
			reject("Unable to find RFQ with RFQID " + getRFQID());
			return;
		}
		
		if (messageCheckingProvider != null) {
			String reason = null;
			messageCheckingRFQLatencyMonitor.start();
			try {
				// The cast requires every message that reaches this point to also be a
				// SecurityMessage.
				reason = messageCheckingProvider.checkMessageForRFQ(rfq, (SecurityMessage) getMessage());
			} finally {
				messageCheckingRFQLatencyMonitor.stop();
			}
			if (reason != null) {
				reject(reason);
				return;
			}
		}

		String reason = checkQuoterMessage();
		if (reason != null) {
			reject(reason);
			return;
		}
		

		// Everything up to the commit runs in one persisting transaction; any Throwable rolls it
		// back.
		transaction.beginPersistingTransaction();

		try {

			// set the new versionID for the RequestForQuote unless it already belongs to a transaction
			if (((TransactionalObject)rfq).getTransaction() == null) {
				rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
				rfq.getFailoverData().setVersionID(transactionalStore.getNextRequestForQuoteID());
			}
			
			rfq.copyCustomFieldsFrom(message);
			doTransactionalAction();
			transaction.writeRFQ(rfq);

			transaction.commitPersistingTransaction();

		} catch (Throwable e) {
			// Catches every Throwable, errors included, and turns it into a rollback plus a KO
			// report that carries the exception's message.
			getLog().error("Cannot process quoter message on RFQ. "+message, e);
			transaction.rollbackPersistingTransaction();
			reject("Cannot process quoter message on RFQ. "+e.getMessage());
		}
	}

	
	protected String checkQuoterMessage() {
		// The sender must first be in the distribution, and that check's reason is returned if it
		// fails; the sender must then pass the allowed-quoter rule. A null return means both
		// checks passed.
		String reason = isQuoterInDistrib(message.getMessageRouting().getSenderSubID());
		if (reason != null) return reason;
		
		if (!RFQHelper.isAllowedQuoter(rfq, message.getMessageRouting().getSenderSubID())) {
			return "Quoter is not allowed to perform this action";
		}
		return null;
	}

	
	/**
	 * Runs inside the persisting transaction after the custom fields are copied and before the RFQ
	 * is written; throwing rolls back and rejects.
	 */
	protected abstract void doTransactionalAction() throws Exception;
}
