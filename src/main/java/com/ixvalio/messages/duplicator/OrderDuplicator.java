/*
 * Copies the values of one order onto another, including the nested failover data. With checkIsSet
 * false every order field is written, nulls included; with checkIsSet true only the fields present
 * on the original (non-null, or with their isSet flag raised) are written and the copy keeps its
 * other values. Security definition, owner and the failover data object go through protected
 * hooks, so a subclass can choose how each is resolved while copyFields keeps the field-by-field
 * order. Lists are copied into new lists; order and failover custom fields are copied after the
 * fields of their own structure.
 */
package com.ixvalio.messages.duplicator;

import com.ixvalio.messages.fields.ExecutionCondition;
import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.structures.FailoverData;
import com.ixvalio.messages.structures.FailoverDataBean;
import com.ixvalio.messages.structures.Order;
import java.util.ArrayList;

/**
 * Copies the fields of an order, with its failover data, onto another order.
 */
public class OrderDuplicator<T extends Order> {

	/**
	 * The class holds no state, so this one instance serves every caller that needs no subclass
	 * behaviour.
	 */
	public static final OrderDuplicator<Order> instance = new OrderDuplicator<Order>();

	/**
	 * Protected so that only subclasses, which bind T and may override the hooks, can create
	 * further instances.
	 */
	protected OrderDuplicator() {
	}

	/**
	 * Copies the fields of the original onto the copy, then adds its custom fields. With checkIsSet
	 * only the fields set on the original are copied.
	 */
	public void copyFields(Order original, T copy, boolean checkIsSet) {
		// Runs the security definition hook before any other field, so an override that resolves
		// it differently still follows the same checkIsSet rule.
		fillSecurityDefinition(original, copy, checkIsSet);
		fillOwner(original, copy, checkIsSet);
		if (!checkIsSet || original.getOrdType() != null) {
			copy.setOrdType(original.getOrdType());
		}
		if (!checkIsSet || original.getTimeInForce() != null) {
			copy.setTimeInForce(original.getTimeInForce());
		}
		// Presence of the execution conditions is tested through the isSet flag rather than a null
		// check, and the list is copied into a new one so later edits on either order do not reach
		// the other.
		if (!checkIsSet || original.isSetExecutionConditions()) {
			copy.setExecutionConditions(new ArrayList<ExecutionCondition>(original.getExecutionConditions()));
		}
		if (!checkIsSet || original.getOrdStatus() != null) {
			copy.setOrdStatus(original.getOrdStatus());
		}
		if (!checkIsSet || original.getCreationDate() != null) {
			copy.setCreationDate(original.getCreationDate());
		}
		if (!checkIsSet || original.getDate() != null) {
			copy.setDate(original.getDate());
		}
		if (!checkIsSet || original.getInitialDate() != null) {
			copy.setInitialDate(original.getInitialDate());
		}
		if (!checkIsSet || original.getTimeStamp() != null) {
			copy.setTimeStamp(original.getTimeStamp());
		}
		if (!checkIsSet || original.getClient() != null) {
			copy.setClient(original.getClient());
		}
		if (!checkIsSet || original.getQuantity() != null) {
			copy.setQuantity(original.getQuantity());
		}
		if (!checkIsSet || original.getLeavesQuantity() != null) {
			copy.setLeavesQuantity(original.getLeavesQuantity());
		}
		if (!checkIsSet || original.getCumulatedQuantity() != null) {
			copy.setCumulatedQuantity(original.getCumulatedQuantity());
		}
		if (!checkIsSet || original.getStopPrice() != null) {
			copy.setStopPrice(original.getStopPrice());
		}
		if (!checkIsSet || original.getDiscretionOffsetValue() != null) {
			copy.setDiscretionOffsetValue(original.getDiscretionOffsetValue());
		}
		if (!checkIsSet || original.getMinimumQuantity() != null) {
			copy.setMinimumQuantity(original.getMinimumQuantity());
		}
		if (!checkIsSet || original.getIcebergPeak() != null) {
			copy.setIcebergPeak(original.getIcebergPeak());
		}
		if (!checkIsSet || original.isSetIcebergRefillPeriod()) {
			copy.setIcebergRefillPeriod(original.getIcebergRefillPeriod());
		}
		if (!checkIsSet || original.isSetAcknowledgeOnTradeTimeout()) {
			copy.setAcknowledgeOnTradeTimeout(original.getAcknowledgeOnTradeTimeout());
		}
		if (!checkIsSet || original.getOrderID() != null) {
			copy.setOrderID(original.getOrderID());
		}
		if (!checkIsSet || original.getClientOrderID() != null) {
			copy.setClientOrderID(original.getClientOrderID());
		}
		if (!checkIsSet || original.getOrigClientOrderID() != null) {
			copy.setOrigClientOrderID(original.getOrigClientOrderID());
		}
		if (!checkIsSet || original.getSide() != null) {
			copy.setSide(original.getSide());
		}
		if (!checkIsSet || original.getDistrib() != null) {
			copy.setDistrib(original.getDistrib());
		}
		// A new list is built so the two orders do not share their trading conditions; a null list
		// is passed on as null.
		if (!checkIsSet || original.getTradingConditions() != null) {
			copy.setTradingConditions(original.getTradingConditions() == null ? null
					: new ArrayList<TradingCondition>(original.getTradingConditions()));
		}
		if (!checkIsSet || original.isSetIndicative()) {
			copy.setIndicative(original.getIndicative());
		}
		if (!checkIsSet || original.isSetLocallyTradable()) {
			copy.setLocallyTradable(original.getLocallyTradable());
		}
		if (!checkIsSet || original.getExpireTimeStamp() != null) {
			copy.setExpireTimeStamp(original.getExpireTimeStamp());
		}
		if (!checkIsSet || original.getCounterpartMsg() != null) {
			copy.setCounterpartMsg(original.getCounterpartMsg());
		}
		if (!checkIsSet || original.getMatchingComment() != null) {
			copy.setMatchingComment(original.getMatchingComment());
		}
		if (!checkIsSet || original.getClientRFQID() != null) {
			copy.setClientRFQID(original.getClientRFQID());
		}
		if (!checkIsSet || original.getRFQID() != null) {
			copy.setRFQID(original.getRFQID());
		}
		if (!checkIsSet || original.getMDEntryID() != null) {
			copy.setMDEntryID(original.getMDEntryID());
		}
		if (!checkIsSet || original.getOrchestrationInformation() != null) {
			copy.setOrchestrationInformation(original.getOrchestrationInformation());
		}
		if (!checkIsSet || original.getOrchestrationParentID() != null) {
			copy.setOrchestrationParentID(original.getOrchestrationParentID());
		}
		if (!checkIsSet || original.getExecAuthority() != null) {
			copy.setExecAuthority(original.getExecAuthority());
		}
		if (!checkIsSet || original.isSetDark()) {
			copy.setDark(original.getDark());
		}
		if (!checkIsSet || original.isSetPeggingKey()) {
			copy.setPeggingKey(original.getPeggingKey());
		}
		if (!checkIsSet || original.getLastOperatorID() != null) {
			copy.setLastOperatorID(original.getLastOperatorID());
		}
		if (!checkIsSet || original.getText() != null) {
			copy.setText(original.getText());
		}
		if (!checkIsSet || original.getTransactTimeStamp() != null) {
			copy.setTransactTimeStamp(original.getTransactTimeStamp());
		}
		if (!checkIsSet || original.getCurrency() != null) {
			copy.setCurrency(original.getCurrency());
		}
		if (!checkIsSet || original.getPrice() != null) {
			copy.setPrice(original.getPrice());
		}
		if (!checkIsSet || original.getAvgPx() != null) {
			copy.setAvgPx(original.getAvgPx());
		}
		if (!checkIsSet || original.getLastLiquidityInd() != null) {
			copy.setLastLiquidityInd(original.getLastLiquidityInd());
		}
		if (!checkIsSet || original.getExternalClientOrderIDPrefix() != null) {
			copy.setExternalClientOrderIDPrefix(original.getExternalClientOrderIDPrefix());
		}
		if (!checkIsSet || original.getMultiLegSecurityReference() != null) {
			copy.setMultiLegSecurityReference(original.getMultiLegSecurityReference());
		}
		if (!checkIsSet || original.getNegotiationID() != null) {
			copy.setNegotiationID(original.getNegotiationID());
		}
		if (!checkIsSet || original.getExecID() != null) {
			copy.setExecID(original.getExecID());
		}
		if (!checkIsSet || original.getPegPrice() != null) {
			copy.setPegPrice(original.getPegPrice());
		}
		if (!checkIsSet || original.isSetCircuitBroken()) {
			copy.setCircuitBroken(original.getCircuitBroken());
		}
		if (!checkIsSet || original.getTriggerPriceType() != null) {
			copy.setTriggerPriceType(original.getTriggerPriceType());
		}
		if (!checkIsSet || original.isSetStrategyID()) {
			copy.setStrategyID(original.getStrategyID());
		}
		if (!checkIsSet || original.isSetClientStrategyID()) {
			copy.setClientStrategyID(original.getClientStrategyID());
		}
		if (!checkIsSet || original.getGoodAfterTime() != null) {
			copy.setGoodAfterTime(original.getGoodAfterTime());
		}
		// This block depends on the original having failover data, not on checkIsSet: if the
		// original has none, the copy's failover data is neither replaced nor cleared in either
		// mode.
		FailoverData originalFailoverData = original.getFailoverData();
		if (originalFailoverData != null) {
			// With the default hook the copy gets a fresh bean here, so in overlay mode a failover
			// field missing on the original is left at the new bean's default, not at the copy's
			// previous value; for example, a copy whose VersionID was already set loses that value
			// when the original's VersionID is null.
			FailoverData failoverData = createFailoverData(original, copy, originalFailoverData);
			if (!checkIsSet || originalFailoverData.getVersionID() != null) {
				failoverData.setVersionID(originalFailoverData.getVersionID());
			}
			if (!checkIsSet || originalFailoverData.getPreviousVersionID() != null) {
				failoverData.setPreviousVersionID(originalFailoverData.getPreviousVersionID());
			}
			if (!checkIsSet || originalFailoverData.getReservedQty() != null) {
				failoverData.setReservedQty(originalFailoverData.getReservedQty());
			}
			if (!checkIsSet || originalFailoverData.getExternalOrderID() != null) {
				failoverData.setExternalOrderID(originalFailoverData.getExternalOrderID());
			}
			if (!checkIsSet || originalFailoverData.getPendingData() != null) {
				failoverData.setPendingData(originalFailoverData.getPendingData());
			}
			if (!checkIsSet || originalFailoverData.isSetPendingCommandOrderIDCounter()) {
				failoverData.setPendingCommandOrderIDCounter(originalFailoverData.getPendingCommandOrderIDCounter());
			}
			if (!checkIsSet || originalFailoverData.isSetLastAckedComandOrderIDCounter()) {
				failoverData.setLastAckedComandOrderIDCounter(originalFailoverData.getLastAckedComandOrderIDCounter());
			}
			if (!checkIsSet || originalFailoverData.getLastAckedOrdStatus() != null) {
				failoverData.setLastAckedOrdStatus(originalFailoverData.getLastAckedOrdStatus());
			}
			// The failover structure carries its own custom fields, so they are copied onto the
			// new failover data separately from the order's.
			failoverData.copyCustomFieldsFrom(originalFailoverData);
		}
		// The order's own custom fields are copied last, once every fixed field has been written.
		copy.copyCustomFieldsFrom(original);
	}

	/**
	 * Copies the securityDefinition; subclasses may resolve it otherwise.
	 */
	protected void fillSecurityDefinition(Order original, T copy, boolean checkIsSet) {
		// By default the original's security definition is handed over unchanged, skipped in
		// overlay mode when it is null.
		if (!checkIsSet || original.getSecurityDefinition() != null) {
			copy.setSecurityDefinition(original.getSecurityDefinition());
		}
	}
	/**
	 * Copies the owner; subclasses may resolve it otherwise.
	 */
	protected void fillOwner(Order original, T copy, boolean checkIsSet) {
		// By default the original's owner is handed over unchanged, skipped in overlay mode when
		// it is null.
		if (!checkIsSet || original.getOwner() != null) {
			copy.setOwner(original.getOwner());
		}
	}
	/**
	 * Gives the failover data of the copy that receives the original's failover fields: by default a
	 * new FailoverDataBean set on the copy.
	 */
	protected FailoverData createFailoverData(Order original, T copy, FailoverData originalFailoverData) {
		FailoverData failoverData = new FailoverDataBean();
		// The bean is attached to the copy before it is filled, so the fields copyFields writes
		// afterwards land on the object the copy holds; an override may instead return the copy's
		// existing failover data to overlay it rather than replace it.
		copy.setFailoverData(failoverData);
		return failoverData;
	}
}
