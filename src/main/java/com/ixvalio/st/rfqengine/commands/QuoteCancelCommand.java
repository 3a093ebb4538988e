/*
 * Handles a quoter's request to cancel one of its quotes on a request for quote. execute first
 * passes the message through an optional enricher, which may replace it. It then resolves the
 * request for quote by RFQID and the quote by sender plus OrigQuoteID, runs the optional message
 * checker, and removes the quote from the request for quote and the quote book inside one
 * persisting transaction. Success sends a quotes snapshot and a CANCELED quote status report.
 * Failures after enrichment go through reject, which sends a REJECTED report to the sender.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QuoteExecType;
import com.ixvalio.messages.fields.QuoteStatus;
import com.ixvalio.messages.structures.QuoteCancel;
import com.ixvalio.messages.structures.QuoteStatusReport;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.rfq.stm.datamodel.QuoteImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteCancelCommand extends RFQCommand<QuoteCancel> {
    private final static String NAME = "QuoteCancelCommand";
    private final static Logger log = LoggerFactory.getLogger(NAME);
    /**
     * This monitor measures only the time spent in the enricher call.
     */
    private static final LatencyMonitor messageEnricherRFQLatencyMonitor = Monitor.getLatencyMonitor("MessageEnricher_enrichMessageForRFQProcessingLatency");
    /**
     * This field is cached by getQuote, so a quote is looked up once per command.
     */
    QuoteImpl quote;

    public QuoteCancelCommand(QuoteCancel msg) {
        super(msg);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void execute() {
    	// Enrichment runs only when an enricher is configured. A null result, a changed codec type
    	// or an invalid enriched message ends the command with only a log line, and no report is
    	// sent to the quoter.
    	if (messageEnricher != null) {
    		Message enrichedMsg = null;
    		// enrich the message
    		messageEnricherRFQLatencyMonitor.start();
    		try {
    			enrichedMsg = messageEnricher.enrichMessageForRFQ(getMessage(), rfq);			
    		} finally {
    			messageEnricherRFQLatencyMonitor.stop();
    		}

    		if(enrichedMsg == null){
    			log.warn("Enriched message is null. It will be ignored.");
    			return ;
    		}

    		// see if it can still be treated as a QuoteCancel:
    		if(enrichedMsg.getCodecType() != QuoteCancel.CODEC_TYPE){
    			log.warn("Enriched essage must be of type QuoteCancel. This message will be ignored: '" + enrichedMsg + "'");
    			return ;
    		}

    		// check that the message is valid:
    		String errMsg = null;
    		// checkMessage returns null for a valid message and otherwise returns the reason text.
    		if( (errMsg = checkMessage(enrichedMsg)) !=null ){
    			log.error("Enriched message is NOT valid (hence will be ignored) for the following reason: '"+ errMsg+"' " + enrichedMsg);
    			return ;
    		}

    		// ok, replace the old message with the enriched one:
    		setMessage((QuoteCancel) enrichedMsg);
    	}

        // This call resolves the request for quote and caches it in rfq, which every later step
        // relies on.
        if (getRequestForQuote() == null) {
            reject("Unable to find RFQ with RFQID "+getRFQID());
            return;
        }
        
        // The quote is looked up by the sender's sub ID together with OrigQuoteID, so a quoter can
        // only reach its own quotes.
        if (getQuote()==null) {
            reject("Could not retrieve quote to cancel, provided OrigQuoteID="+message.getOrigQuoteID());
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

        transaction.beginPersistingTransaction();
        try {
            rfq.removeQuoteImpl(quote, true);

            // The version is bumped before writeRFQ, so the persisted request for quote carries
            // the new version ID.
            rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
            rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
                    
            transaction.writeRFQ(rfq);
            quoteBook.removeQuote(quote);
            RFQHelper.sendQuotesSnapshot(rfq, userCompatibilityProvider, usersManager, transaction);
            // The report is built from the cached quote, so it still carries the prices and
            // quantities of the quote that was just removed.
            sendQuoteStatusReport(QuoteExecType.CANCELED(), QuoteStatus.CANCELED());
            transaction.commitPersistingTransaction();
        } catch(Throwable e){
            log.error("Cannot cancel RFQ. ", e);
            transaction.rollbackPersistingTransaction();
            reject("Cannot cancel RFQ. " + e.getMessage());
        }
    }

    /**
     * The report is addressed to the sender of the cancel message and echoes the cancelled quote's
     * client, prices and quantities.
     */
    private void sendQuoteStatusReport(QuoteExecType quoteExecType, QuoteStatus quoteStatus) {
        QuoteStatusReport qsr = STMessageFactory.newQuoteStatusReport(message.getSecurityDefinition(), message.getQuoteID(), message.getRFQID(), quoteExecType, quoteStatus);
        qsr.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        qsr.setOrigQuoteID(message.getOrigQuoteID());
        qsr.setClient(quote.getClient());
        qsr.setOfferPrice(quote.getOfferPrice());
        qsr.setOfferQuantity(quote.getOfferQuantity());
        qsr.setBidPrice(quote.getBidPrice());
        qsr.setBidQuantity(quote.getBidQuantity());
        transaction.sendMessage(qsr);
    }

    @Override
    public void reject(String text) {
        commandRejected = true;
        // A rejected cancel is reported with status NEW, and with the rejection reason in the text
        // field.
        QuoteStatusReport qsr = STMessageFactory.newQuoteStatusReport(message.getSecurityDefinition(), message.getQuoteID(), message.getRFQID(), QuoteExecType.REJECTED(), QuoteStatus.NEW());
        qsr.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        qsr.setOrigQuoteID(message.getOrigQuoteID());
        qsr.setText(text);
        transaction.sendMessage(qsr);
    }

    @Override
    public RequestForQuote getRequestForQuote() {
        // The lookup is lazy and happens once. If the message has no RFQID, rfq stays null and
        // execute rejects the command.
        if (rfq == null) {
            rfqID = getMessage().getRFQID();
            if (rfqID != null) {
                rfq = rfqBook.getRfq(rfqID);
            }
        }
        return rfq;
    }

    public QuoteImpl getQuote() {
        // getQuote dereferences rfq without a null check, so it relies on getRequestForQuote
        // having found the request for quote, as execute ensures before calling it.
        if (quote == null){
            getRequestForQuote();
            quote = rfq.getQuoteByOwnerAndQuoteID(getMessageRouting().getSenderSubID(), getMessage().getOrigQuoteID());
        }
        return quote;
    }

	@Override
	protected Logger getLog() {
		return log;
	}

}
