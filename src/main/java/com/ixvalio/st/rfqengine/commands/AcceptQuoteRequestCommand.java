/*
 * Handles a quoter's accept message: after the inherited checks, its transactional step reports
 * ACCEPTED, with the text "Quoter accepts", to the requester and to eligible quoters.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.structures.AcceptQuoteRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptQuoteRequestCommand extends AbstractQuoterRFQCommand<AcceptQuoteRequest> {

    private static final String NAME = "AcceptQuoteRequestCommand";
    /**
     * The logger is named by the command name string, not by the class.
     */
    protected static final Logger log = LoggerFactory.getLogger(NAME);
    @Override
    public String getName() {
        return NAME;
    }
    
    public AcceptQuoteRequestCommand (AcceptQuoteRequest message) {
        super(message);
    }
    
    @Override
    protected void doTransactionalAction() {
    	notifyQuoterAction(RFQStatus.ACCEPTED(), RFQExecType.OK(), "Quoter accepts");
    }
    
    @Override
    protected Logger getLog() {
        return log;
    }
}
