package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.structures.Strategy;

/**
 * Lets a strategy orchestrator hold a strategy while it works on it.
 */
public interface StrategyOrchestrationController {

    /**
     * @return the live strategy, or null when unknown
     */
    Strategy getStrategy(StrategyID strategyID);

    /**
     * Locks are taken and released per strategy object, not per strategy ID.
     */
    void acquireLock(Strategy strategy);

    void releaseLock(Strategy strategy);
}
