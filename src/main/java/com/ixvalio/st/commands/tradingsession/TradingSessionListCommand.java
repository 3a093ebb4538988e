/*
 * Handles a trading session list sent by a user. Every session and the list itself are stamped
 * with the sender as execution authority. The list is then passed to the TradingSessionMaster and
 * rebroadcast in packets to the other connected users who have a profile. An empty list goes on
 * only when a query finds existing sessions whose execAuthority is the sender. Without a master,
 * the command does nothing at all.
 */
package com.ixvalio.st.commands.tradingsession;

import com.ixvalio.ibus.tradingsession.TradingSessionMaster;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.TradingSession;
import com.ixvalio.messages.structures.TradingSessionList;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.commands.user.UserCommand;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradingSessionListCommand extends UserCommand<TradingSessionList> {
    private static final String NAME = "TradingSessionListCommand";
    private static final Logger log  = LoggerFactory.getLogger(NAME);
    private final TradingSessionMaster tradingSessionMaster;
    protected final int                maxPacketLength;

    public TradingSessionListCommand(final TradingSessionList message, final TradingSessionMaster tradingSessionMaster , final int maxPacketLength) {
        super(message);
        this.tradingSessionMaster = tradingSessionMaster;
        this.maxPacketLength = maxPacketLength;
    }

    @Override
    protected void execute() {

        if (tradingSessionMaster == null) {
            return;
        }

        final UserID senderSubID = message.getMessageRouting().getSenderSubID();
        // empty tradingSessionList: only go on if the sender already owns trading sessions
        if (message.getTradingSessionCount()==0) {
            // The query text is built by concatenating the sender's ID into the quoted
            // execAuthority condition.
            final Collection<TradingSession> tradingSessions = tradingSessionMaster.getTradingSessionsByQuery(Query.createQuery("find tradingSession t where t.execAuthority == '"+ senderSubID +"';"), false);
            if (tradingSessions.size()==0) {
                return;
            }
        }

        // Overwriting execAuthority attributes every stored session to the sender, whatever
        // authority the incoming message held.
        for (final TradingSession ts : message.getTradingSessions()) {
            ts.setExecAuthority(senderSubID);
        }
        message.setExecAuthority(senderSubID);

        tradingSessionMaster.onTradingSessionList(message);
        sendTradingSessionListBack(message.getTradingSessions(), senderSubID);

    }

    void sendTradingSessionListBack(final List<TradingSession> allTradingSessions, final UserID senderSubID) {
        // Each sublist returned by Tools.splitList becomes one message, and only the one at the
        // last index is flagged lastPacket. If splitList returns no sublists, nothing is sent.
        final List<List<TradingSession>> split = Tools.splitList(allTradingSessions, maxPacketLength);
        for (int i = 0; i != split.size(); i++) {
            final List<TradingSession> tradingSessions = split.get(i);
            final TradingSessionList tsl = STMessageFactory.newTradingSessionList();
            tsl.setTradingSessions(tradingSessions);
            tsl.setStatus(QueryStatus.OK());
            tsl.setLastPacket(i == (split.size()-1));
            tsl.setExecAuthority(senderSubID);
            
            // Connected users are fetched again for each packet. The sender, users without an ID
            // and users without a profile are skipped.
            List<User> allConnectedUser = usersManager.getAllConnectedUsers();
            for(User connectedUser: allConnectedUser) {
                UserID connectedUserID = connectedUser.getUserID();
                if(connectedUserID==null || connectedUser.getProfile()==null || connectedUserID.equals(senderSubID))
                    continue;
                else {
                    // The target is set on the shared tsl, then a clone is sent, so each recipient
                    // gets its own copy with its own target.
                    tsl.getMessageRouting().setTargetSubID(connectedUserID);
                    AbstractTransaction.getCurrent().sendMessage(tsl.clone());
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
