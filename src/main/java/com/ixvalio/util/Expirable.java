package com.ixvalio.util;

import java.util.Date;

/**
 * An object that expires at a given date, handled by a {@link TimeoutManager}.
 */
public interface Expirable {

	/** The expiration date, or null when it never expires. */
	Date getExpiration();

	/** Called on each countdown tick before expiration, with the number of ticks left. */
	void countdown(int countdownValue);

	void lockBeforeExpiration();

	void unlockAfterExpiration();

	void expire();

	boolean isExpired();
}
