package com.ixvalio.stubs;

import com.ixvalio.ibus.stp.StpNotificationListener;
import com.ixvalio.messages.structures.StpNotification;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the downstream straight-through-processing system: logs and keeps the STP
 * notifications of the trades, oldest first, and the duplicates asked for.
 */
public class InMemoryStpNotificationListener implements StpNotificationListener {

	private static final Logger log = LoggerFactory.getLogger(InMemoryStpNotificationListener.class);

	private final List<StpNotification> notifications = new ArrayList<StpNotification>();

	private final List<StpNotification> duplicates = new ArrayList<StpNotification>();

	public String getName() {
		return "InMemoryStp";
	}

	public synchronized void onStpNotification(StpNotification stpNotification) {
		log.info("STP notification: " + stpNotification);
		notifications.add(stpNotification);
	}

	public synchronized void onDuplicateStpNotification(StpNotification stpNotification, String comment) {
		log.info("Duplicate STP notification (" + comment + "): " + stpNotification);
		duplicates.add(stpNotification);
	}

	public synchronized List<StpNotification> getNotifications() {
		return new ArrayList<StpNotification>(notifications);
	}

	public synchronized List<StpNotification> getDuplicates() {
		return new ArrayList<StpNotification>(duplicates);
	}
}
