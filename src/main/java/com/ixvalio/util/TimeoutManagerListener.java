package com.ixvalio.util;

/**
 * Receives the timeouts and countdown ticks of a {@link TimeoutManager}.
 */
public interface TimeoutManagerListener<T> {

	/**
	 * Called on the manager's pool threads. A failure is logged, and the other listeners are still
	 * called.
	 */
	void onTimeout(T o);

	void onCountdown(T o, int countdownValue);
}
