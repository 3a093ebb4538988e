package com.ixvalio.messages.duplicator;

import com.ixvalio.messages.structures.Quote;

/**
 * Copies the fields of a quote onto another quote.
 */
public class QuoteDuplicator<T extends Quote> {

	public static final QuoteDuplicator<Quote> instance = new QuoteDuplicator<Quote>();

	protected QuoteDuplicator() {
	}

	/**
	 * Copies the fields of the original onto the copy, then adds its custom fields. With checkIsSet
	 * only the fields set on the original are copied.
	 */
	public void copyFields(Quote original, T copy, boolean checkIsSet) {
		// With checkIsSet false every guarded field is written, nulls included, overwriting the
		// copy.
		if (!checkIsSet || original.getQuoteID() != null) {
			copy.setQuoteID(original.getQuoteID());
		}
		if (!checkIsSet || original.getRFQID() != null) {
			copy.setRFQID(original.getRFQID());
		}
		if (!checkIsSet || original.getOwner() != null) {
			copy.setOwner(original.getOwner());
		}
		if (!checkIsSet || original.getClient() != null) {
			copy.setClient(original.getClient());
		}
		if (!checkIsSet || original.getTimeStamp() != null) {
			copy.setTimeStamp(original.getTimeStamp());
		}
		if (!checkIsSet || original.getExpireTimeStamp() != null) {
			copy.setExpireTimeStamp(original.getExpireTimeStamp());
		}
		if (!checkIsSet || original.getBidPrice() != null) {
			copy.setBidPrice(original.getBidPrice());
		}
		if (!checkIsSet || original.getBidQuantity() != null) {
			copy.setBidQuantity(original.getBidQuantity());
		}
		if (!checkIsSet || original.getOfferPrice() != null) {
			copy.setOfferPrice(original.getOfferPrice());
		}
		if (!checkIsSet || original.getOfferQuantity() != null) {
			copy.setOfferQuantity(original.getOfferQuantity());
		}
		// This field is copied on every call, even with checkIsSet true, so the copy always takes
		// the original's value.
		copy.setAcknowledgeOnTrade(original.getAcknowledgeOnTrade());
		// Custom fields are added last, whatever checkIsSet is.
		copy.copyCustomFieldsFrom(original);
	}
}
