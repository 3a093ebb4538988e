package com.ixvalio.messages.fields;

import java.math.BigDecimal;

/**
 * Offset from the order price within which a discretionary order may trade.
 */
public final class DiscretionOffsetValue extends AbstractDecimalField<DiscretionOffsetValue> {

	/**
	 * There is no factory here. Values compare numerically, so 0.5 equals 0.50.
	 */
	private DiscretionOffsetValue(BigDecimal value) {
		super(value);
	}
}
