/*
 * Serves the order controller interface by wrapping each bulk operation in a batch command. Each
 * method builds the command from its arguments, runs process() synchronously and returns the
 * command's result list or count. The order book passed at construction is used directly only for
 * the read-only queries that list live orders. The query-based cancels differ only in the reason
 * they pass on, and the user-based cancel that takes a reason forwards to the one without.
 */
package com.ixvalio.crosser;

import com.ixvalio.crosser.commands.batch.DeleteOrderBatchCommand;
import com.ixvalio.crosser.commands.batch.DeleteUserOrdersBatchCommand;
import com.ixvalio.crosser.commands.batch.ExpireOrderBatchCommand;
import com.ixvalio.crosser.commands.batch.ResumeOrderBatchCommand;
import com.ixvalio.crosser.commands.batch.SuspendOrderBatchCommand;
import com.ixvalio.crosser.commands.batch.SuspendUserOrdersBatchCommand;
import com.ixvalio.crosser.order.CrosserOrderBook;
import com.ixvalio.ibus.ordercontrol.OrderController;
import com.ixvalio.ibus.stql.ParseException;
import com.ixvalio.ibus.stql.STQLObjectFilter;
import com.ixvalio.messages.fields.OrderID;
import com.ixvalio.messages.fields.Query;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Order;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrderControllerImpl implements OrderController {
	
	private final CrosserOrderBook orderBook;
	
	public OrderControllerImpl(CrosserOrderBook orderBook) {
		this.orderBook = orderBook;
	}

	public List<OrderID> cancelOrders(UserID operatorID, Query query, boolean forceDestroy) {
		// No reason is given on this path, so the command receives null.
		DeleteOrderBatchCommand deleteOrderBatchCommand = new DeleteOrderBatchCommand(operatorID, query, forceDestroy, null);
		deleteOrderBatchCommand.process();
		return deleteOrderBatchCommand.getDeletedOrders();
	}

	/**
	 * @param forceDestroy ignored 
	 */
	public int cancelOrders(UserID operatorID, UserID ownerID, boolean forceDestroy) {
		DeleteUserOrdersBatchCommand cmd = new DeleteUserOrdersBatchCommand(operatorID, ownerID);
		cmd.process();
		return cmd.getDeletedOrders();
	}

	public Collection<Order> getAllActiveOrders() {	
		// Passes the book's result through without any filtering.
		return orderBook.getAllOrders();
	}


	public int resumeOrders(UserID operatorID, Query query) {
		ResumeOrderBatchCommand resumeOrderBatchCommand = new ResumeOrderBatchCommand(operatorID, query);
		resumeOrderBatchCommand.process();
		// The command reports the resumed orders themselves, but only their count is returned.
		return resumeOrderBatchCommand.getResumedOrders().size();
	}

	public List<OrderID> suspendOrders(UserID operatorID, Query query) {
		SuspendOrderBatchCommand suspendOrderBatchCommand = new SuspendOrderBatchCommand(operatorID, query);
		suspendOrderBatchCommand.process();
		return suspendOrderBatchCommand.getSuspendedOrders();
	}

	public int suspendOrders(UserID operatorID, UserID ownerID) {
		SuspendUserOrdersBatchCommand suspendUserOrdersBatchCommand = new SuspendUserOrdersBatchCommand(operatorID, ownerID);
		suspendUserOrdersBatchCommand.process();
		return suspendUserOrdersBatchCommand.getSuspendedOrders();
	}

	public Collection<Order> getActiveOrders(Query query) throws ParseException {
		// The query text is parsed before any order is scanned, so a malformed query throws
		// ParseException and nothing is returned.
		STQLObjectFilter<Order> filter = new STQLObjectFilter<Order>(query.toString());

		List<Order> res = new ArrayList<Order>();
		// Each order in the book is tested against the filter; an empty book or no match yields an
		// empty list, never null.
		for(Order o : orderBook.getAllOrders()) {
			if(filter.isMatch(o))
				res.add(o);
		}

		return res;
	}

	public List<OrderID> expireOrders(Query query, boolean isDay) {
		// isDay is handed to the command unchanged, and unlike the other batches this command
		// takes no operator ID.
		ExpireOrderBatchCommand command= new ExpireOrderBatchCommand(query, isDay);
		command.process();
		return command.getExpiredOrders();
		
	}

	public List<OrderID> cancelOrders(UserID operatorID, Query query, boolean forceDestroy, String reason) {
		DeleteOrderBatchCommand deleteOrderBatchCommand = new DeleteOrderBatchCommand(operatorID, query, forceDestroy, reason);
		deleteOrderBatchCommand.process();
		return deleteOrderBatchCommand.getDeletedOrders();
	}

	/**
	 * The user orders batch carries no reason.
	 */
	public int cancelOrders(UserID operatorID, UserID ownerID, boolean forceDestroy, String reason) {
		return cancelOrders(operatorID, ownerID, forceDestroy);
	}
}
