package com.ixvalio.st.aliveorders;

import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AliveOrdersTrigger;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.User;

import java.util.Collections;
import java.util.List;

/**
 * Compiles the alive orders of a user from the active context of the transactional store.
 */
public class DefaultAliveOrdersCompiler extends AbstractAliveOrdersCompiler {

	public DefaultAliveOrdersCompiler(String nodeName, TransactionalStore transactionalStore) {
		super(nodeName, null, transactionalStore);
	}

	/**
	 * DefaultCommandFactory builds no command for AliveOrders, so nothing calls this.
	 */
	@Override
	public void onAliveOrders(AliveOrders aliveOrders) {
		throw new UnsupportedOperationException("AliveOrders are not processed by this engine: DefaultCommandFactory builds no command for them");
	}

	/**
	 * One message, addressed to the user, with the user's live orders.
	 */
	@Override
	public List<AliveOrders> generateAliveOrdersMessages(User user, AliveOrdersTrigger trigger) {
		AliveOrders aliveOrders = STMessageFactory.newAliveOrders();
		aliveOrders.getMessageRouting().setTargetSubID(user.getUserID());
		aliveOrders.setNodeName(nodeName);
		for (Order order : transactionalStore.getActiveContext().getActiveOrders()) {
			// Matched on user IDs rather than on User instances, so another User object with the
			// same ID still gets its orders.
			if (user.getUserID().equals(order.getOwner().getUserID())) {
				aliveOrders.addOrder(order);
			}
		}
		// Always exactly one message, even when the user has no live orders.
		return Collections.singletonList(aliveOrders);
	}
}
