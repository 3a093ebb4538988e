package com.ixvalio.ibus.execution;

import com.ixvalio.messages.fields.SecurityID;

/**
 * Tells whether an OCO matching is going on for an instrument.
 */
public interface OCOMatchingListener {

	/**
	 * Tells whether an OCO matching is running for this instrument.
	 */
	boolean isOCOOngoing(SecurityID securityID);
}
