package com.ixvalio.st.common.data.utils;

import com.ixvalio.messages.structures.Position;

/**
 * Helpers on {@link Position} structures.
 */
public final class PositionUtil {

	private PositionUtil() {
	}

	/** A detached copy of the position as its default bean, nested structures included. */
	public static Position toPositionBean(Position value) {
		return BeanCopier.toBean(Position.class, value, true);
	}

	public static String toPositionBeanString(Position value) {
		// A null position prints as "null" and is never copied.
		return value == null ? "null" : String.valueOf(toPositionBean(value));
	}
}
