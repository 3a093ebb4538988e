package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.OrchestrationInformation;
import java.util.List;

/**
 * Gives the orchestration rules a user may use.
 */
public interface OrchestratorRuleListProvider {

    /**
     * orlReqID is the id of the request for the rule list.
     */
    List<OrchestrationInformation> getOrchestrationInformations(UserID userID, String orlReqID);
}
