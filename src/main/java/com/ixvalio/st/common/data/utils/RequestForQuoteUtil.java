package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.RequestForQuote;

/**
 * Helpers on {@link RequestForQuote} structures.
 */
public final class RequestForQuoteUtil {

	private RequestForQuoteUtil() {
	}

	/** A detached copy of the request for quote as its default bean, nested structures included. */
	public static RequestForQuote toRequestForQuoteBean(RequestForQuote value) {
		// Always a deep copy. There is no shallow variant here, unlike orders.
		return BeanCopier.toBean(RequestForQuote.class, value, true);
	}
}
