package com.ixvalio.messaging.peer2peer;

import com.ixvalio.ibus.remoting.RemotingMessageListener;

import java.util.Collections;
import java.util.List;

/**
 * The interceptor shared by every server adapter: it holds the remoting message listeners the
 * adapters hand their traffic to.
 */
public class RemotingMessageHandler {

	/**
	 * The default list is immutable: replace it through setMessageListeners instead of adding to
	 * it.
	 */
	private List<RemotingMessageListener> messageListeners = Collections.emptyList();

	public List<RemotingMessageListener> getMessageListeners() {
		return messageListeners;
	}

	public void setMessageListeners(List<RemotingMessageListener> messageListeners) {
		// Null becomes the empty list, so getMessageListeners never returns null.
		this.messageListeners = messageListeners == null
				? Collections.<RemotingMessageListener>emptyList() : messageListeners;
	}
}
