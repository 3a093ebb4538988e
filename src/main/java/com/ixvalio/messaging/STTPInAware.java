package com.ixvalio.messaging;

import com.ixvalio.messaging.peer2peer.AbstractPeerManager;
import com.ixvalio.st.server.STTPInvoker;

/**
 * Implemented by beans that need the server's entry point and its peer manager; they are given
 * both during start-up.
 */
public interface STTPInAware {

	/**
	 * The entry point and the peer manager come in one call, so a bean receives both together.
	 */
	void setIn(STTPInvoker sttpInvoker, AbstractPeerManager peerManager);
}
