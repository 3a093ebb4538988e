/*
 * Builds crosser execution reports by delegating to the orchestrator's MessagesBuilder, and
 * changes only the reports for pegged orders.
 */
package com.ixvalio.crosser;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.messages.fields.OrdType;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelReplaceRequest;
import com.ixvalio.messages.structures.TradeAcknowledgement;

public class MessagesBuilder {
	
	public static ExecutionReport newExecutionReport(Order order) {
		ExecutionReport er = com.ixvalio.orchestrator.MessagesBuilder.newExecutionReport(order);
		// For a pegged order the report price is replaced by the order's limit price. The cast
		// assumes every pegged order reaching here is a CrosserOrder and throws ClassCastException
		// otherwise.
		if (order.getOrdType() == OrdType.Pegged()) {
			er.setPrice(((CrosserOrder) order).getLimitPrice());
		}
		return er;
	}
	
	public static ExecutionReport newExecutionReport(OrderCancelReplaceRequest ocrr) {
		ExecutionReport er = com.ixvalio.orchestrator.MessagesBuilder.newExecutionReport(ocrr);
		return er;
	}
	public static ExecutionReport newExecutionReport(TradeAcknowledgement tradeAck) {
		ExecutionReport er = com.ixvalio.orchestrator.MessagesBuilder.newExecutionReport(tradeAck);		
		return er;
	}


	
}
