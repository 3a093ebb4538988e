package com.ixvalio.stubs;

import com.ixvalio.ibus.blotter.StrategyBlotterProvider;
import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.fields.ClientStrategyID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.StrategyID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Strategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the strategy history for running the server without it: keeps each version of
 * the strategies of committed transactions.
 */
public class InMemoryStrategyBlotterProvider implements StrategyBlotterProvider, TransactionDataListener {

	private final Map<StrategyID, List<Strategy>> strategies = new LinkedHashMap<StrategyID, List<Strategy>>();

	public synchronized void onTransactionData(TransactionData transactionData) {
		Strategy strategy = transactionData.getStrategy();
		if (strategy != null) {
			StubSupport.keep(strategies, strategy.getStrategyID(), strategy.clone());
		}
	}

	public synchronized List<Strategy> getStrategiesByQuery(Query query, boolean fetchVersions) {
		return StubSupport.select(query, StubSupport.versions(strategies.values(), fetchVersions));
	}

	public synchronized List<Strategy> getStrategyByID(StrategyID strategyID, boolean fetchVersions) {
		List<Strategy> versions = strategies.get(strategyID);
		return versions == null ? new ArrayList<Strategy>()
				: StubSupport.versions(Collections.singletonList(versions), fetchVersions);
	}

	public synchronized List<Strategy> getStrategyByID(UserID ownerID, ClientStrategyID clientStrategyID,
			boolean fetchVersions) {
		for (List<Strategy> versions : strategies.values()) {
			Strategy last = versions.get(versions.size() - 1);
			if (last.getOwner() != null && ownerID.equals(last.getOwner().getUserID())
					&& clientStrategyID.equals(last.getClientStrategyID())) {
				return StubSupport.versions(Collections.singletonList(versions), fetchVersions);
			}
		}
		return new ArrayList<Strategy>();
	}
}
