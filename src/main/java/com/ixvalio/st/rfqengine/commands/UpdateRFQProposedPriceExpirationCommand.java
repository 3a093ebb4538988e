/*
 * Sets, moves or clears the proposed-price expiration of one RFQ inside a persisting transaction.
 * The constructor chosen decides the mode: a relative TimeOut, an absolute Date, or, when the
 * given one is null, removal. When setting, the date is stored on the RFQ and in its failover
 * data, then the RFQ's existing expirable is rescheduled with ExpirationManager, or a new
 * ProposedPriceExpirationCommand is registered and kept on the RFQ. The RFQ is then written and
 * the transaction committed, and any Throwable rolls it back and rejects the command.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.messages.fields.TimeOut;
import com.ixvalio.st.commands.rfq.AbstractRFQCommand;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.stm.transaction.TransactionalObject;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Updates, installs or removes the proposed price expiration of an RFQ.
 *
 */
public class UpdateRFQProposedPriceExpirationCommand extends AbstractRFQExpirationManagementCommand {
	
	private static final String NAME = "UpdateRFQProposedPriceExpirationCommand";
	
	private static final Logger log = LoggerFactory.getLogger(NAME);
	
	private final TimeOut timeout;
	private final Date date;	

	/**
	 * Leaves date null, so execute computes the expiration from the current time plus this
	 * timeout; a null timeout here makes execute remove the expiration.
	 */
	public UpdateRFQProposedPriceExpirationCommand(RFQID rfqID, QuoteBook quoteBook, TimeOut timeout){
		super(rfqID, quoteBook);
		this.timeout = timeout;
		this.date = null;
	}

	/**
	 * Leaves timeout null, so execute uses this date as given and clears any stored timeout; a
	 * null date makes execute remove the expiration.
	 */
	public UpdateRFQProposedPriceExpirationCommand(RFQID rfqID, QuoteBook quoteBook, Date date){
		super(rfqID, quoteBook);
		this.date = date;
		this.timeout = null;
	}
	
	@Override
	public void execute() {
		// Rejects before any transaction is opened, so nothing needs rolling back on this path.
		if(getRequestForQuote() == null){
			reject("No RFQ found for " + getRFQID());
			return;			
		}
		
		transaction.beginPersistingTransaction();
		try{
			// With no transaction attached to the RFQ, the current version id moves to previous
			// and a fresh id is drawn from the transactional store before any change is made.
			if(((TransactionalObject)rfq).getTransaction() == null){// new rfq
				// save previous version id
				rfq.getFailoverData().setPreviousVersionID(rfq.getFailoverData().getVersionID());
				// save new version id
				rfq.getFailoverData().setVersionID(transaction.getTransactionalStore().getNextRequestForQuoteID());
			}				
			
			if(timeout != null){
				
				//Installing ProposedPriceExpirationCommand	
				final long aTimeout = new Long(timeout.getValue());
				// The timeout value is added to epoch milliseconds, so it is taken as
				// milliseconds: a value of 5000 read at now=1,000,000 gives an expiration at
				// 1,005,000.
				final long finalMilliseconds = System.currentTimeMillis() + aTimeout;
				final Date expirationDate = new Date(finalMilliseconds);
				
				rfq.setProposedPriceExpirationDate(expirationDate);
				rfq.getFailoverData().setRFQProposedPriceExpiration(STMessageFactory.newAbsoluteDate(DateField.createDateField(expirationDate.getTime()), null));
				rfq.setProposedPriceTimeOut(timeout);
				
				//Re-use expiration CMD if it already exists 
				if (rfq.getProposedPriceExpirable() != null) {
					// Reuses the one expirable the RFQ already holds, so at most one
					// proposed-price expiration is scheduled per RFQ.
					ExpirationManager.getInstance().considerNewExpirationTime(rfq.getProposedPriceExpirable(), expirationDate);
				} else {
					final ProposedPriceExpirationCommand cmd = new ProposedPriceExpirationCommand(rfq, AbstractRFQCommand.rfqExpirationProvider, usersManager, RFQCommand.userCompatibilityProvider, RFQCommand.replicationHandler, quoteBook);
					// The new command shares this command's execution group lock.
					cmd.setExecutionGroupLock(executionGroupLock);
					
					//sending the command to the Expiration manager and adding it to the RFQ
					ExpirationManager.getInstance().add(cmd);
					rfq.setProposedPriceExpirable(cmd);
				}
			
			} else if (date != null) {
				
				// An absolute date replaces any earlier relative timeout, so the timeout is
				// cleared before the date is stored.
				rfq.setProposedPriceTimeOut(null);
				rfq.setProposedPriceExpirationDate(date);
				rfq.getFailoverData().setRFQProposedPriceExpiration(STMessageFactory.newAbsoluteDate(DateField.createDateField(date.getTime()), null));
				
				if (rfq.getProposedPriceExpirable() != null) {
					ExpirationManager.getInstance().considerNewExpirationTime(rfq.getProposedPriceExpirable(), date);
				} else {
					final ProposedPriceExpirationCommand cmd = new ProposedPriceExpirationCommand(rfq, AbstractRFQCommand.rfqExpirationProvider, usersManager, RFQCommand.userCompatibilityProvider, RFQCommand.replicationHandler, quoteBook);
					cmd.setExecutionGroupLock(executionGroupLock);
					ExpirationManager.getInstance().add(cmd);
					rfq.setProposedPriceExpirable(cmd);
				}
			} else {
				
				// remove the expiration associated with the RFQ
				rfq.setProposedPriceExpirationDate(null);
				rfq.setProposedPriceTimeOut(null);
				rfq.getFailoverData().setRFQProposedPriceExpiration(null);
				ExpirationManager.getInstance().remove(rfq.getProposedPriceExpirable());
				rfq.setProposedPriceExpirable(null);
			}
			
			
			// The RFQ is written only after all fields and the expiration schedule are updated, so
			// the commit persists the final state.
			transaction.writeRFQ(rfq);
			transaction.commitPersistingTransaction();
			
		}catch(Throwable th){
			// Any failure, including errors thrown by ExpirationManager, rolls back the write and
			// reaches the caller as a rejection rather than an exception.
			transaction.rollbackPersistingTransaction();			
			log.error("Failed to update proposed price expiration for " + this.getRFQID(), th);
			reject("Failed to update proposed price expiration for " + this.getRFQID());
		}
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
