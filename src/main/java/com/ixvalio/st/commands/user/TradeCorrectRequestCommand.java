/*
 * Handles a trade-correction request: it checks that the message carries a trade and a sender
 * sub-ID known to usersManager, asks the StpController to correct the trade, and sends the sender
 * an ACCEPTED response with status CORRECTED and the corrected trades through the current
 * transaction. A missing trade, an unknown sender or an exception from the controller each become
 * a REJECTED response with a reason. That rejection is built by the private helper, which the
 * inherited reject overloads also call.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeCorrectRequest;
import com.ixvalio.messages.structures.TradeRequestResponse;
import com.ixvalio.persistence.PersistenceException;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeCorrectRequestCommand extends TradeRequestCommand<TradeCorrectRequest> {

    private static final String NAME = "TradeCorrectRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public TradeCorrectRequestCommand(TradeCorrectRequest message, StpController stpController) {
        super(message, stpController);
    }

    @Override
    protected void execute() {
        Trade originaltrade = message.getTrade();
        UserID senderID = message.getMessageRouting().getSenderSubID();
        // The accepted response is built before validation, but only the success path sends it;
        // the reject paths build their own REJECTED response.
        TradeRequestResponse tradeResponse = STMessageFactory.newTradeRequestResponse(originaltrade, TradeReportStatus.ACCEPTED());
        tradeResponse.getMessageRouting().setTargetSubID(senderID);
        tradeResponse.setTradeReqID(message.getTradeReqID());
        // A null trade takes the trade-must-be-specified reason even when the sender is also
        // unknown; any other failure of this test (null or unregistered sender) gets the
        // unknown-sender reason.
        if (originaltrade != null && senderID != null && usersManager.getUser(senderID) != null) {

            // Send the request to the Stp Controller
            try {
                List<Trade> correctedTrades = stpController.correctTrade(senderID, originaltrade);
                tradeResponse.setTradeStatus(TradeStatus.CORRECTED());
                tradeResponse.setTrades(correctedTrades);
                AbstractTransaction.getCurrent().sendMessage(tradeResponse);

            } catch (Exception e) {
                // Only a persistence failure puts its cause into the reason text; any other
                // exception gets the generic text.
                if (e instanceof PersistenceException) {
                    rejectTradeCorrectRequest("Technical incident..  " + ((PersistenceException) e).getCause());
                } else {
                    rejectTradeCorrectRequest("Technical incident.");
                }
                // TODO alert monitoring
            }

        } else {
            // reject Request
            String reason;
            if (originaltrade == null) {
                reason = TRADE_MUST_BE_SPECIFIED;
            } else {
                // Unkown sub ID
                reason = "Unkown senderSubID.";
            }
            rejectTradeCorrectRequest(reason);
        }
    }

    /**
     * Sets the inherited commandRejected flag, then sends a REJECTED response to the original
     * sender with the request's TradeReqID so the reply can be matched to its request.
     */
    private void rejectTradeCorrectRequest(String reason) {
        commandRejected = true;
        Trade originaltrade = message.getTrade();
        UserID senderID = message.getMessageRouting().getSenderSubID();

        TradeRequestResponse tradeResponse = STMessageFactory.newTradeRequestResponse(originaltrade, TradeReportStatus.REJECTED());
        tradeResponse.getMessageRouting().setTargetSubID(senderID);
        tradeResponse.setReason(reason);
        tradeResponse.setTradeReqID(message.getTradeReqID());
        AbstractTransaction.getCurrent().sendMessage(tradeResponse);
    }

    @Override
    public void reject(String s) {
        rejectTradeCorrectRequest(s);
    }

    @Override
    public void reject(Throwable e) {
        // The reason is the throwable's message, which can be null.
        rejectTradeCorrectRequest(e.getMessage());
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
