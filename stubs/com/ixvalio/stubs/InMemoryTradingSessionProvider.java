package com.ixvalio.stubs;

import com.ixvalio.ibus.tradingsession.TradingSessionMaster;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.TradingSessionID;
import com.ixvalio.messages.structures.TradingSession;
import com.ixvalio.messages.structures.TradingSessionList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the trading session reference system for running the server without it: holds
 * the trading sessions sent to the server in trading session lists.
 */
public class InMemoryTradingSessionProvider implements TradingSessionMaster {

	private final Map<TradingSessionID, TradingSession> sessions = new LinkedHashMap<TradingSessionID, TradingSession>();

	public synchronized void onTradingSessionList(TradingSessionList tradingSessionList) {
		for (TradingSession session : tradingSessionList.getTradingSessions()) {
			sessions.put(session.getTradingSessionID(), session.clone());
		}
	}

	public synchronized TradingSession getTradingSessionByTradingSessionID(TradingSessionID tradingSessionID) {
		return sessions.get(tradingSessionID);
	}

	public synchronized List<TradingSession> getTradingSessionsByQuery(Query query, boolean asLookUp) {
		List<TradingSession> found = StubSupport.select(query, sessions.values());
		if (asLookUp) {
			for (int i = 0; i < found.size(); i++) {
				TradingSession light = found.get(i).clone();
				light.clearCustomFields();
				found.set(i, light);
			}
		}
		return found;
	}
}
