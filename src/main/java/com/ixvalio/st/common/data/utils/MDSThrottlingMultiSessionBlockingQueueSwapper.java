package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.MarketDataSnapshot;

/**
 * Variant of {@link MDSThrottlingMultiSessionBlockingQueue} for the reusable mode, where senders
 * reuse their snapshot instances: the queue swaps each incoming snapshot for its own copy.
 */
public abstract class MDSThrottlingMultiSessionBlockingQueueSwapper<K> extends MDSThrottlingMultiSessionBlockingQueue<K> {

	public MDSThrottlingMultiSessionBlockingQueueSwapper(String name, String jmxRoot, boolean enabled) {
		super(name, jmxRoot, enabled);
	}

	@Override
	public void execute(MarketDataSnapshot element, K sessionKey, Object source) {
		// Cloned before queuing, so a sender reusing its instance cannot change a snapshot still
		// waiting, and merging writes only into the copy.
		super.execute(element.clone(), sessionKey, source);
	}

	@Override
	public void execute(MarketDataSnapshot element, K sessionKey) {
		super.execute(element.clone(), sessionKey);
	}
}
