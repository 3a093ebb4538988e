/*
 * Records that a quoter discarded an RFQ and, when the message asks for it, cancels the whole RFQ.
 * doTransactionalAction runs inside the transaction set up by AbstractQuoterRFQCommand. It always
 * notifies the quoter and adds the sender to the RFQ's discarded quoters. With triggerRFQDestroy
 * set, it also cancels orders, notifies quoters, removes the RFQ from the book, drops its
 * expirations, cancels quotes and reports to the requester.
 */
package com.ixvalio.st.rfqengine.commands;

import com.ixvalio.messages.fields.DateField;
import com.ixvalio.messages.fields.RFQExecType;
import com.ixvalio.messages.fields.RFQStatus;
import com.ixvalio.messages.structures.DiscardQuoteRequest;
import com.ixvalio.st.expiration.ExpirationManager;
import com.ixvalio.util.DateUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command to notify a quoter that an action occurred
 *
 */
public class DiscardQuoteRequestCommand extends AbstractQuoterRFQCommand<DiscardQuoteRequest> {

    private static final String NAME = "DiscardQuoteRequestCommand";

    protected static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * @see com.ixvalio.st.commands.Command#getName()
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * DiscardQuoteRequestCommand constructor
     *
     * @param msg
     */
    public DiscardQuoteRequestCommand(DiscardQuoteRequest msg) {
        super(msg);
    }

    @Override
    protected void doTransactionalAction() throws Exception {
        // The quoter is notified with status DISCARDED before the sender joins the discarded
        // quoters list.
        this.notifyQuoterAction(RFQStatus.DISCARDED(), RFQExecType.OK(), message.getReason());
        this.rfq.addDiscardedQuoter(message.getMessageRouting().getSenderSubID());


        // Only a discard that asks for it cancels the RFQ for everyone; otherwise only this quoter
        // is marked as discarded.
        if (message.getTriggerRFQDestroy()) {
            DateField now = DateField.createDateField(DateUtil.currentTimeMillisFromNanoTime());
            this.rfq.setRFQStatus(RFQStatus.CANCELED());

            // Cancel orders for RFQ
            RFQHelper.cancelOrders(this.rfq, this.quoteBook, transaction, now);

            // A null reason becomes an empty string in the status text.
            RFQHelper.notifyQuotersOfRFQStatus(message.getMessageRouting().getSenderSubID(), rfq, userCompatibilityProvider, usersManager, transaction, "Cancel triggered by discard : " + (message.getReason() == null ? "" : message.getReason()), this.rfq.getComments(), RFQExecType.QUOTER_DISCARD());

            this.rfq.setTimeStamp(now);
            this.rfqBook.removeRfq(this.rfq);

            // remove RFQ expiration and RFQ proposed price expiration
            ExpirationManager.getInstance().remove(this.rfq.getRequestForQuoteExpirable());
            ExpirationManager.getInstance().remove(this.rfq.getProposedPriceExpirable());

            // Cancel quotes for RFQ
            RFQHelper.cancelQuotes(this.rfq, this.quoteBook, transaction, now);

            // The report's user ID comes from the discarding quoter's sender ID, with exec type
            // QUOTER_DISCARD and the discard reason.
            this.sendRFQReportToRequester(message.getMessageRouting().getSenderSubID(), RFQExecType.QUOTER_DISCARD(), message.getReason());
        }

    }

    @Override
    protected Logger getLog() {
        return log;
    }

}
