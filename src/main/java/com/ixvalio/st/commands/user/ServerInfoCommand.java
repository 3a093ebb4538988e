/*
 * execute only writes one info line with the sender, server status, text and any custom fields,
 * and sends nothing. The only outbound message is built by rejectServerInfo, which also sets
 * commandRejected.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.structures.ServerInfo;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a ServerInfo message received from a client.
 * On rejection, a ServerInfo is sent back if the message has a senderSubID,
 * otherwise the rejection is only logged.
 */
public class ServerInfoCommand extends UserCommand<ServerInfo> {

	private static final String NAME = "ServerInfoCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);

	public ServerInfoCommand(ServerInfo message) {
		super(message);
	}

	@Override
	protected void execute() {
		// Custom fields are appended only when present, so plain messages log without a trailing
		// separator.
		log.info("From: "+message.getMessageRouting().getSenderSubID()+": "+message.getServerStatus()+": "+message.getMessage()+(message.hasCustomFields() ? " - "+message.getCustomFields() : ""));
	}

	private void rejectServerInfo(String reason) {
		commandRejected = true;
		if (message.getMessageRouting().getSenderSubID() != null) {
			// The rejection reason is embedded in the text of a new ServerInfo addressed back to
			// the sender.
			ServerInfo rejectedSI = STMessageFactory.newServerInfo("ServerInfo rejected: "+reason, null);
			rejectedSI.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
			AbstractTransaction.getCurrent().sendMessage(rejectedSI);
		}
		else
			log.warn("", new Exception("Rejected ServerInfo does not have a SenderSubID: rejection reason="+reason+" | msg="+message));
	}

	@Override
	public void reject(String s) {
		rejectServerInfo(s);
	}

	@Override
	public void reject(Throwable e) {
			// Only the exception's message is passed on, and it is null for exceptions created
			// without one.
			rejectServerInfo(e.getMessage());
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected Logger getLog() {
		return log;
	}

}
