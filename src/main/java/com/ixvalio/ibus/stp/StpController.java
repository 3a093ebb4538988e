/*
 * Interface for straight-through handling of trades. Each call names the modifying user. Creation
 * returns one trade, while correction and cancellation return a list and may throw
 * IxvaLioException.
 */
package com.ixvalio.ibus.stp;

import com.ixvalio.exception.IxvaLioException;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Trade;
import java.util.List;

/**
 * Creates, corrects and cancels trades after execution (straight-through processing).
 */
public interface StpController {

    Trade createTrade(UserID modifier, Trade trade);

    List<Trade> correctTrade(UserID modifier, Trade trade) throws IxvaLioException;

    List<Trade> cancelTrade(UserID modifier, Trade trade) throws IxvaLioException;
}
