/*
 * Cancels, one security at a time, every order in the book that matches an STQL query, then sends
 * a batch report. For each security the instrument is locked, and a single persisting transaction
 * wraps a cancel request for each matching order. The cancelled IDs are kept only if that
 * transaction commits. A failure within one security is logged and rolled back without stopping
 * the others, and an OK report still follows. Only an error outside the loop, such as a query that
 * cannot be parsed, produces a KO report.
 */
package com.ixvalio.crosser.commands.batch;

import com.ixvalio.crosser.commands.OrderCancelRequestCommand;
import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.ibus.stql.STQLObjectFilter;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.Status;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.messages.structures.OrderCancelRequestBatch;
import com.ixvalio.st.commands.batch.AbstractDeleteOrderBatchCommand;
import com.ixvalio.st.commands.batch.BatchCommandsUtils;
import com.ixvalio.util.concurrent.SafeIterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeleteOrderBatchCommand extends AbstractDeleteOrderBatchCommand
{

	public DeleteOrderBatchCommand(final UserID operatorID, final Query query, final boolean forceDestroy, final String reason)
	{
		super(operatorID, query, forceDestroy, reason);
	}

	public DeleteOrderBatchCommand(final OrderCancelRequestBatch message, final boolean forceDestroy)
	{
		super(message, forceDestroy);
	}

	@Override
	protected void execute()
	{
		try {
			// Parsing the query first means a bad query fails before any instrument is locked and
			// leads to the KO report.
			STQLObjectFilter<Order> filter = new STQLObjectFilter<Order>(query.toString());
			List<OrderID> deletedOrdersTmp = new ArrayList<OrderID>();
			CrosserOrderBook l_orderBook = OrderCommand.orderBook;
			SafeIterator<Map.Entry<SecurityID, List<Order>>> ordersBySecurityID = l_orderBook.getOrdersBySecurityID();
			try {
				while (ordersBySecurityID.hasNext()) {
					Map.Entry<SecurityID, List<Order>> entry = ordersBySecurityID.next();
					SecurityID securityID = entry.getKey();
					transaction.acquireInstrument(securityID);
					try {
						transaction.beginPersistingTransaction();
						try {
							// Iterates over a copy so the loop never walks the book's own list
							// while the cancels run.
							List<Order> ordersBySecurity = new ArrayList<Order>(entry.getValue());
							for (Order order : ordersBySecurity) {
								if (filter.isMatch(order)) {
									OrderCancelRequest ocr = BatchCommandsUtils.prepareOcr(order, forceDestroy, operatorID, ocrb);
									OrderCancelRequestCommand deleteOrderCommand = new OrderCancelRequestCommand(ocr, reason);
									ExecutionGroupLock lock = OrderCommand.executionGroupProvider.getExecutionGroup(order);
									processCommandInBatch(order, deletedOrdersTmp, lock, deleteOrderCommand);
								}
							}
							transaction.commitPersistingTransaction();
							// IDs move into deletedOrders only after the commit; after a rollback
							// they are dropped by the clear in finally.
							deletedOrders.addAll(deletedOrdersTmp);
						}
						catch (Exception e) {
							log.error("Cannot batch delete orders. ", e);
							transaction.rollbackPersistingTransaction();
						}
					}
					finally {
						// The lock is released and the temporary list reset for every security,
						// including those whose transaction failed.
						transaction.releaseInstrument(securityID);
						deletedOrdersTmp.clear();
					}
				}
			}
			finally {
				// Closed even on failure so the book's iterator is never left open.
				ordersBySecurityID.close();
			}
			sendExecutionBatchReport(Status.OK(), null, ocrb);
		}
		catch (Exception e) {
			final String koReason = "Cannot execute query :" + query;
			log.error(koReason, e);
			sendExecutionBatchReport(Status.KO(), koReason, ocrb);
		}
	}
}
