package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.Strategy;

/**
 * Helpers on {@link Strategy} structures.
 */
public final class StrategyUtil {

	private StrategyUtil() {
	}

	/** A detached copy of the strategy as its default bean, nested structures included. */
	public static Strategy toStrategyBean(Strategy value) {
		return BeanCopier.toBean(Strategy.class, value, true);
	}
}
