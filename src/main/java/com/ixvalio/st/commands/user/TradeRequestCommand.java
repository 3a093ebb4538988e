/*
 * Common base for trade commands that work through an StpController, holding that controller and
 * the shared reason text for requests sent without a trade.
 */
package com.ixvalio.st.commands.user;

import com.ixvalio.ibus.stp.StpController;
import com.ixvalio.messages.Message;

public abstract class TradeRequestCommand<T extends Message> extends UserCommand<T> {

    protected static final String TRADE_MUST_BE_SPECIFIED = "Trade must be specified.";
    protected final StpController stpController;

    public TradeRequestCommand(T message, StpController stpController) {
        super(message);
        this.stpController = stpController;
    }
}
