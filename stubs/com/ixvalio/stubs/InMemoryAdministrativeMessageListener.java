package com.ixvalio.stubs;

import com.ixvalio.ibus.administrative.AdministrativeMessageListener;
import com.ixvalio.messages.structures.AdministrativeMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the administration system for running the server without it: logs and keeps the
 * administrative messages sent to the server, oldest first.
 */
public class InMemoryAdministrativeMessageListener implements AdministrativeMessageListener {

	private static final Logger log = LoggerFactory.getLogger(InMemoryAdministrativeMessageListener.class);

	private final List<AdministrativeMessage> messages = new ArrayList<AdministrativeMessage>();

	public synchronized void onAdministrativeMessage(AdministrativeMessage message) {
		log.info("Administrative message from " + message.getMessageRouting().getSenderSubID() + ": " + message);
		messages.add(message);
	}

	public synchronized List<AdministrativeMessage> getMessages() {
		return new ArrayList<AdministrativeMessage>(messages);
	}
}
