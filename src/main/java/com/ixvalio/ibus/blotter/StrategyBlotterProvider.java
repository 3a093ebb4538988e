/*
 * Lookups of strategies by query, by server strategy ID, or by owner with client strategy ID; each
 * returns a list and can include versions.
 */
package com.ixvalio.ibus.blotter;

import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Strategy;
import java.util.List;

/**
 * The history of strategies.
 */
public interface StrategyBlotterProvider {

    List<Strategy> getStrategiesByQuery(Query query, boolean fetchVersions);

    List<Strategy> getStrategyByID(StrategyID strategyID, boolean fetchVersions);

    List<Strategy> getStrategyByID(UserID ownerID, ClientStrategyID clientStrategyID, boolean fetchVersions);
}
