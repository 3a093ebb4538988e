package com.ixvalio.messaging.checkpoint;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.structures.CheckPoint;

import java.util.List;

/**
 * Carries the check points a request went through over to the messages sent because of it, so
 * an answer keeps the trace of its request.
 */
public final class CheckPointProvider {

	/**
	 * Created eagerly and holding no state, so one shared instance serves every thread.
	 */
	private static final CheckPointProvider instance = new CheckPointProvider();

	private CheckPointProvider() {
	}

	public static CheckPointProvider getInstance() {
		return instance;
	}

	/**
	 * Appends the given check points, if any, to the message's routing.
	 */
	public void copyCheckPoints(List<CheckPoint> checkPoints, Message to) {
		// A null or empty list, or a null target, leaves everything unchanged.
		if (checkPoints != null && !checkPoints.isEmpty() && to != null) {
			to.getMessageRouting().appendCheckPoints(checkPoints);
		}
	}

	/**
	 * Appends the check points of one message to the routing of another.
	 */
	public void copyCheckPoints(Message from, Message to) {
		// Skips copying a message onto itself, which would append its check points a second time.
		if (from != null && from != to) {
			copyCheckPoints(from.getMessageRouting().getCheckPoints(), to);
		}
	}
}
