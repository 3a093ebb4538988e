/*
 * Base for commands that act when an RFQ's proposed prices reach their expiration date. Running
 * the command takes the current transaction and the execution group lock in acquireLocks, calls
 * expire() as the body, then releases the lock. sendRFQReport depends on the transaction captured
 * in that first step. Subclasses also get helpers to send countdown messages to the requester and
 * quoters, two checks that sort the proposed prices by their expiry time against the clock, and
 * atomic expired and canceled flags.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.ibus.rfq.RFQExpirationProvider;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQExpirationType;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.RFQExpirationCountdown;
import com.ixvalio.messages.structures.RFQReport;
import com.ixvalio.orchestrator.RFQMessagesBuilder;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.st.replication.ReplicationHandler;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.util.Expirable;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractExpirableCommand extends Command implements Expirable {

	protected final RFQRequestForQuoteImpl rfq;
	protected RFQExpirationProvider rfqExpirationProvider;
	protected UserCompatibilityProvider userCompatibilityProvider;
	protected ReplicationHandler replicationHandler;
	protected QuoteBook quoteBook;
	
	
	protected AtomicBoolean isExpired = new AtomicBoolean(false);
	protected AtomicBoolean canceled = new AtomicBoolean(false);
	
	public AbstractExpirableCommand(RFQRequestForQuoteImpl rfq, RFQExpirationProvider rfqExpirationProvider, UsersManager usersManager, UserCompatibilityProvider userCompatibilityProvider, ReplicationHandler replicationHandler, QuoteBook quoteBook) {
		this.rfq = rfq;
		this.rfqExpirationProvider = rfqExpirationProvider;
		// The users manager goes into a static field of Command, so each construction replaces the
		// manager that every command sees.
		Command.usersManager = usersManager; 
		this.userCompatibilityProvider = userCompatibilityProvider;
		this.replicationHandler = replicationHandler;
		this.quoteBook = quoteBook;
		
	}
	
	@Override
	public Date getExpiration() {
		return rfq.getProposedPriceExpirationDate();
	}

	@Override
	public void lockBeforeExpiration() {
		// Captures the calling thread's current transaction before locking; sendRFQReport sends
		// through this field, so this step must run before any report is sent.
		transaction = AbstractTransaction.getCurrent();
		executionGroupLock.lock();
	}

	@Override
	public void unlockAfterExpiration() {
		executionGroupLock.unlock();
	}

	
	
	protected void sendRFQReport(RFQExecType rfqExecType, String text){
		// The report goes to the RFQ's client with no sender sub-ID and carries the RFQ's current
		// status.
		RFQReport rep = RFQMessagesBuilder.buildRFQReportForRequester(rfq, null, rfq.getClient(), rfq.getRFQStatus(), rfqExecType, text);
		transaction.sendMessage(rep);
	}

	
	@Override
	public boolean isExpired() {
		return isExpired.get();
	}
	
	protected void countdown(int countdownValue, RFQExpirationType expirationType) {
		// No countdown of any kind is sent while the replication handler is inactive.
		if (!replicationHandler.isActive()) return;
		
		// The requester and the quoters are checked separately against the provider; a null
		// provider means nothing is sent to either.
		if (rfqExpirationProvider != null && rfqExpirationProvider.shouldSendExpirationMessageToRequester(rfq, countdownValue, expirationType)) {
			RFQExpirationCountdown rfqExpirationCountdown = RFQMessagesBuilder.buildRFQCountdown(rfq, countdownValue, expirationType);
			rfqExpirationCountdown.getMessageRouting().setTargetSubID(rfq.getRequester().getUserID());
			// Countdowns go out through the shared invocation service, not through the command's
			// captured transaction.
			AbstractTransaction.baseInvokationService.sendMessage(rfqExpirationCountdown);
		}
		if (rfqExpirationProvider != null && rfqExpirationProvider.shouldSendExpirationMessageToQuoters(rfq, countdownValue, expirationType)) {
			List<UserID> prunedDistrib = RFQHelper.getExpandedDistrib(rfq.getDistrib(), rfq.getRequester().getUserID());
            // A new countdown is built for each target because each one carries its own routing
            // target; targets that are not connected are skipped.
            for (UserID target: prunedDistrib) {
            	if (usersManager.isConnected(target)) {
            		RFQExpirationCountdown rfqExpirationCountdown = RFQMessagesBuilder.buildRFQCountdown(rfq, countdownValue, expirationType);
            		rfqExpirationCountdown.getMessageRouting().setTargetSubID(target);
            		AbstractTransaction.baseInvokationService.sendMessage(rfqExpirationCountdown);
            	}
            }
		}
	}
	
	private boolean hasNonZeroPrice(MarketDataEntry e) {
		// A null entry, a null price or a price equal to Price.ZERO all count as having no price.
		return e != null && e.getPrice() != null && !e.getPrice().equals(Price.ZERO);
	}

	
	/*
	 * True if the proposedPriceExpirationDate has value && value > now && there are non-zero proposed prices
	 */
	public boolean hasProposedPriceWithTimeout() {
		Date expir = rfq.getProposedPriceExpirationDate();
		if (expir != null) {
			// An expiry exactly equal to the current time passes this check, and also passes the
			// matching check in hasProposedPriceExpired, so at that instant both methods can
			// return true.
			if (expir.getTime() < System.currentTimeMillis()) return false;
			if (hasNonZeroPrice(rfq.getProposedBid()) || hasNonZeroPrice(rfq.getProposedOffer()))
				return true;
		}
		return false;				
	}
	
	/**
	 * True if the proposedPriceExpirationDate has value && value <= now && there are non-zero proposed prices
	 */
	public boolean hasProposedPriceExpired() {
		Date expir = rfq.getProposedPriceExpirationDate();
		if (expir != null) {
			// With a null expiry date, or with no non-zero bid or offer, both this method and
			// hasProposedPriceWithTimeout return false.
			if (expir.getTime() > System.currentTimeMillis()) return false;
			if (hasNonZeroPrice(rfq.getProposedBid()) || hasNonZeroPrice(rfq.getProposedOffer()))
				return true;
		}
		return false;				
	}
	
	@Override
	protected void execute() {
		expire();
	}

	@Override
	protected void acquireLocks() {
		lockBeforeExpiration();
	}
	
	@Override
	protected void releaseLocks() {
		unlockAfterExpiration();
	}

	/**
	 * This only sets the flag; nothing in this class reads it.
	 */
	public void setCanceled(boolean canceled) {
		this.canceled.set(canceled);
	}

	
}
