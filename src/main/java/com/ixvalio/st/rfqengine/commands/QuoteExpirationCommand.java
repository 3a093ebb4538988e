/*
 * Schedules and carries out the expiry of one quote on an RFQ. The constructor fixes the expiry
 * instant, and getExpiration exposes it to whatever runs expirable commands. expire runs only on
 * an active replication node for a command that has not been canceled. It removes the quote from
 * the RFQ and the quote book, sends a snapshot to quoters and sends an EXPIRED/CANCELED status
 * report to the quote owner, all in one persisting transaction that is rolled back on any
 * Throwable. countdown separately sends countdown notices when the expiration provider allows
 * them.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QuoteExecType;
import com.ixvalio.messages.fields.QuoteStatus;
import com.ixvalio.messages.structures.QuoteExpirationCountdown;
import com.ixvalio.messages.structures.QuoteStatusReport;
import com.ixvalio.orchestrator.MessagesBuilder;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.st.rfq.stm.datamodel.QuoteImpl;
import com.ixvalio.st.usermgt.UsersManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteExpirationCommand extends AbstractExpirableCommand {

	private static final String NAME = "QuoteExpirationCommand";
	
	private static final Logger log = LoggerFactory.getLogger(NAME);
	
	private final QuoteImpl quote;
	private final Date expireDate;

	
	public QuoteExpirationCommand(RFQRequestForQuoteImpl requestForQuote,
			QuoteImpl quote, RFQExpirationProvider rfqExpirationProvider,
			UsersManager usersManager,
			UserCompatibilityProvider compatibilityProvider,
			ReplicationHandler replicationHandler, QuoteBook quoteBook) {
		super(requestForQuote, rfqExpirationProvider, usersManager,
				compatibilityProvider, replicationHandler, quoteBook);
		this.quote = quote;
		// The expire timestamp is read as epoch milliseconds and computed once, so later changes
		// to the quote's timestamp do not move this command's expiry.
		expireDate = new Date(quote.getExpireTimeStamp().getValueAsLong());
		
		if(log.isDebugEnabled())
			log.debug(new StringBuilder("Planning expiration for quote at ").append(expireDate).append(" quote=").append(quote).toString());
	}
	
	@Override
	public Date getExpiration() {
		return expireDate;
	}

	@Override
	public void expire() {
		// An inactive node or a canceled command returns without touching the RFQ, the quote book
		// or isExpired.
		if(!replicationHandler.isActive() || canceled.get())
			return;
		
		log.info(new StringBuilder("Expiring quote ").append(quote.getSystemQuoteID()).append(" for RFQ ").append(rfq.getRFQID()).toString());
		transaction.beginPersistingTransaction();
		try {
			boolean removedOrder = rfq.removeQuoteImpl(quote, false); // Expired quotes get removed from the RFQ
			RFQCommand.quoteBook.removeQuote(quote); // Expired quotes get removed from the quoteBook
			// The snapshot goes out only if the RFQ actually held the quote; the quote book
			// removal and the status report happen either way.
			if(removedOrder) 
				RFQHelper.sendQuotesSnapshot(rfq, userCompatibilityProvider, usersManager, transaction);
			
			
			QuoteStatusReport qsr = STMessageFactory.newQuoteStatusReport(rfq.getSecurityDefinition(), quote.getQuoteID(), quote.getRFQID(), QuoteExecType.EXPIRED(), QuoteStatus.CANCELED());
			qsr.getMessageRouting().setTargetSubID(quote.getOwner());
			qsr.setClient(quote.getClient());
			qsr.setOfferPrice(quote.getOfferPrice());
			qsr.setOfferQuantity(quote.getOfferQuantity());
			qsr.setBidPrice(quote.getBidPrice());
			qsr.setBidQuantity(quote.getBidQuantity());
			qsr.copyCustomFieldsFrom(quote);
			
			transaction.sendMessage(qsr);
			transaction.commitPersistingTransaction();
			// isExpired is set only after a successful commit; after a rollback it stays unset.
			isExpired.set(true);
		} catch (Throwable x) {
			log.error(new StringBuilder("Could not expire the Quote ").append(quote).toString(), x);
			transaction.rollbackPersistingTransaction();
		}
	}

	@Override
	public void countdown(int countdownValue) {
		if(!replicationHandler.isActive())
			return;
		// send only if the expiration provider allows it for this quote
		if(rfqExpirationProvider != null && rfqExpirationProvider.shouldSendExpirationMessage(quote, countdownValue, rfq.getRFQID())) {
			QuoteExpirationCountdown message =
				MessagesBuilder.buildQuoteExpirationCountdown(quote, rfq.getSecurityDefinition(), countdownValue);
			message.getMessageRouting().setTargetSubID(quote.getOwner());
			// This is sent through the shared invocation service rather than this command's
			// transaction, so it is not part of any persisting transaction.
			AbstractTransaction.baseInvokationService.sendMessage(message);
		}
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
