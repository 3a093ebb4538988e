/*
 * Applies a trading session status update to the session held by the TradingSessionProvider. The
 * local trading status (when present) and the custom fields are copied onto that session. A copy
 * of the status message is then forwarded to every other connected user that has a user ID. A
 * missing session ID, a missing provider or an unknown session is only logged as an error; in
 * those cases nothing is changed or sent. The sender never receives a reply.
 */
package com.ixvalio.st.commands.tradingsession;

import com.ixvalio.ibus.tradingsession.TradingSessionProvider;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.TradingSession;
import com.ixvalio.messages.structures.TradingSessionStatus;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.commands.user.UserCommand;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradingSessionStatusCommand extends UserCommand<TradingSessionStatus> {
    private static final String NAME = "TradingSessionStatusCommand";
    private static final Logger log  = LoggerFactory.getLogger(NAME);
    private final TradingSessionProvider tradingSessionProvider;

    public TradingSessionStatusCommand(final TradingSessionStatus message, final TradingSessionProvider tradingSessionProvider) {
        super(message);
        this.tradingSessionProvider = tradingSessionProvider;
    }

    @Override
    protected void execute() {
        if(message.getTradingSessionID()==null) {
            log.error(new StringBuilder("TradingSessionID must be specified in ").append(message).toString());
            return;
        }

        if(tradingSessionProvider==null) {
            log.error(new StringBuilder("No trading session provider").append(message).toString());
            return;
        }

        final TradingSession tradingSession = tradingSessionProvider.getTradingSessionByTradingSessionID(message.getTradingSessionID());
        if(tradingSession==null) {
            log.error(new StringBuilder("Cannot find TradingSession ").append(message.getTradingSessionID()).toString());
        } else {
            // The status is copied only when set, so an update that omits it leaves the session's
            // current local trading status unchanged.
            if(message.isSetLocalTradingStatus()) {
                tradingSession.setLocalTradingStatus(message.getLocalTradingStatus());
            }


            tradingSession.copyCustomFieldsFrom(message);

            //sendAll
            final UserID senderSubID = message.getMessageRouting().getSenderSubID();
            // Recipients need only a non-null user ID different from the sender; unlike the list
            // broadcast, no profile is required.
            final List<User> allConnectedUser = usersManager.getAllConnectedUsers();
            for(final User connectedUser: allConnectedUser) {
                final UserID connectedUserID = connectedUser.getUserID();
                if(connectedUserID==null || connectedUserID.equals(senderSubID))
                    continue;
                else {
                    // The incoming message's own routing is changed before each clone, so after
                    // the loop its target is the last recipient.
                    message.getMessageRouting().setTargetSubID(connectedUserID);
                    AbstractTransaction.getCurrent().sendMessage(message.clone());
                }
            }
        }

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
