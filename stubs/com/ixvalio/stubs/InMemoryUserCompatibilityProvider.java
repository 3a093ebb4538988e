package com.ixvalio.stubs;

import com.ixvalio.ibus.compat.UserCompatibilityProvider;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.SecurityDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the trading-relationship rules for running the server without them: any two users
 * may trade together except the pairs of a list property, each "userA userB", on any instrument.
 */
public class InMemoryUserCompatibilityProvider implements UserCompatibilityProvider {

	private final Set<String> incompatiblePairs = new HashSet<String>();

	public synchronized void setIncompatiblePairs(List<String> pairs) {
		incompatiblePairs.clear();
		for (String pair : pairs) {
			String[] users = pair.trim().split("\\s+");
			incompatiblePairs.add(users[0] + " " + users[1]);
			incompatiblePairs.add(users[1] + " " + users[0]);
		}
	}

	public synchronized boolean canTrade(UserID userId1, UserID clientID1, UserID userId2, UserID clientID2,
			SecurityDefinition securityDefinition) {
		return !incompatiblePairs.contains(userId1 + " " + userId2);
	}
}
