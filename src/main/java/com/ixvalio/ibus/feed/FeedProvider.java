package com.ixvalio.ibus.feed;

/**
 * The market data feed connected to the server.
 */
public interface FeedProvider {
}
