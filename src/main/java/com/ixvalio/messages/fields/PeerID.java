package com.ixvalio.messages.fields;

/**
 * Identifier of a peer of the messaging layer.
 */
public final class PeerID extends AbstractStringField {

	private PeerID(String value) {
		super(value);
	}

	/**
	 * A new object on every call; nothing is cached.
	 */
	public static PeerID createPeerID(String value) {
		return new PeerID(value);
	}
}
