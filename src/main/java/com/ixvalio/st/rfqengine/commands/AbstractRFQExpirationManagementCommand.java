/*
 * Base for commands that manage an RFQ's expiry by its ID: it looks up the RFQ in the shared RFQ
 * book and brackets execution with the execution group lock.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.fields.RFQID;
import com.ixvalio.st.commands.Command;
import com.ixvalio.st.rfq.QuoteBook;
import com.ixvalio.st.rfq.RFQRequestForQuoteImpl;

public abstract class AbstractRFQExpirationManagementCommand extends Command {
	
	protected RFQRequestForQuoteImpl rfq;
	protected QuoteBook quoteBook;
	private final RFQID rfqID;
	
	public AbstractRFQExpirationManagementCommand(RFQID rfqID, QuoteBook quoteBook) {
		this.rfqID = rfqID;
		this.quoteBook = quoteBook;
	}
	
	
	protected RFQRequestForQuoteImpl getRequestForQuote() {
		// Stays null while the book has no such RFQ, so each call retries the lookup.
		if (rfq == null) rfq = RFQCommand.rfqBook.getRfq(rfqID);
		return rfq;
	}
	
	@Override
	protected void acquireLocks() {
		executionGroupLock.lock();
	}

	@Override
	protected void releaseLocks() {
		executionGroupLock.unlock();
	}


	public RFQID getRFQID() {
		return rfqID;
	}

}
