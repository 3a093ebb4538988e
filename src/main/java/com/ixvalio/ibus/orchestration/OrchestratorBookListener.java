package com.ixvalio.ibus.orchestration;

import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.structures.Order;

/**
 * Follows the orders routed by the orchestrator.
 */
public interface OrchestratorBookListener {

    /**
     * Receives new and changed orders; a deleted order is known only by its id.
     */
    void onNewOrder(Order order);

    void onOrderChange(Order order);

    void onOrderDelete(OrderID orderID);
}
