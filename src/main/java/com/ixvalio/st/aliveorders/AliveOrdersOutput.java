/*
 * Takes the results of AliveOrders processing: it builds AliveOrders messages for a venue from
 * internal ones and accepts new orders, cancels, cancel/replaces and execution reports.
 */
package com.ixvalio.st.aliveorders;

import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.OrderCancelRequest;

import java.util.List;

public interface AliveOrdersOutput {
	/**
	 * The flag says whether these are the first AliveOrders for the venue.
	 */
	List<AliveOrders> generateAliveOrdersToLP(UserID venueID, AliveOrders internalsAliveOrders, boolean firstAliveOrders);

	void processNewOrderSingle(NewOrderSingle nos);

	void sendExecutionReport(ExecutionReport execReport);

	void processOrderCancelRequest(OrderCancelRequest cancelRequest);

	void processOrderCancelReplaceRequest(OrderCancelReplaceRequest cancelReplaceRequest);
}
