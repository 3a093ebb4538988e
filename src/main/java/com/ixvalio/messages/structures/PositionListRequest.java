/*
 * Carries a request id and a Query, each stored and returned as given, with a clone narrowed to
 * this type and a toString that prints only the non-null fields.
 */
package com.ixvalio.messages.structures;

import com.ixvalio.messages.AbstractMessage;
import com.ixvalio.messages.fields.Query;

/**
 * A request for the positions held.
 */
public class PositionListRequest extends AbstractMessage {

	public static final short CODEC_TYPE = 294;

	private String plReqID;
	private Query query;

	public short getCodecType() {
		return CODEC_TYPE;
	}

	public String getPLReqID() {
		return plReqID;
	}

	public void setPLReqID(String value) {
		plReqID = value;
	}

	public Query getQuery() {
		return query;
	}

	public void setQuery(Query value) {
		query = value;
	}

	@Override
	public PositionListRequest clone() {
		return (PositionListRequest) super.clone();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("PositionListRequest{");
		if (plReqID != null) {
			sb.append("plReqID=").append(plReqID).append(", ");
		}
		if (query != null) {
			sb.append("query=").append(query).append(", ");
		}
		// Trims the ", " left by the last printed field; with neither field set nothing was
		// appended and the text stays PositionListRequest{}.
		if (sb.charAt(sb.length() - 1) == ' ') {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
