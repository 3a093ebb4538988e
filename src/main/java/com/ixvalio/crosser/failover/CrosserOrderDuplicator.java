/*
 * Copies an incoming Order onto a CrosserOrder through the inherited OrderDuplicator field copy,
 * used through a single shared instance. The owner and security definition are not taken from the
 * incoming order. They are resolved against the local UsersManager and InstrumentProvider, and the
 * copy keeps its own failover data.
 */
package com.ixvalio.crosser.failover;

import com.ixvalio.crosser.order.CrosserOrder;
import com.ixvalio.ibus.instruments.InstrumentProvider;
import com.ixvalio.messages.duplicator.OrderDuplicator;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.SecurityDefinition;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.usermgt.UsersManager;
import com.ixvalio.stm.datamodel.OrderImpl;
import com.ixvalio.stm.datamodel.TransactionalOrder;
import com.ixvalio.stm.transaction.listener.TransactionalFieldListener;

public class CrosserOrderDuplicator extends OrderDuplicator<CrosserOrder> {

	/**
	 * Shared stateless instance; the constructor is private, so callers go through
	 * updateCrosserOrder.
	 */
	public final static CrosserOrderDuplicator crosserOrderDuplicatorInstance = new CrosserOrderDuplicator();

	private CrosserOrderDuplicator() {}

	@Override
	protected FailoverData createFailoverData(Order original, CrosserOrder copy, FailoverData originalFailoverData) {
		return copy.getFailoverData();
	}

	@Override
	protected void fillSecurityDefinition(Order original, CrosserOrder copy, boolean checkIsSet) {}

	@Override
	protected void fillOwner(Order original, CrosserOrder copy, boolean checkIsSet) {}

	/**
	 * Mutates and returns orderToUpdate. The owner and security definition are set first from
	 * local lookups, then the remaining fields are copied. A user or security ID unknown locally
	 * leaves that property null, which loadOrder then rejects. The incoming order must have a
	 * non-null owner and security definition, since their IDs are read directly.
	 */
	public static CrosserOrder updateCrosserOrder(Order order,
			CrosserOrder orderToUpdate,
			TransactionalFieldListener<TransactionalOrder> orderTransactionHandler,
			UsersManager usersManager,
			InstrumentProvider instrumentProvider) {

		fillOwner(order, usersManager, orderToUpdate);
		fillSecurityDefinition(order, instrumentProvider, orderToUpdate);

		crosserOrderDuplicatorInstance.copyFields(order, orderToUpdate, true);
		return orderToUpdate;
	}

	private static void fillSecurityDefinition(Order order, InstrumentProvider instrumentProvider, OrderImpl orderImpl) {
		SecurityDefinition secDef = instrumentProvider.getInstrumentBySecurityID(order.getSecurityDefinition().getSecurityID());
		orderImpl.setSecurityDefinition(secDef);
	}

	private static void fillOwner(Order order, UsersManager usersManager, OrderImpl orderImpl) {
		User owner = usersManager.getUser(order.getOwner().getUserID());
		orderImpl.setOwner(owner);
	}
}
