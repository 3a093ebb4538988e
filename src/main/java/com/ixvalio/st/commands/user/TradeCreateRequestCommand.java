/*
 * Handles a trade-creation request by checking the trade and the sender, asking the StpController
 * to create the trade, and sending back an ACCEPTED response with status NEW to the sender.
 * Validation failures and any exception from the controller are answered with a REJECTED response.
 * The private reject helper builds that response and also backs the inherited reject overloads.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.TradeReportStatus;
import com.ixvalio.messages.fields.TradeStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Trade;
import com.ixvalio.messages.structures.TradeCreateRequest;
import com.ixvalio.messages.structures.TradeRequestResponse;
import com.ixvalio.persistence.PersistenceException;
import com.ixvalio.st.kernel.AbstractTransaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradeCreateRequestCommand extends TradeRequestCommand<TradeCreateRequest> {

    private static final String NAME = "TradeCreateRequestCommand";
    private static final Logger log = LoggerFactory.getLogger(NAME);

    public TradeCreateRequestCommand(TradeCreateRequest message, StpController stpController) {
        super(message, stpController);
    }

    @Override
    protected void execute() {
        Trade originaltrade = message.getTrade();
        UserID senderID = message.getMessageRouting().getSenderSubID();
        TradeRequestResponse tradeResponse = STMessageFactory.newTradeRequestResponse(originaltrade, TradeReportStatus.ACCEPTED());
        tradeResponse.getMessageRouting().setTargetSubID(senderID);
        tradeResponse.setTradeReqID(message.getTradeReqID());
        // The checks run in order, so a request with neither trade nor valid sender is rejected
        // for the missing trade.
        if (originaltrade == null) {
            rejectTradeCreateRequest(TRADE_MUST_BE_SPECIFIED);
        } else if (senderID == null || usersManager.getUser(senderID) == null) {
            rejectTradeCreateRequest("Unkown senderSubID.");
        } else {
            try {
                // Send the request to the Stp Controller
                Trade createdTrade = stpController.createTrade(senderID, originaltrade);
                tradeResponse.setTradeStatus(TradeStatus.NEW());
                // A null result from createTrade still gives an accepted NEW response, just with
                // no trade attached.
                if (createdTrade != null) {
                    tradeResponse.addTrade(createdTrade);
                }
                AbstractTransaction.getCurrent().sendMessage(tradeResponse);
            } catch (Exception e) {
                // A persistence failure appends its cause to the reason; other exceptions give
                // only the generic text.
                if (e instanceof PersistenceException) {
                    rejectTradeCreateRequest("Technical incident..  " + ((PersistenceException) e).getCause());
                } else {
                    rejectTradeCreateRequest("Technical incident.");
                }
                // TODO alert monitoring
            }

        }
    }

    /**
     * Flags the command as rejected and replies REJECTED to the sender with the reason and the
     * request's TradeReqID.
     */
    private void rejectTradeCreateRequest(String reason) {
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
        rejectTradeCreateRequest(s);
    }

    @Override
    public void reject(Throwable e) {
        rejectTradeCreateRequest(e.getMessage());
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
