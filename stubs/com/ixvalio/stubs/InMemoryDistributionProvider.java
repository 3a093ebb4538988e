package com.ixvalio.stubs;

import com.ixvalio.ibus.directory.DirectoryProvider;
import com.ixvalio.ibus.routing.DistributionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.EndPointType;
import com.ixvalio.messages.fields.PartyID;
import com.ixvalio.messages.fields.UserGroupID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.DistribEndPoint;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.RequestForQuote;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the distribution rules system for running the server without it: market data
 * comes from the directory parties named by the request; quotes are asked from the RFQ's own
 * end points, else from the whole site (the root group: the engine leaves out the requester and
 * the users of the liquidity provider profile, which feed prices and do not quote).
 */
public class InMemoryDistributionProvider implements DistributionProvider {

	private DirectoryProvider directoryProvider = new InMemoryDirectoryProvider();

	public void setDirectoryProvider(DirectoryProvider directoryProvider) {
		this.directoryProvider = directoryProvider;
	}

	public List<DistribEndPoint> getProducers(MarketDataRequest marketDataRequest, List<DistribEndPoint> potentialProducers) {
		List<DistribEndPoint> producers = new ArrayList<DistribEndPoint>();
		for (DistribEndPoint endPoint : potentialProducers) {
			PartyID party = endPoint.getPartyID();
			if (party instanceof UserID ? directoryProvider.getUser((UserID) party) != null
					: party instanceof UserGroupID && directoryProvider.getUserGroup((UserGroupID) party) != null) {
				producers.add(endPoint);
			}
		}
		return producers;
	}

	public List<DistribEndPoint> getQuoters(RequestForQuote requestForQuote) {
		if (requestForQuote.getDistrib() != null && requestForQuote.getDistrib().getEndPointCount() > 0) {
			return new ArrayList<DistribEndPoint>(requestForQuote.getDistrib().getEndPoints());
		}
		List<DistribEndPoint> quoters = new ArrayList<DistribEndPoint>();
		quoters.add(STMessageFactory.newDistribEndPoint(directoryProvider.getRootUserGroup().getUserGroupID(), EndPointType.MANUAL()));
		return quoters;
	}
}
