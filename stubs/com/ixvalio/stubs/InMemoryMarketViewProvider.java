package com.ixvalio.stubs;

import com.ixvalio.ibus.marketview.MarketViewProvider;
import com.ixvalio.messages.AbstractStructure;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MarketViewChangeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Channel;
import com.ixvalio.messages.structures.Market;
import com.ixvalio.messages.structures.MarketViewChangeReport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the market view store for running the server without it: the market views of each
 * user, keyed by the custom field MarketID, with their channels, keyed by the custom field
 * ChannelID, given in the market's custom field Channels. Initial views come from a list
 * property, each "userID marketID channelID,channelID".
 */
public class InMemoryMarketViewProvider implements MarketViewProvider {

	public static final String MARKET_ID = "MarketID";
	public static final String CHANNEL_ID = "ChannelID";
	public static final String CHANNELS = "Channels";

	private final Map<UserID, Map<Object, Market>> views = new HashMap<UserID, Map<Object, Market>>();
	private final Map<Market, Map<Object, Channel>> channels = new IdentityHashMap<Market, Map<Object, Channel>>();

	public synchronized void setMarketViews(List<String> entries) {
		views.clear();
		channels.clear();
		for (String entry : entries) {
			String[] parts = entry.trim().split("\\s+");
			Market market = new Market();
			market.setCustomField(MARKET_ID, parts[1]);
			UserID userID = UserID.createUserID(parts[0]);
			createMarketView(market, userID);
			for (int i = 2; i < parts.length; i++) {
				for (String channelID : parts[i].split(",")) {
					Channel channel = new Channel();
					channel.setCustomField(CHANNEL_ID, channelID);
					addChannel(market, channel, userID);
				}
			}
		}
	}

	public synchronized List<Market> getMarkets(UserID userID, Map<String, Object> customFields) {
		List<Market> markets = new ArrayList<Market>();
		for (Market market : userViews(userID).values()) {
			Market copy = market.clone();
			List<Channel> list = new ArrayList<Channel>();
			for (Channel channel : channels.get(market).values()) {
				list.add(channel.clone());
			}
			copy.setCustomField(CHANNELS, list);
			markets.add(copy);
		}
		return markets;
	}

	public synchronized MarketViewChangeReport createMarketView(Market market, UserID requester) {
		Object marketID = id(market, MARKET_ID);
		if (userViews(requester).containsKey(marketID)) {
			throw new IllegalArgumentException("Market view " + marketID + " already exists");
		}
		Market kept = market.clone();
		kept.forceCustomField(CHANNELS, null);
		userViews(requester).put(marketID, kept);
		channels.put(kept, new LinkedHashMap<Object, Channel>());
		return done();
	}

	/** Replaces the custom fields (the name) of the view, keeping its channels. */
	public synchronized MarketViewChangeReport updateMarketView(Market market, UserID requester) {
		Market kept = find(market, requester);
		kept.clearCustomFields();
		kept.copyCustomFieldsFrom(market);
		kept.forceCustomField(CHANNELS, null);
		return done();
	}

	public synchronized MarketViewChangeReport deleteMarketView(Market market, UserID requester) {
		channels.remove(userViews(requester).remove(find(market, requester).getCustomField(MARKET_ID)));
		return done();
	}

	public synchronized MarketViewChangeReport addChannel(Market market, Channel channel, UserID requester) {
		Map<Object, Channel> marketChannels = channels.get(find(market, requester));
		Object channelID = id(channel, CHANNEL_ID);
		if (marketChannels.containsKey(channelID)) {
			throw new IllegalArgumentException("Channel " + channelID + " already exists");
		}
		marketChannels.put(channelID, channel.clone());
		return done();
	}

	public synchronized MarketViewChangeReport updateChannel(Market market, Channel channel, UserID requester) {
		findChannel(market, channel, requester).put(channel.getCustomField(CHANNEL_ID), channel.clone());
		return done();
	}

	public synchronized MarketViewChangeReport removeChannel(Market market, Channel channel, UserID requester) {
		findChannel(market, channel, requester).remove(channel.getCustomField(CHANNEL_ID));
		return done();
	}

	private Map<Object, Market> userViews(UserID userID) {
		return views.computeIfAbsent(userID, u -> new LinkedHashMap<Object, Market>());
	}

	private Market find(Market market, UserID requester) {
		Object marketID = id(market, MARKET_ID);
		Market kept = userViews(requester).get(marketID);
		if (kept == null) {
			throw new IllegalArgumentException("Unknown market view " + marketID);
		}
		return kept;
	}

	private Map<Object, Channel> findChannel(Market market, Channel channel, UserID requester) {
		Map<Object, Channel> marketChannels = channels.get(find(market, requester));
		if (!marketChannels.containsKey(id(channel, CHANNEL_ID))) {
			throw new IllegalArgumentException("Unknown channel " + channel.getCustomField(CHANNEL_ID));
		}
		return marketChannels;
	}

	private static Object id(AbstractStructure structure, String field) {
		if (structure == null || structure.getCustomField(field) == null) {
			throw new IllegalArgumentException("Missing " + field);
		}
		return structure.getCustomField(field);
	}

	private static MarketViewChangeReport done() {
		MarketViewChangeReport report = STMessageFactory.newMarketViewChangeReport();
		report.setStatus(MarketViewChangeStatus.OK());
		return report;
	}
}
