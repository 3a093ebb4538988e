/*
 * Answers a SecurityListRequest by looking up instrument definitions through instrumentProvider
 * and sending them back as one or more SecurityList messages. execute picks the lookup by request
 * type, times each provider call with its own latency monitor, and collects the results in one
 * list. Any Throwable from the lookup goes to reject, which sends a single KO SecurityList
 * carrying the error text. Every reply is addressed to the request's senderSubID and echoes its
 * SLReqID and custom fields, so the client can match replies to the request.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityList;
import com.ixvalio.messages.structures.SecurityListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityListRequestCommand extends UserCommand<SecurityListRequest> {

	private static final String NAME = "SecurityListRequestCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);

	private static final String STTP = "STTP";
	/**
	 * Passed as the chunk size to Tools.splitList when the found definitions are sent back.
	 */
	protected final int              maxPacketLength;

	/**
	 * These monitors are static and there is one per lookup kind, so every command instance
	 * reports into the same three latency series.
	 */
	private static final LatencyMonitor instrumentProviderLatencyMonitor = Monitor.getLatencyMonitor("InstrumentProvider_getInstrumentBySecurityIDProcessingLatency");
	private static final LatencyMonitor instrumentByNameLatencyMonitor = Monitor.getLatencyMonitor("InstrumentProvider_getInstrumentByNameProcessingLatency");
	private static final LatencyMonitor instrusByQueryLatencyMonitor = Monitor.getLatencyMonitor("InstrumentProvider_getInstrumentsByQueryProcessingLatency");


	public SecurityListRequestCommand(SecurityListRequest message, int maxPacketLength) {
		super(message);
		this.maxPacketLength = maxPacketLength;
	}

	@Override
	protected void execute() {
		List<SecurityDefinition> sds = new ArrayList<>();
		if (log.isDebugEnabled()) {
			log.debug("sendSecurityListRequest ==> " + message);
		}
		// Stays null on success and is set only in the catch, so the OK or KO reply is sent once,
		// after the switch and outside the try.
		Throwable reason = null ;
		try {
			int requestType = message.getRequestType().getValue();
			switch (requestType) {
			case 48: // by security ID
				// A missing ID is thrown rather than looked up, so it reaches the catch and gets
				// the same KO reply as a provider failure.
				if (message.getSecurityID() == null) {
					log.error("No security ID provided: " + message);
					throw new IllegalArgumentException("No security ID provided");
				}
				SecurityDefinition sd= null;
				// stop sits in finally so the monitor is closed even when the provider throws.
				instrumentProviderLatencyMonitor.start();
				try {
					sd = instrumentProvider.getInstrumentBySecurityID(message.getSecurityID());
				}
				finally {
					instrumentProviderLatencyMonitor.stop();
				}
				// A null lookup result is not an error: the reply is an OK list with zero
				// securities.
				if (null!=sd)
					sds.add(sd);
				break;

			case 49: // by security name
				String securityName = message.getSecurityName();
				SecurityDefinition sdName= null;
				instrumentByNameLatencyMonitor.start();
				try {
					sdName = instrumentProvider.getInstrumentByName(securityName);
				}
				finally {
					instrumentByNameLatencyMonitor.stop();
				}
				if (null!=sdName)
					sds.add(sdName);
				break;
			case 50: // by query
				boolean isLookup = message.getIsLookup();
				Query query = message.getQuery();
				instrusByQueryLatencyMonitor.start();
				try {
					// The two single-instrument cases add at most one entry, but the query case
					// adds its whole result, so its size decides how many packets follow.
					sds.addAll(instrumentProvider.getInstrumentsByQuery(query, isLookup));
				}
				finally {
					instrusByQueryLatencyMonitor.stop();
				}
				break;
			default:
				// Any other request type ends in the catch and is rejected with this exception as
				// the reason.
				throw new IllegalArgumentException("Unhandled Request Type in SecurityListRequest: " + requestType);
			}
		} catch (Throwable e) {
			log.error("Error while processing SecurityListRequest :", e);
			reason = e;
		}
		if (reason == null) {
			log.info(sds.size() + " instruments found for " + message);
			sendSecurityListBack(message, sds);
		} else
			reject( reason);
	}

	private void sendSecurityListBack(SecurityListRequest msg, List<SecurityDefinition> allSecurities) {
		// Each chunk returned by splitList becomes one SecurityList message, and the messages are
		// sent in chunk order.
		List<List<SecurityDefinition>> split = Tools.splitList(allSecurities, maxPacketLength);
		for (int i = 0; i != split.size(); i++) {
			List<SecurityDefinition> sds = split.get(i);
			SecurityList sl = STMessageFactory.newSecurityList(STTP);
			sl.setSecurities(sds);
			sl.setSLReqID(msg.getSLReqID());
			sl.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
			sl.copyCustomFieldsFrom(msg);
			sl.setStatus(QueryStatus.OK());
			// Only the final message is flagged: with three chunks, i runs 0, 1, 2 and the flag is
			// true only when i == 2.
			sl.setLastPacket(i == split.size() - 1);
			AbstractTransaction.getCurrent().sendMessage(sl);
		}
	}

	@Override
	public void reject(Throwable e) {
		log.error("Error on processing: ", e);
		// The reason sent to the client is the exception's toString, so it carries the exception
		// class name as well as its message.
		rejectRequest(e.toString());
	}

	@Override
	public void reject(String reason) {
		log.error( "Error on processing: "+reason);
		rejectRequest(reason);
	}

	private void rejectRequest(String reason) {
		commandRejected = true;
		SecurityList sl = STMessageFactory.newSecurityList(STTP);
		// An empty list, KO status, the reason and the last-packet flag together tell the client
		// the request ended without results.
		sl.setSecurities(new ArrayList<>(0));
		sl.setSLReqID(getMessage().getSLReqID());
		sl.getMessageRouting().setTargetSubID(getMessage().getMessageRouting().getSenderSubID());
		sl.copyCustomFieldsFrom(getMessage());
		sl.setStatus(QueryStatus.KO());
		sl.setReason(reason.toString());
		log.warn("Invalid SecurityListRequest: " + reason + ": " + getMessage());
		sl.setLastPacket(true);
		AbstractTransaction.getCurrent().sendMessage(sl);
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
