package com.ixvalio.ibus.aggregation;

import com.ixvalio.messages.fields.Price;
import com.ixvalio.st.common.data.ScaledDecimal;

/**
 * Detects prices too far from a reference price: above the reference times the ratio or below the reference divided by it.
 */
public class OutOfRangeDetectorImpl {

	private final boolean enabled;
	private final ScaledDecimal ratio;

	public OutOfRangeDetectorImpl(boolean enabled, ScaledDecimal ratio) {
		this.enabled = enabled;
		this.ratio = ratio;
	}

	public boolean isOutOfRange(Price price, Price reference) {
		// When the detector is disabled, or a price is missing, zero or negative, nothing is
		// reported out of range.
		if (!enabled || price == null || reference == null || reference.compareTo(Price.ZERO) <= 0 || price.compareTo(Price.ZERO) <= 0) {
			return false;
		}
		// With ratio 2 and reference 100, prices above 200 or below 50 are out of range.
		return price.dividePrice(ratio).compareTo(reference) > 0 || reference.dividePrice(ratio).compareTo(price) > 0;
	}
}
