package com.ixvalio.messages.fields;

/**
 * Conversions between identifier types that keep the same value, used where a peer's own client
 * identifier becomes the server identifier on this side.
 */
public final class IDUtils {

	private IDUtils() {
	}

	public static OrderID convertClientOrderIDToOrderID(ClientOrderID id) {
		// Null in gives null out; otherwise the text is kept unchanged.
		return id == null ? null : OrderID.createOrderID(id.getValue());
	}

	public static RFQID convertClientRFQIDToRFQID(ClientRFQID id) {
		// The same rule applies: null stays null.
		return id == null ? null : RFQID.createRFQID(id.getValue());
	}
}
