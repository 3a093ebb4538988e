/*
 * Contract that gives the lock a command must hold for a security, message, order or RFQ, and
 * picks the engine for a new order. It also tracks the orders, RFQs, quotes and conversations
 * attached to each lock, so a caller can tell when a group is idle and drop its queue session.
 */
package com.ixvalio.ibus.executiongroup;

import com.ixvalio.messages.Message;
import com.ixvalio.messages.fields.ClientOrderID;
import com.ixvalio.messages.fields.ClientRFQID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.Conversation;
import com.ixvalio.messages.structures.NewOrderSingle;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.Quote;
import com.ixvalio.messages.structures.RequestForQuote;
import com.ixvalio.util.concurrent.queue.MultiSessionsBlockingQueue;

/**
 * Gives the execution group lock of messages and engine objects, and tracks the objects attached to each group.
 */
public interface ExecutionGroupProvider {

	/**
	 * Engine a new order is processed by.
	 */
	enum TargetEngine {
		/**
		 * Chosen per new order by getTargetEngine.
		 */
		MATCHING_ENGINE, RFQ_ENGINE
	}

	ExecutionGroupLock getExecutionGroup(SecurityID securityID);

	ExecutionGroupLock getExecutionGroup(Message message);

	ExecutionGroupLock getExecutionGroup(Order order);

	ExecutionGroupLock getExecutionGroup(RequestForQuote rfq);

	/**
	 * In ExecutionGroupManager this returns the existing shared group rather than a new one.
	 */
	ExecutionGroupLock createExecutionGroup(Order order);

	TargetEngine getTargetEngine(NewOrderSingle newOrderSingle);

	/**
	 * Each add should be paired with a remove that uses the same lock, since ExecutionGroupManager
	 * raises the attached count on add and lowers it on remove.
	 */
	void add(Order order, ExecutionGroupLock executionGroupLock);

	void add(RequestForQuote rfq, ExecutionGroupLock executionGroupLock);

	void add(Quote quote, ExecutionGroupLock executionGroupLock);

	void add(Conversation conversation, ExecutionGroupLock executionGroupLock);

	void remove(Order order, ExecutionGroupLock executionGroupLock);

	void remove(RequestForQuote rfq, ExecutionGroupLock executionGroupLock);

	void remove(Quote quote, ExecutionGroupLock executionGroupLock);

	void remove(Conversation conversation, ExecutionGroupLock executionGroupLock);

	/**
	 * Clears only the client-ID lookup entry; the attached count is lowered by remove(Order,
	 * lock).
	 */
	void remove(UserID userID, ClientOrderID clientOrderID);

	void remove(UserID userID, ClientRFQID clientRFQID);

	/**
	 * True while at least one added element has not yet been removed for this lock.
	 */
	boolean hasElementsAttached(ExecutionGroupLock executionGroupLock);

	/**
	 * The queue holds one session per lock.
	 */
	void removeSession(MultiSessionsBlockingQueue<ExecutionGroupLock, Message> queue, ExecutionGroupLock executionGroupLock);
}
