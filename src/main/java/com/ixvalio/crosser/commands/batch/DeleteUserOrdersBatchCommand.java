/*
 * Cancels all orders belonging to one owner, grouped by security, and counts how many cancels
 * succeed. Each security is locked and wrapped in its own persisting transaction. Every order gets
 * a cancel request command that runs under that order's execution group lock. The count of
 * non-rejected cancels is added to deletedOrders only after the commit. A failure rolls back that
 * security's cancels and moves on to the next security.
 */
package com.ixvalio.crosser.commands.batch;

import com.ixvalio.crosser.commands.OrderCancelRequestCommand;
import com.ixvalio.crosser.commands.OrderCommand;
import com.ixvalio.ibus.executiongroup.ExecutionGroupLock;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.OrderCancelRequest;
import com.ixvalio.st.commands.batch.AbstractDeleteUserOrdersBatchCommand;
import com.ixvalio.st.commands.batch.BatchCommandsUtils;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.List;

public class DeleteUserOrdersBatchCommand extends AbstractDeleteUserOrdersBatchCommand
{

	public DeleteUserOrdersBatchCommand(UserID operatorID, UserID userID)
	{
		// No forced destroy and no reason are passed. The current thread's transaction is captured
		// at construction, so the command uses that transaction.
		super(operatorID, userID, false, null);
		this.transaction = AbstractTransaction.getCurrent();
	}

	@Override
	protected void execute()
	{
		for (SecurityID secID : OrderCommand.orderBook.getOrderSecurityIdsByOwner(ownerID)) {
			this.transaction.acquireInstrument(secID);
			this.transaction.beginPersistingTransaction();

			try {
				int deletedOrdersTmp = 0;
				List<Order> orderByOwnerAndSecID = OrderCommand.orderBook.getOrdersByOwnerAndSecurityID(ownerID, secID);
				for (Order order : orderByOwnerAndSecID) {

					ExecutionGroupLock executionGroup = OrderCommand.executionGroupProvider.getExecutionGroup(order);
					OrderCancelRequest ocr = BatchCommandsUtils.prepareOcr(order, this.forceDestroy, this.operatorID, null);

					OrderCancelRequestCommand deleteOrderCommand = new OrderCancelRequestCommand(ocr);

					deleteOrderCommand.setExecutionGroupLock(executionGroup);

					deleteOrderCommand.process();
					// A rejected cancel is left out of the count but does not abort the rest of
					// the security.
					if (!deleteOrderCommand.isCommandRejected()) {
						deletedOrdersTmp++;
					}

				}
				this.transaction.commitPersistingTransaction();
				this.deletedOrders += deletedOrdersTmp;
			}
			catch (Exception e) {
				log.error("Cannot batch delete orders. ", e);
				// The local count is discarded, so deletedOrders only reflects securities that
				// committed.
				transaction.rollbackPersistingTransaction();
			}
			finally {
				this.transaction.releaseInstrument(secID);
			}
		}

	}
}
