/*
 * Clears the proposed bid and offer prices of a request for quote once its proposed-price
 * expiration date arrives. The constructor hands the quote request and its collaborators to the
 * expirable base class, and getExpiration supplies the date being tracked. expire does its work
 * inside one persisting transaction: it advances the failover version, wipes the proposed-price
 * fields, sends a timeout report and quoter notifications, and writes the quote request back.
 * countdown delegates to the base class, tagged with the proposed-price expiration type.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.stm.transaction.TransactionalObject;
import com.ixvalio.util.DateUtil;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The goal is to cancel the proposed price of the specified
 * {@link RFQRequestForQuoteImpl} at expiration time.
 */
public class ProposedPriceExpirationCommand extends AbstractExpirableCommand {
		
    private final static String NAME = "ProposedPriceExpirationCommand";
    private final static Logger log = LoggerFactory.getLogger(NAME);
    
    public ProposedPriceExpirationCommand(RFQRequestForQuoteImpl requestForQuote, RFQExpirationProvider rfqExpirationProvider, UsersManager usersManager,
            UserCompatibilityProvider userCompatibilityProvider, ReplicationHandler replicationHandler, QuoteBook quotesBook) {
        super(requestForQuote, rfqExpirationProvider, usersManager, userCompatibilityProvider, replicationHandler, quotesBook);
        if (log.isDebugEnabled())
            log.debug("Planning expiration for proposed price at " + getExpiration() + " rfq=" + rfq);
    }

    @Override
    public Date getExpiration() {
        // The date is read live from the quote request rather than copied, and expire sets it to
        // null once the prices are cleared.
        return rfq.getProposedPriceExpirationDate();
    }

    /**
     * Make the proposed price not expirable
     */
    @Override
    public void expire() {
        // Nothing happens, and no transaction is opened, unless replication is active and the
        // command has not been canceled.
        if (replicationHandler.isActive() && !canceled.get()) {
            log.info("Expiring RFQ Proposed Price for " + rfq.getRFQID());
            transaction.beginPersistingTransaction();
            try {
            	// The version IDs are advanced only when the quote request is not already bound to
            	// a transaction: the current version becomes the previous one, and the
            	// transactional store supplies the new one.
            	if (((TransactionalObject)rfq).getTransaction()==null) {
                    rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
                    rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
                }
            	RFQStatus rfqStatus = rfq.getRFQStatus();
                // In a terminal state (canceled, rejected or executed by either side) the fields
                // are left untouched and isExpired stays unset, but the transaction is still
                // committed.
                if (!RFQStatus.CANCELED().equals(rfqStatus) && !RFQStatus.REJECTED().equals(rfqStatus) && 
                    !RFQStatus.EXECUTED_ME().equals(rfqStatus) && !RFQStatus.EXECUTED_OTHER().equals(rfqStatus)) {
                	// Either side may be absent, and only a side that is present has its price
                	// nulled.
                	if (rfq.getProposedBid()!=null)
                		rfq.getProposedBid().setPrice(null);
                	if (rfq.getProposedOffer()!=null)
                		rfq.getProposedOffer().setPrice(null);
                	rfq.setProposedPriceExpirable(null);
                	rfq.setProposedPriceTimeOut(null);
                	rfq.setProposedPriceExpirationDate(null);
                    // The time is captured before the report and notifications go out, but it is
                    // stamped on the quote request only after them.
                    DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
                    sendRFQReport(RFQExecType.PROPOSED_PRICE_TIMEOUT(), "ProposedPrice expired");
                    RFQHelper.notifyQuotersOfRFQStatus(null, rfq, userCompatibilityProvider, usersManager, transaction, "ProposedPrice expired", rfq.getComments(), RFQExecType.PROPOSED_PRICE_TIMEOUT());
                    // The discarded quoters and the authorized quoter are reset only after the
                    // quoters have been notified with the old state.
                    rfq.getDiscardedQuoters().clear();
                    rfq.setAuthorizedQuoter(null);
                    rfq.setTimeStamp(now);
                    transaction.writeRFQ(rfq);
                    // isExpired is set only on the path that actually cleared the proposed price.
                    isExpired.set(true);
                }
                transaction.commitPersistingTransaction();
        	} catch( Throwable t ) {
            	log.error("Could not expire the proposed price for RFQ " + rfq, t);
            	transaction.rollbackPersistingTransaction();
        	}
        }
    }

    @Override
    public void countdown(int matchingsToCannibalize) {
    	// Uses the shared countdown logic, with the proposed-price expiration type identifying
    	// what is counting down.
    	countdown(matchingsToCannibalize, RFQExpirationType.PROPOSED_PRICE());
    }

	@Override
	protected Logger getLog() {
		return log;
	}

    @Override
    public String getName() {
        return NAME;
    }
}
