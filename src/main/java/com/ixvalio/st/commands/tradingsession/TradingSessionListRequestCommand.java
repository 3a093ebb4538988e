/*
 * Answers a trading session list request. The TradingSessionProvider is queried with the request's
 * query, limited to active sessions when the request type is TSL_ACTIVE. The results go back to
 * the sender as packets that echo the TSLReqID and custom fields. A failing query produces a
 * single KO packet carrying the exception text. A missing provider is treated as an empty result
 * rather than an error. Both reject overrides lead to the same KO reply.
 */
package com.ixvalio.st.commands.tradingsession;

import com.ixvalio.ibus.tradingsession.TradingSessionProvider;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.QueryStatus;
import com.ixvalio.messages.fields.TradingSessionListRequestType;
import com.ixvalio.messages.structures.TradingSession;
import com.ixvalio.messages.structures.TradingSessionList;
import com.ixvalio.messages.structures.TradingSessionListRequest;
import com.ixvalio.st.commands.user.UserCommand;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TradingSessionListRequestCommand extends  UserCommand<TradingSessionListRequest> {
    private static final String NAME = "TradingSessionListRequestCommand";
    private static final Logger log  = LoggerFactory.getLogger(NAME);
    protected final int                        maxPacketLength;
    TradingSessionProvider            tradingSessionProvider;

    public TradingSessionListRequestCommand(final TradingSessionListRequest message, final TradingSessionProvider tradingSessionProvider, final int maxPacketLength) {
        super(message);
        this.maxPacketLength = maxPacketLength;
        this.tradingSessionProvider = tradingSessionProvider;
    }


    @Override
    protected void execute() {
        final List<TradingSession> pl = new ArrayList<TradingSession>();

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("sendTradingSessionListRequest ==> ").append(message).toString());
        }


        // reason stays null unless the query throws; catching Throwable ensures every failure is
        // answered with a KO packet.
        Throwable reason = null;
        try {
            if (tradingSessionProvider != null) {
                // Calling equals on the TSL_ACTIVE constant means a null request type falls to the
                // non-active branch instead of throwing.
                if (TradingSessionListRequestType.TSL_ACTIVE().equals(message.getRequestType())) {
                    pl.addAll(tradingSessionProvider.getTradingSessionsByQuery(message.getQuery(), true));
                } else {
                    pl.addAll(tradingSessionProvider.getTradingSessionsByQuery(message.getQuery(), false));
                }
            }
        } catch (final Throwable e) {
            log.error("Error while processing TradingSessionListRequest :", e);
            reason = e;
        }

        if (reason == null) {
            if (tradingSessionProvider != null) {
                log.info(new StringBuilder().append(pl.size()).append(" trading sessions found for ").append(message).toString());
            } else {
                log.info(new StringBuilder().append("No trading sessions found for ").append(message).append(", no tradingSessionProvider exists").toString());
            }
            sendTradingSessionListBack(message, pl, reason);
        } else {
            // Throwable.toString() gives the exception class name followed by its message, and
            // that text becomes the KO reason.
            rejectTradingSessionListRequest(reason.toString());
        }
    }
    void sendTradingSessionListBack(final TradingSessionListRequest msg, final List<TradingSession> allTradingSessions, final Throwable reason) {
        // Each sublist from Tools.splitList becomes one OK packet addressed to the requester. Only
        // the packet at the last index has lastPacket set, which tells the requester the reply is
        // complete.
        final List<List<TradingSession>> split = Tools.splitList(allTradingSessions, maxPacketLength);
        for (int i = 0; i != split.size(); i++) {
            final List<TradingSession> tradingSessions = split.get(i);
            final TradingSessionList pl = STMessageFactory.newTradingSessionList();
            pl.setTradingSessions(tradingSessions);
            pl.setTSLReqID(msg.getTSLReqID());
            pl.getMessageRouting().setTargetSubID(msg.getMessageRouting().getSenderSubID());
            pl.copyCustomFieldsFrom(msg);
            pl.setStatus(QueryStatus.OK());
            pl.setLastPacket(i == (split.size()-1));
            AbstractTransaction.getCurrent().sendMessage(pl);
        }
    }

    private void rejectTradingSessionListRequest(final String reason) {
        // Sets the inherited commandRejected flag before the KO reply is built and sent.
        commandRejected = true;
        log.warn(new StringBuilder("Invalid TradingSessionListRequest: ").append(reason).append(": ").append(message).toString());

        final TradingSessionList pl = STMessageFactory.newTradingSessionList();
        pl.setTSLReqID(message.getTSLReqID());
        pl.getMessageRouting().setTargetSubID(message.getMessageRouting().getSenderSubID());
        pl.copyCustomFieldsFrom(message);
        pl.setStatus(QueryStatus.KO());
        pl.setReason(reason);
        // A rejection is always a single packet, so it is marked as the last one.
        pl.setLastPacket(true);

        AbstractTransaction.getCurrent().sendMessage(pl);
    }

    @Override
    public void reject(final String s) {
        rejectTradingSessionListRequest(s);
    }


    @Override
    public void reject(final Throwable e) {
        // This path uses only the exception's message as the reason, unlike execute, which uses
        // the exception's toString.
        reject(e.getMessage());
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
