/*
 * Cancels a trade for the user who sent the TradeCancelRequest by delegating to the StpController,
 * then replies with a TradeRequestResponse that echoes the TradeReqID. The request is checked in
 * order: a trade must be given, and the senderSubID must resolve to a known user through
 * usersManager. The first failed check is answered with a REJECTED response and a reason. On
 * success the response is ACCEPTED, has status CANCELED and carries the trades the controller
 * returns.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeCancelRequest;
import com.ixvalio.messages.structures.TradeRequestResponse;
import com.ixvalio.persistence.PersistenceException;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeCancelRequestCommand extends TradeRequestCommand<TradeCancelRequest> {

	private static final String NAME = "TradeCancelRequestCommand";
	private static final Logger log = LoggerFactory.getLogger(NAME);

	public TradeCancelRequestCommand(TradeCancelRequest message, StpController stpController) {
		super(message, stpController);
	}

	@Override
	protected void execute() {
		Trade originaltrade = message.getTrade();
		UserID senderID = message.getMessageRouting().getSenderSubID();
		// This response is used only on the success path; every rejection discards it, and
		// rejectTradeCancelRequest builds its own REJECTED response.
		TradeRequestResponse tradeResponse = STMessageFactory.newTradeRequestResponse(originaltrade, TradeReportStatus.ACCEPTED());

		tradeResponse.getMessageRouting().setTargetSubID(senderID);
		tradeResponse.setTradeReqID(message.getTradeReqID());
		if (null == originaltrade) {
			rejectTradeCancelRequest( "Trade must be specified.");
		} else if (null == senderID || null == usersManager.getUser(senderID)) {
			rejectTradeCancelRequest( "Unkown senderSubID.");
		} else {
			try {
				// The list the controller returns is sent as the response's trades, in place of
				// the single trade named in the request.
				List<Trade> canceledTrades = stpController.cancelTrade(senderID, originaltrade);
				tradeResponse.setTradeStatus(TradeStatus.CANCELED());
				tradeResponse.setTrades(canceledTrades );
				AbstractTransaction.getCurrent().sendMessage(tradeResponse);
			} catch (Exception e) {
				log.error("TradeCancelRequestCommand rejected", e);
				
				// A persistence failure puts its cause into the reason text; every other exception
				// gets the fixed text.
				if(e instanceof PersistenceException) {
					rejectTradeCancelRequest( "Technical incident..  "
						+ ((PersistenceException) e).getCause());
				} else {
					rejectTradeCancelRequest( "Technical incident.");
				}
			}
		}
	}

	private void rejectTradeCancelRequest(String reason) {
		commandRejected = true;
		Trade originaltrade = message.getTrade();
		// The trade and sender are read from the request again, so a rejection also works when it
		// comes through reject rather than execute.
		UserID senderID = message.getMessageRouting().getSenderSubID();
		TradeRequestResponse tradeResponse = STMessageFactory.newTradeRequestResponse(originaltrade, TradeReportStatus.REJECTED());
		tradeResponse.getMessageRouting().setTargetSubID(senderID);
		tradeResponse.setReason(reason);
		tradeResponse.setTradeReqID(message.getTradeReqID());
		AbstractTransaction.getCurrent().sendMessage(tradeResponse);
	}

	@Override
	public void reject(String s) {
		rejectTradeCancelRequest(s);
	}

	@Override
	public void reject(Throwable e) {
		// Only the exception message is used as the reason, and it can be null.
		rejectTradeCancelRequest(e.getMessage());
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
