package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;

/**
 * Gives the MDReqID of the requests an engine sends to venues, one per security and venue.
 */
public interface MDReqIDProvider {

	MDReqID newMDReqID(SecurityID securityID, UserID venueID);

	/**
	 * Drops the ID held for this security and venue and returns it.
	 */
	MDReqID removeMDReqID(SecurityID securityID, UserID venueID);

	/**
	 * Drops the IDs held for every security and venue.
	 */
	void clear();
}
