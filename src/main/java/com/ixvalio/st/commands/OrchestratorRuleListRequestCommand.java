/*
 * Replies to an orchestrator rule list request. The request's OrchestratorType picks the order or
 * the RFQ rule provider. That provider's rules for the sender and ORLReqID are returned with
 * status OK in an OrchestratorRuleList addressed to the requesting SenderSubID. Any failure in
 * execute is logged and turned into a KO list that carries the error message as its reason.
 */
package com.ixvalio.st.commands;

import com.ixvalio.ibus.orchestration.OrchestratorRuleListProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.OrchestrationInformation;
import com.ixvalio.messages.structures.OrchestratorRuleList;
import com.ixvalio.messages.structures.OrchestratorRuleListRequest;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrchestratorRuleListRequestCommand extends MessageCommand<OrchestratorRuleListRequest>
{
    private static final String NAME = "OrchestratorRuleListRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    /**
     * Either provider may be null; a null provider gives an OK reply with no rules rather than a
     * rejection.
     */
    private final OrchestratorRuleListProvider orderOrchestratorRuleListProvider;
    private final OrchestratorRuleListProvider rfqOrchestratorRuleListProvider;

    public OrchestratorRuleListRequestCommand(OrchestratorRuleListRequest message, 
            OrchestratorRuleListProvider orderOrchestratorRuleListProvider,
            OrchestratorRuleListProvider rfqOrchestratorRuleListProvider)
    {
        super(message);

        this.orderOrchestratorRuleListProvider = orderOrchestratorRuleListProvider;
        this.rfqOrchestratorRuleListProvider = rfqOrchestratorRuleListProvider;
    }

    @Override
    protected void execute()
    {
        try
        {
            // This is thrown rather than refused, so the catch below turns it into a KO reply.
            if (this.message.getOrchestratorType() == null)
            {
                throw new RuntimeException("Missing OrchestratorType");
            }

            final OrchestratorRuleListProvider provider;
            // '0' selects order orchestration, '1' RFQ orchestration
            switch (this.message.getOrchestratorType().getValue())
            {
            case '0':
                provider = this.orderOrchestratorRuleListProvider;
                break;
            case '1':
                provider = this.rfqOrchestratorRuleListProvider;
                break;
            // Any other value, for example '2', is rejected with a KO reply that names the type.
            default:
                throw new RuntimeException("Unhandled OrchestratorType: " + this.message.getOrchestratorType());
            }

            // There is no null check here; the base class checks refuse a message whose routing or
            // SenderSubID is missing.
            final UserID senderSubID = this.message.getMessageRouting().getSenderSubID();

            final List<OrchestrationInformation> rules;
            if(provider == null)
            {
                rules = Collections.emptyList();
                log.info(new StringBuilder().append("No OrchestratorRuleListProvider defined for OrchestratorType: ").append(this.message.getOrchestratorType()).toString());
            }
            else
            {
                rules = provider.getOrchestrationInformations(senderSubID, this.message.getORLReqID());
                // Calling rules.size() means a provider that returns null throws here, and the
                // request ends in a KO reply.
                log.info(new StringBuilder().append(provider.getClass().getSimpleName()).append(" returned ").append(rules.size()).append(" rule(s): ").append(rules).toString());
            }
            
            final OrchestratorRuleList orl = STMessageFactory.newOrchestratorRuleList();
            orl.setORLReqID(this.message.getORLReqID());
            orl.setStatus(QueryStatus.OK());

            // we copy back the source sender as target.
            orl.getMessageRouting().setTargetSubID(senderSubID);
            // The sender is cleared, so the reply carries only the target address.
            orl.getMessageRouting().setSenderSubID(null);

            orl.setOrchestrationInformations(rules);
            orl.copyCustomFieldsFrom(this.message);

            AbstractTransaction.getCurrent().sendMessage(orl);
        }
        catch (final Throwable th)
        {
            log.error("Error while retreiving OrchestratorRules", th);
            // Goes to reject(Throwable), which sends the KO reply with the exception's message as
            // the reason.
            reject(th);
        }
    }

    @Override
    protected void acquireLocks()
    {
    }

    @Override
    protected void releaseLocks()
    {
    }

    /**
     * Builds the KO counterpart of the normal reply, with the same ORLReqID and target, no rules,
     * and the given reason. The reason is null when the Throwable had no message. It also sets
     * commandRejected.
     */
    private void rejectOrchestrationRuleListRequest(String reason)
    {
        commandRejected = true;

        // Sender has been already checked and has been determined as valid in
        // checkMessage
        final UserID senderSubID = message.getMessageRouting().getSenderSubID();

        // Unlike the OK reply, this one copies no custom fields from the request.
        final OrchestratorRuleList orl = STMessageFactory.newOrchestratorRuleList();
        orl.setORLReqID(message.getORLReqID());
        orl.setStatus(QueryStatus.KO());
        orl.setReason(reason);

        // we copy back the source sender as target.
        orl.getMessageRouting().setTargetSubID(senderSubID);
        orl.getMessageRouting().setSenderSubID(null);

        AbstractTransaction.getCurrent().sendMessage(orl);
    }

    @Override
    public void reject(String s)
    {
        rejectOrchestrationRuleListRequest(s);
    }

    @Override
    public void reject(Throwable e)
    {
        rejectOrchestrationRuleListRequest(e.getMessage());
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
