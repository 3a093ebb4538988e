package com.ixvalio.stubs;

import com.ixvalio.ibus.feed.FeedProvider;

/**
 * Stand-in for the market data feed connection for running the server without it: the feed is
 * the directory user (a liquidity provider) that sends market data snapshots in.
 */
public class InMemoryFeedProvider implements FeedProvider {

	private String sourceUserID = "feed";

	/** The user ID the feed's snapshots come from (default "feed", see users.txt). */
	public void setSourceUserID(String sourceUserID) {
		this.sourceUserID = sourceUserID;
	}

	public String getSourceUserID() {
		return sourceUserID;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[sourceUserID=" + sourceUserID + "]";
	}
}
