/*
 * Base class for components that reconcile an AliveOrders message against internally known orders.
 * It holds the output sink, the transactional store and the node name, and it builds reject and
 * cancel execution reports addressed back to the sub ID of the message's sender. StatusPair and
 * checkExternalOrderStatus support the status comparisons subclasses make. The user connection
 * callbacks do nothing here.
 */
package com.ixvalio.st.aliveorders;

import com.ixvalio.ibus.store.TransactionalStore;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.AliveOrdersTrigger;
import com.ixvalio.messages.fields.ExecType;
import com.ixvalio.messages.fields.OrdStatus;
import com.ixvalio.messages.fields.Trigger;
import com.ixvalio.messages.structures.AliveOrders;
import com.ixvalio.messages.structures.ExecutionReport;
import com.ixvalio.messages.structures.GatewayRestate;
import com.ixvalio.messages.structures.MessageRouting;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.messages.structures.User;
import com.ixvalio.st.usermgt.UserConnectionListener;

import java.util.List;

public abstract class AbstractAliveOrdersCompiler implements UserConnectionListener {

	protected final AliveOrdersOutput output;

	protected final TransactionalStore transactionalStore;

    protected final String nodeName;

    /**
     * Set only through setCancelUnknownAliveOrders and read by subclasses; it defaults to false.
     */
    protected boolean cancelUnknownAliveOrders;

	public AbstractAliveOrdersCompiler(String nodeName, AliveOrdersOutput output, TransactionalStore transactionalStore) {
        this.nodeName = nodeName;
		this.output = output;
		this.transactionalStore = transactionalStore;
	}

	public abstract void onAliveOrders(AliveOrders aliveOrders);

	public abstract List<AliveOrders> generateAliveOrdersMessages(User user, AliveOrdersTrigger trigger);


	protected ExecutionReport createExecutionReportRejectExternal(Order external, MessageRouting messageRouting) {
		// The default reason names the external order's status.
		return createExecutionReportRejectExternal(external, messageRouting, "AliveOrders message can not contain a "+external.getOrdStatus()+" order");
	}

	/**
	 * The report keeps the external order's own status and targets the sender's sub ID, and it is
	 * tagged as a reconciliation.
	 */
	protected ExecutionReport createExecutionReportRejectExternal(Order external, MessageRouting messageRouting, String reason) {
		ExecutionReport er = STMessageFactory.newExecutionReport(ExecType.REJECTED(), external.getOrdStatus(),
				external.getClientOrderID(), external.getSecurityDefinition());
        er.getMessageRouting().setTargetSubID(messageRouting.getSenderSubID());
		er.setTrigger(Trigger.RECONCILIATION());
		er.setReason(reason);
		return er;
	}

	/**
	 * The report always carries CANCELED as its status, whatever the external order held.
	 */
	protected ExecutionReport createExecutionReportCancelExternal(Order external, MessageRouting messageRouting, String reason) {
		ExecutionReport er = STMessageFactory.newExecutionReport(ExecType.CANCELED(), OrdStatus.CANCELED(),
				external.getClientOrderID(), external.getSecurityDefinition());
        er.getMessageRouting().setTargetSubID(messageRouting.getSenderSubID());
		er.setReason(reason);
		er.setTrigger(Trigger.RECONCILIATION());
		return er;
	}

	/**
	 * An external and an internal order status held together; a null order gives a null status.
	 */
	class StatusPair{
		final OrdStatus externalStatus;
		final OrdStatus internalStatus;

		StatusPair(Order external, Order internal){
			this.externalStatus= external != null ? external.getOrdStatus() : null;
			this.internalStatus= internal != null ? internal.getOrdStatus() : null;
		}

		StatusPair(OrdStatus externalStatus, OrdStatus internalStatus){
			this.externalStatus = externalStatus;
			this.internalStatus = internalStatus;
		}

		/**
		 * Null matches only null, so a missing order is told apart from any real status.
		 */
		private boolean equalPair(OrdStatus a, OrdStatus b){
			if(a==null)
				if(b==null)
					return true;
				else
					return false;
			else
				return a.equals(b);
		}

		/**
		 * True only when both given statuses match the stored ones, for example (null, NEW)
		 * against a pair built from no external order and a NEW internal one.
		 */
		public boolean isPair(OrdStatus ext, OrdStatus intr){
			if(equalPair(ext, externalStatus) && equalPair(intr, internalStatus)){
				return true;
			}
			return false;
		}

		@Override
		public String toString() {
			return "externalStatus="+externalStatus+" | internalStatus="+internalStatus;
		}

	}

	public String getNodeName() {
		return nodeName;
	}

	/**
	 * The connection, disconnection and restate callbacks do nothing in this base class.
	 */
	@Override
	public void onUserConnection(User user) {

	}

	@Override
	public void onUserDisconnection(User user) {

	}

	@Override
	public void onUserRestate(User user, GatewayRestate gatewayRestate) {

	}

	public void setCancelUnknownAliveOrders(boolean cancelUnknownAliveOrders) {
		this.cancelUnknownAliveOrders = cancelUnknownAliveOrders;
	}

	/**
	 * Checks if the given external order status consider the order as
	 * "terminated". Once a status is considered "terminated", the corresponding
	 * order should not appear anymore in any AliveOrders message from an external gateway.
	 *
	 * @param externalStatus
	 *            the order status.
	 * @return false if the status is null or terminated.
	 */
	protected static boolean checkExternalOrderStatus(OrdStatus externalStatus){
		if(externalStatus == null){
			return false;
		}

		if(externalStatus.equals(OrdStatus.FILLED())){ // for any orderStatus
			return false;
		}

		if(externalStatus.equals(OrdStatus.EXPIRED())){ // for any orderStatus
			return false;
		}

		if(externalStatus.equals(OrdStatus.REJECTED())){ // for any orderStatus
			return false;
		}

		if(externalStatus.equals(OrdStatus.DONE_FOR_DAY())){ // for any orderStatus
			return false;
		}

		// A status not listed above, CANCELED among them, counts as live.
		return true;
	}

}
