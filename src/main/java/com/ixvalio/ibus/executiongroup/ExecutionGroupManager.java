/*
 * Maps securities, messages, orders and RFQs to a lock, one per security ID. Anything without a
 * security falls into a single default group. Groups are created lazily through putIfAbsent, so
 * concurrent callers always share one instance per security. Add and remove calls keep a per-lock
 * counter that hasElementsAttached reads. Adds of orders and RFQs also record the lock under an
 * (owner user ID, client ID) key, which only the client-ID remove methods clear.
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
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.SecurityMessage;
import com.ixvalio.util.concurrent.queue.MultiSessionsBlockingQueue;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Execution groups by instrument: messages and objects of one security share one lock, the others share a default group. It also counts the objects attached to each group and remembers the group of each client order or RFQ id.
 */
public class ExecutionGroupManager implements ExecutionGroupProvider {

	/** Lock that does nothing, for commands run outside any execution group. */
	public static final ExecutionGroupLock NULL = new ExecutionGroupLock() {
		@Override
		public void lock() {
		}

		@Override
		public void unlock() {
		}

		@Override
		public String toString() {
			return "ExecutionGroup{NULL}";
		}
	};

	/**
	 * Wait limit passed to every group this manager creates, including the default group.
	 */
	private final long timeoutMillis;
	private final ExecutionGroup defaultGroup;
	/**
	 * Created on first use and never removed, so a security keeps the same lock for the life of
	 * the manager.
	 */
	private final ConcurrentHashMap<SecurityID, ExecutionGroup> groups = new ConcurrentHashMap<SecurityID, ExecutionGroup>();
	/**
	 * Number of orders, RFQs, quotes and conversations attached to each lock. An entry exists only
	 * while its count is above zero.
	 */
	private final ConcurrentHashMap<ExecutionGroupLock, AtomicInteger> attached = new ConcurrentHashMap<ExecutionGroupLock, AtomicInteger>();
	/**
	 * Keyed by a two-element list of user ID and client ID. List equality compares the elements,
	 * so a freshly built list with the same values finds the entry.
	 */
	private final ConcurrentHashMap<List<Object>, ExecutionGroupLock> byClientID = new ConcurrentHashMap<List<Object>, ExecutionGroupLock>();

	public ExecutionGroupManager() {
		// The default wait is 60000 ms, or one minute, for a group lock.
		this(60000L);
	}

	public ExecutionGroupManager(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		// A null security ID gives this group the name "default" in toString.
		this.defaultGroup = new ExecutionGroup(null, timeoutMillis);
	}

	@Override
	public ExecutionGroupLock getExecutionGroup(SecurityID securityID) {
		if (securityID == null) {
			return defaultGroup;
		}
		// Quick read first, so the usual case of an existing group allocates nothing.
		ExecutionGroup group = groups.get(securityID);
		if (group == null) {
			ExecutionGroup newGroup = new ExecutionGroup(securityID, timeoutMillis);
			// If two threads race, putIfAbsent keeps the first group stored, and the loser drops
			// its own and uses the winner's.
			group = groups.putIfAbsent(securityID, newGroup);
			if (group == null) {
				group = newGroup;
			}
		}
		return group;
	}

	@Override
	public ExecutionGroupLock getExecutionGroup(Message message) {
		// Only SecurityMessage carries a security definition. Any other message, or one with no
		// definition, goes to the default group.
		if (message instanceof SecurityMessage) {
			SecurityDefinition secDef = ((SecurityMessage) message).getSecurityDefinition();
			if (secDef != null) {
				// A definition whose security ID is null also ends in the default group, through
				// the null check above.
				return getExecutionGroup(secDef.getSecurityID());
			}
		}
		return defaultGroup;
	}

	@Override
	public ExecutionGroupLock getExecutionGroup(Order order) {
		// An order without a security definition shares the default group, like any message
		// without one.
		SecurityDefinition secDef = order.getSecurityDefinition();
		return getExecutionGroup(secDef == null ? null : secDef.getSecurityID());
	}

	@Override
	public ExecutionGroupLock getExecutionGroup(RequestForQuote rfq) {
		SecurityDefinition secDef = rfq.getSecurityDefinition();
		return getExecutionGroup(secDef == null ? null : secDef.getSecurityID());
	}

	@Override
	public ExecutionGroupLock createExecutionGroup(Order order) {
		// No lock is made per order: this returns the same shared group as
		// getExecutionGroup(order).
		return getExecutionGroup(order);
	}

	@Override
	public TargetEngine getTargetEngine(NewOrderSingle newOrderSingle) {
		// A new order that carries an RFQ ID goes to the RFQ engine, and every other new order
		// goes to the matching engine.
		return newOrderSingle.isSetRFQID() ? TargetEngine.RFQ_ENGINE : TargetEngine.MATCHING_ENGINE;
	}

	@Override
	public void add(Order order, ExecutionGroupLock executionGroupLock) {
		// The count rises even when the order has no owner or client ID. Adding the same order
		// twice counts it twice.
		attach(executionGroupLock);
		if (order.getOwner() != null && order.getClientOrderID() != null) {
			// A later add with the same owner and client ID replaces the earlier lock.
			byClientID.put(Arrays.<Object>asList(order.getOwner().getUserID(), order.getClientOrderID()), executionGroupLock);
		}
	}

	@Override
	public void add(RequestForQuote rfq, ExecutionGroupLock executionGroupLock) {
		attach(executionGroupLock);
		if (rfq.getRequester() != null && rfq.getClientRFQID() != null) {
			byClientID.put(Arrays.<Object>asList(rfq.getRequester().getUserID(), rfq.getClientRFQID()), executionGroupLock);
		}
	}

	@Override
	public void add(Quote quote, ExecutionGroupLock executionGroupLock) {
		attach(executionGroupLock);
	}

	@Override
	public void add(Conversation conversation, ExecutionGroupLock executionGroupLock) {
		attach(executionGroupLock);
	}

	@Override
	public void remove(Order order, ExecutionGroupLock executionGroupLock) {
		// Only lowers the count. The client-ID entry stays until remove(UserID, ClientOrderID) is
		// called.
		detach(executionGroupLock);
	}

	@Override
	public void remove(RequestForQuote rfq, ExecutionGroupLock executionGroupLock) {
		detach(executionGroupLock);
	}

	@Override
	public void remove(Quote quote, ExecutionGroupLock executionGroupLock) {
		detach(executionGroupLock);
	}

	@Override
	public void remove(Conversation conversation, ExecutionGroupLock executionGroupLock) {
		detach(executionGroupLock);
	}

	@Override
	public void remove(UserID userID, ClientOrderID clientOrderID) {
		// Builds the same list shape as add, so it removes exactly the key stored there.
		byClientID.remove(Arrays.<Object>asList(userID, clientOrderID));
	}

	@Override
	public void remove(UserID userID, ClientRFQID clientRFQID) {
		byClientID.remove(Arrays.<Object>asList(userID, clientRFQID));
	}

	@Override
	public boolean hasElementsAttached(ExecutionGroupLock executionGroupLock) {
		AtomicInteger count = attached.get(executionGroupLock);
		// False both when the lock was never attached and when its count has fallen to zero.
		return count != null && count.get() > 0;
	}

	/**
	 * Drops the queue session of a group once nothing is attached to it any more.
	 */
	@Override
	public void removeSession(MultiSessionsBlockingQueue<ExecutionGroupLock, Message> queue, ExecutionGroupLock executionGroupLock) {
		// The lock is the session key of the queue.
		queue.removeSession(executionGroupLock);
	}

	private void attach(ExecutionGroupLock executionGroupLock) {
		AtomicInteger count = attached.get(executionGroupLock);
		if (count == null) {
			// Same putIfAbsent race handling as for groups, so concurrent attaches share one
			// counter.
			AtomicInteger newCount = new AtomicInteger();
			count = attached.putIfAbsent(executionGroupLock, newCount);
			if (count == null) {
				count = newCount;
			}
		}
		count.incrementAndGet();
	}

	private void detach(ExecutionGroupLock executionGroupLock) {
		AtomicInteger count = attached.get(executionGroupLock);
		// Detaching a lock that has no counter does nothing. When the count reaches zero or below,
		// its entry is dropped.
		if (count != null && count.decrementAndGet() <= 0) {
			// The two-argument remove deletes the entry only while it still maps to this counter,
			// so a counter installed meanwhile by another thread is kept.
			attached.remove(executionGroupLock, count);
		}
	}
}
