/*
 * Handles a request to change a negotiation's state for one instrument. It locks the instrument by
 * its security ID within the current transaction. It passes the security ID, negotiation ID and
 * requested state to the NegotiationController. It then sends a ChangeNegotiationStateReport to
 * the requesting user, carrying the request's CNSReqID and the controller's status. On rejection
 * it instead flags the command rejected and sends a KO report with the reason in a custom field.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.negotiation.NegotiationController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.ChangeNegotiationStateStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.ChangeNegotiationStateReport;
import com.ixvalio.messages.structures.ChangeNegotiationStateRequest;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeNegotiationStateRequestCommand extends UserCommand<ChangeNegotiationStateRequest>
{
    private static final String NAME = "ChangeNegotiationStateRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * Decides the outcome of each change; execute copies the returned status into the report as
     * is.
     */
    protected NegotiationController negotiationController;

    public ChangeNegotiationStateRequestCommand(ChangeNegotiationStateRequest message, NegotiationController negotiationController)
    {
        super(message);
        this.negotiationController = negotiationController;
    }

    @Override
    protected void acquireLocks()
    {
        // The lock is keyed by the security ID, and releaseLocks uses the same key, so the pair
        // always covers one instrument.
        AbstractTransaction.getCurrent().acquireInstrument(message.getSecurityDefinition().getSecurityID());
    }

    @Override
    protected void releaseLocks()
    {
        AbstractTransaction.getCurrent().releaseInstrument(message.getSecurityDefinition().getSecurityID());
    }

    @Override
    protected void execute()
    {
        UserID senderID = message.getMessageRouting().getSenderSubID();
        ChangeNegotiationStateReport report = STMessageFactory.newChangeNegotiationStateReport();
        report.setCNSReqID(message.getCNSReqID());
        // The reply goes to the request's SenderSubID, so it reaches the user who asked.
        report.getMessageRouting().setTargetSubID(senderID);

        final ChangeNegotiationStateStatus status = negotiationController.changeNegotiationState(
               message.getSecurityDefinition().getSecurityID(),
                message.getNegotiationID(),
                message.getNegotiationState());
        report.setStatus(status);
        AbstractTransaction.getCurrent().sendMessage(report);
    }

    private void rejectChangeNegoStateRprt(String reason)
    {
        // Sets the inherited rejected flag before the KO report is built and sent.
        commandRejected = true;
        UserID senderID = message.getMessageRouting().getSenderSubID();
        ChangeNegotiationStateReport rejReport = STMessageFactory.newChangeNegotiationStateReport();

        rejReport.setCNSReqID(message.getCNSReqID());
        rejReport.getMessageRouting().setTargetSubID(senderID);
        // The reason travels as a custom field named Reason, not as a dedicated report field.
        rejReport.setCustomField("Reason", reason);
        rejReport.setStatus(ChangeNegotiationStateStatus.KO());
        AbstractTransaction.getCurrent().sendMessage(rejReport);
    }

    @Override
    public void reject(String reason)
    {
        rejectChangeNegoStateRprt(reason);
    }

    @Override
    public void reject(Throwable e)
    {
        // Only the throwable's message becomes the reason; nothing is logged here.
        reject(e.getMessage());
    }

    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    protected Logger getLog()
    {
        return log;
    }

}
