/*
 * Runs the shared aggregation engine tests against a SimpleAggregationEngine whose out-of-range
 * detector is set explicitly.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.AggregationEngine;
import com.ixvalio.ibus.aggregation.OutOfRangeDetectorImpl;
import com.ixvalio.ibus.aggregation.SimpleAggregationFactory;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.st.common.data.ScaledDecimal;
import com.ixvalio.st.kernel.CoreObjectFactory;

public class SimpleAggregationEngineTest extends AbstractAggregationEngineTest {
	static {
		// Sets the message object factory once, when the class loads, before any test builds
		// messages.
		STMessageFactory.setObjectFactory(new CoreObjectFactory());
	}

	@Override
	protected AggregationEngine createAggregationEngine() {
		// The engine's aggregation factory is cast to SimpleAggregationFactory so that it can be
		// given an OutOfRangeDetectorImpl built with true and ScaledDecimal.THREE.
		SimpleAggregationEngine simpleAggregationEngine = new SimpleAggregationEngine();
		((SimpleAggregationFactory)simpleAggregationEngine.aggregationFactory).setOutOfRangeDetector(new OutOfRangeDetectorImpl(true, ScaledDecimal.THREE));
		return simpleAggregationEngine;
	}
}
