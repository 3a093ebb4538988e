/*
 * Extends the core object factory so that instrument statistics are created as the crosser's
 * InstrumentStatsImpl.
 */
package com.ixvalio.crosser;

import com.ixvalio.crosser.instruments.InstrumentStatsImpl;
import com.ixvalio.messages.structures.InstrumentStats;
import com.ixvalio.st.kernel.CoreObjectFactory;

/**
 * Default Object Factory
 */
public class SCrosserObjectFactory extends CoreObjectFactory {

	public InstrumentStats newInstrumentStats() {
		return new InstrumentStatsImpl();
	}
	
}
