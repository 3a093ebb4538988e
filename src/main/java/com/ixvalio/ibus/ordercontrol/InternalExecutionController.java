/*
 * Engine-side hook that passes a pending trade on to be acknowledged.
 */
package com.ixvalio.ibus.ordercontrol;

import com.ixvalio.messages.structures.PendingTrade;

/**
 * Engine-side execution control.
 */
public interface InternalExecutionController {

	void fireOnTradeToAcknowledge(PendingTrade trade);
}
