/*
 * Handles a quoter claiming an RFQ: it notifies the quoter with status MINE and records the sender
 * as the RFQ's authorized quoter, inside the transaction run by AbstractQuoterRFQCommand.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.structures.MineQuoteRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to notify a quoter that an action occurred
 *
 */
public class MineQuoteRequestCommand extends AbstractQuoterRFQCommand<MineQuoteRequest> {

    private static final String NAME = "MineQuoteRequestCommand";

    protected static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * @see com.ixvalio.st.commands.Command#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * MineQuoteRequestCommand constructor
     *
     * @param msg
     */
    public MineQuoteRequestCommand(MineQuoteRequest msg) {
        super(msg);
    }

    @Override
    protected void doTransactionalAction() {
        this.notifyQuoterAction(RFQStatus.MINE(), RFQExecType.OK(), "Quoter books");
        // The sender becomes the authorized quoter and replaces any quoter set before.
        this.rfq.setAuthorizedQuoter(message.getMessageRouting().getSenderSubID());
    }

    @Override
    protected Logger getLog() {
        return log;
    }

}
