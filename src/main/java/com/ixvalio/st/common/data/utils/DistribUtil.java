package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.Distrib;

/**
 * Helpers on {@link Distrib} structures.
 */
public final class DistribUtil {

	private DistribUtil() {
	}

	/** A detached copy of the distribution as its default bean, nested structures included. */
	public static Distrib toDistribBean(Distrib value) {
		// Null gives null; without a DistribBean class this throws IllegalStateException.
		return BeanCopier.toBean(Distrib.class, value, true);
	}
}
