/*
 * Copies the values of one market data entry onto another, one field at a time. With checkIsSet
 * false every field is written, nulls included, so the copy takes on the original's values
 * throughout; with checkIsSet true only the fields present on the original are written and the
 * copy keeps its own value everywhere else, which makes the call an overlay. Presence is a null
 * check for object fields and an isSet flag for the others. The trading conditions list is copied
 * into a new list, and custom fields are copied last.
 */
package com.ixvalio.messages.duplicator;

import com.ixvalio.messages.fields.TradingCondition;
import com.ixvalio.messages.structures.MarketDataEntry;
import java.util.ArrayList;

/**
 * Copies the fields of a market data entry onto another entry.
 */
public class MarketDataEntryDuplicator<T extends MarketDataEntry> {

	/**
	 * The class holds no state, so one shared instance serves every caller that needs no subclass
	 * behaviour.
	 */
	public static final MarketDataEntryDuplicator<MarketDataEntry> instance = new MarketDataEntryDuplicator<MarketDataEntry>();

	/**
	 * Protected so that only subclasses, which bind T to their own entry type, can create further
	 * instances.
	 */
	protected MarketDataEntryDuplicator() {
	}

	/**
	 * Copies the fields of the original onto the copy, then adds its custom fields. With checkIsSet
	 * only the fields set on the original are copied.
	 */
	public void copyFields(MarketDataEntry original, T copy, boolean checkIsSet) {
		// For example, with checkIsSet true and no MDEntryID on the original, the copy keeps its
		// current ID; with checkIsSet false the copy's ID is set to null.
		if (!checkIsSet || original.getMDEntryID() != null) {
			copy.setMDEntryID(original.getMDEntryID());
		}
		// These fields are tested through their isSet flags rather than against null, so an unset
		// value is skipped in overlay mode instead of being copied as a default.
		if (!checkIsSet || original.isSetIsIndicative()) {
			copy.setIsIndicative(original.getIsIndicative());
		}
		if (!checkIsSet || original.isSetIsActive()) {
			copy.setIsActive(original.getIsActive());
		}
		if (!checkIsSet || original.isSetLocallyTradable()) {
			copy.setLocallyTradable(original.getLocallyTradable());
		}
		if (!checkIsSet || original.getTradingConditions() != null) {
			// A new list is built so that adding to or removing from either entry's trading
			// conditions later does not change the other's; a null list is passed on as null.
			copy.setTradingConditions(original.getTradingConditions() == null ? null : new ArrayList<TradingCondition>(original.getTradingConditions()));
		}
		if (!checkIsSet || original.getClient() != null) {
			copy.setClient(original.getClient());
		}
		if (!checkIsSet || original.getExecAuthority() != null) {
			copy.setExecAuthority(original.getExecAuthority());
		}
		if (!checkIsSet || original.isSetDepthPosition()) {
			copy.setDepthPosition(original.getDepthPosition());
		}
		if (!checkIsSet || original.getMinQty() != null) {
			copy.setMinQty(original.getMinQty());
		}
		if (!checkIsSet || original.getUpdateAction() != null) {
			copy.setUpdateAction(original.getUpdateAction());
		}
		if (!checkIsSet || original.getHiddenQty() != null) {
			copy.setHiddenQty(original.getHiddenQty());
		}
		if (!checkIsSet || original.getCurrency() != null) {
			copy.setCurrency(original.getCurrency());
		}
		if (!checkIsSet || original.isSetOrderCount()) {
			copy.setOrderCount(original.getOrderCount());
		}
		if (!checkIsSet || original.getTimeStamp() != null) {
			copy.setTimeStamp(original.getTimeStamp());
		}
		if (!checkIsSet || original.getDate() != null) {
			copy.setDate(original.getDate());
		}
		if (!checkIsSet || original.getOwner() != null) {
			copy.setOwner(original.getOwner());
		}
		if (!checkIsSet || original.getPrice() != null) {
			copy.setPrice(original.getPrice());
		}
		if (!checkIsSet || original.getQuantity() != null) {
			copy.setQuantity(original.getQuantity());
		}
		if (!checkIsSet || original.getOrderID() != null) {
			copy.setOrderID(original.getOrderID());
		}
		if (!checkIsSet || original.getInHouseQuantity() != null) {
			copy.setInHouseQuantity(original.getInHouseQuantity());
		}
		copy.copyCustomFieldsFrom(original);
	}
}
