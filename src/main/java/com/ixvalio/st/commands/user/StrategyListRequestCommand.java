/*
 * Answers a StrategyListRequest with the matching strategies, split over one or more StrategyList
 * messages. execute chooses the source by request type: the StrategyBlotterProvider for query and
 * ID lookups, or the subclass's getActiveStrategies, optionally narrowed with an STQL query. Every
 * lookup is timed under one shared latency monitor. Any failure is logged with its detail and
 * answered with a single KO StrategyList whose reason is the fixed text "Technical incident".
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.blotter.StrategyBlotterProvider;
import com.ixvalio.ibus.stql.ASTQuery;
import com.ixvalio.ibus.stql.STQLCompiler;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Strategy;
import com.ixvalio.messages.structures.StrategyList;
import com.ixvalio.messages.structures.StrategyListRequest;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StrategyListRequestCommand extends UserCommand<StrategyListRequest> {

	private static final String NAME = "StrategyListRequestCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);

	/**
	 * Can be null on nodes without a blotter; the query and ID cases check this and fail, while
	 * the active-strategies case does not use it.
	 */
	private final StrategyBlotterProvider strategyBlotterProvider;
	private final int maxPacketLength;

	private static final LatencyMonitor strategyBlotterLatencyMonitor = Monitor.getLatencyMonitor("StrategyBlotterProvider_getStrategiesByQueryProcessingLatency");

	public StrategyListRequestCommand(StrategyListRequest message, StrategyBlotterProvider strategyBlotterProvider, int maxPacketLength) {
		super(message);
		this.strategyBlotterProvider = strategyBlotterProvider;
		this.maxPacketLength = maxPacketLength;
	}

	@Override
	protected void execute() {
		List<Strategy> strategies = new ArrayList<>();
		// Set only in the catch, and checked after the switch to choose between the OK reply and
		// the KO reply.
		Throwable exceptionOccured = null;
		log.info("sendStrategyListRequest ==> " + message);
		try {
			int requestType = message.getRequestType().getValue();
			switch (requestType) {
			case 49: // by query
				if (strategyBlotterProvider == null) throw new IllegalArgumentException("This node has no Strategy Blotter Provider");
				strategyBlotterLatencyMonitor.start();
				try {
					strategies = strategyBlotterProvider.getStrategiesByQuery(message.getQuery(), message.getFetchVersions());
				}
				finally {
					strategyBlotterLatencyMonitor.stop();
				}
				break;
			case 51: // by strategy ID, or by user and client strategy ID
				if (strategyBlotterProvider == null) throw new IllegalArgumentException("This node has no Strategy Blotter Provider");
				// A strategy ID takes precedence; the user and client strategy ID pair is used
				// only when it is absent.
				if(message.getStrategyID() != null) {
					strategyBlotterLatencyMonitor.start();
					try {
						strategies = strategyBlotterProvider.getStrategyByID(message.getStrategyID(), message.getFetchVersions());
					}
					finally {
						strategyBlotterLatencyMonitor.stop();
					}
				}
				else {
					strategyBlotterLatencyMonitor.start();
					try {
						UserID userID = message.getUserID();
						// With no explicit user, the lookup is scoped to the sender of the
						// request.
						if(userID == null) userID = message.getMessageRouting().getSenderSubID();
						strategies = strategyBlotterProvider.getStrategyByID(userID, message.getClientStrategyID(), message.getFetchVersions());
					}
					finally {
						strategyBlotterLatencyMonitor.stop();
					}
				}
				break;
			case 50: // active strategies, optionally filtered by query
				strategyBlotterLatencyMonitor.start();
				try {
					// This call is timed under the same monitor as the blotter calls, so that
					// latency series mixes both sources.
					strategies = getActiveStrategies();
				}
				finally {
					strategyBlotterLatencyMonitor.stop();
				}
				STQLCompiler compiler = new STQLCompiler();
				// The query is compiled only when there are strategies to filter and its text is
				// non-empty; an empty result or a blank query sends the active list unchanged.
				if (!strategies.isEmpty()) {
					if (message.getQuery() != null && !message.getQuery().getValue().isEmpty()) {
						ASTQuery qry = compiler.compile(message.getQuery().getValue());
						// The list passed to filterPojos is the same one sent back after the
						// switch.
						compiler.filterPojos(qry, strategies);
					}
				}
				break;
				default:
					throw new IllegalArgumentException("Unhandled Strategy Request type: "+message.getRequestType());
			}
		}catch (Throwable ex) {
			log.error("Error while processing Strategylist: " + message, ex);
			exceptionOccured = ex;
		}
		if (exceptionOccured == null) {
			log.info(strategies.size() + " strategies found for " + message);
			sendStrategyListBack(message, strategies);
		} else
			rejectStrategyListRequest("Technical incident");

	}

	/**
	 * Subclasses supply the active strategies for request type 50; an exception thrown here ends
	 * in the KO reply.
	 */
	protected abstract List<Strategy> getActiveStrategies() throws Exception ;

	private void sendStrategyListBack(StrategyListRequest msg, List<Strategy> allStrategies) {
		List<List<Strategy>> split = Tools.splitList(allStrategies, maxPacketLength);
		for (int i = 0; i != split.size(); i++) {
			StrategyList tl = STMessageFactory.newStrategyList();
			tl.setStrategies(split.get(i));
			tl.setStrLReqID(msg.getStrLReqID());
			tl.copyCustomFieldsFrom(msg);
			tl.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
			tl.setStatus(QueryStatus.OK());
			// Only the last chunk carries the last-packet flag, which marks the end of the reply
			// for the client.
			tl.setLastPacket(i == split.size() - 1);
			AbstractTransaction.getCurrent().sendMessage(tl);
		}
	}

	private void rejectStrategyListRequest(String reason) {
		log.warn("Invalid StrategyListRequest: " + reason + ": " + message);
		StrategyList tl = STMessageFactory.newStrategyList();
		tl.setStrLReqID(message.getStrLReqID());
		tl.copyCustomFieldsFrom(message);
		tl.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
		tl.setStatus(QueryStatus.KO());
		// The reason is set only when given, because reject(Throwable) passes getMessage, which
		// can be null.
		if (null != reason)
			tl.setReason(reason);
		tl.setLastPacket(true);
		AbstractTransaction.getCurrent().sendMessage(tl);
	}

	@Override
	public void reject(String s) {
		rejectStrategyListRequest(s);
	}

	@Override
	public void reject(Throwable e) {
		rejectStrategyListRequest(e.getMessage());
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
