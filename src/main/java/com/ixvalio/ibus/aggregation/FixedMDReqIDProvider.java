/*
 * Builds a market data request ID for each security and venue pair and remembers it in a
 * concurrent map, so a later remove can return the stored ID.
 */
package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives each security and venue a fixed MDReqID built from both, kept until removed.
 */
public class FixedMDReqIDProvider implements MDReqIDProvider {

	/**
	 * Each key is a two-element list, so equality and hashing come from the security ID and venue
	 * ID together.
	 */
	private final ConcurrentHashMap<List<Object>, MDReqID> ids = new ConcurrentHashMap<List<Object>, MDReqID>();

	@Override
	public MDReqID newMDReqID(SecurityID securityID, UserID venueID) {
		// The ID text is the two string forms joined by "@", so the same pair always gives the
		// same text. Each call still creates a new MDReqID and replaces the stored one.
		MDReqID id = MDReqID.createMDReqID(securityID + "@" + venueID);
		ids.put(Arrays.<Object>asList(securityID, venueID), id);
		return id;
	}

	@Override
	public MDReqID removeMDReqID(SecurityID securityID, UserID venueID) {
		// Returns null when the pair has no stored ID.
		return ids.remove(Arrays.<Object>asList(securityID, venueID));
	}

	@Override
	public void clear() {
		ids.clear();
	}
}
