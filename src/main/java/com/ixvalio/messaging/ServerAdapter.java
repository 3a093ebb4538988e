package com.ixvalio.messaging;

import com.ixvalio.messages.Message;
import com.ixvalio.messaging.peer2peer.Peer;
import com.ixvalio.messaging.peer2peer.RemotingMessageHandler;

/**
 * A transport through which clients reach the server as peers. Adapters are init()-ed during
 * start-up and started when remoting is enabled.
 */
public interface ServerAdapter {

	/**
	 * init() is called for every adapter at start-up. start() follows only when remoting is
	 * enabled, so init must not rely on it.
	 */
	void init();

	void start();

	void stop();

	void setRemotingMessageInterceptor(RemotingMessageHandler remotingMessageHandler);

	/**
	 * Gives the sequence number of a message sent to the peer and advances it, or -1 when the
	 * adapter does not deliver the message reliably.
	 */
	long getAndIncrementSequenceNumber(Peer peer, Message message);
}
