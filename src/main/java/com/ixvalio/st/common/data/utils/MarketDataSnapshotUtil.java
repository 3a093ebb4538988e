/*
 * Renders a snapshot as a one-line summary for logs. The security ID is added only when a
 * definition is present, followed by the request ID and sender. Bids and offers are then written
 * as bracketed lists by appendEntries, and a null snapshot gives "null".
 */
package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.MarketDataEntry;
import com.ixvalio.messages.structures.MarketDataSnapshot;

import java.util.List;

/**
 * Helpers on {@link MarketDataSnapshot} structures.
 */
public final class MarketDataSnapshotUtil {

	private MarketDataSnapshotUtil() {
	}

	/** Short form of a snapshot: security, request, sender and the quantity@price of each side. */
	public static String toString(MarketDataSnapshot mds) {
		if (mds == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("MDS{");
		if (mds.getSecurityDefinition() != null) {
			sb.append("secID=").append(mds.getSecurityDefinition().getSecurityID()).append(", ");
		}
		sb.append("mdReqID=").append(mds.getMDReqID());
		sb.append(", sender=").append(mds.getMessageRouting().getSenderSubID());
		appendEntries(sb.append(", bids="), mds.getBidEntries());
		appendEntries(sb.append(", offers="), mds.getOfferEntries());
		return sb.append('}').toString();
	}

	private static void appendEntries(StringBuilder sb, List<MarketDataEntry> entries) {
		sb.append('[');
		// A null entry list still prints as [].
		if (entries != null) {
			for (int i = 0; i < entries.size(); i++) {
				MarketDataEntry e = entries.get(i);
				sb.append(i == 0 ? "" : ", ").append(e.getQuantity()).append('@').append(e.getPrice());
			}
		}
		sb.append(']');
	}
}
