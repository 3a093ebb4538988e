package com.ixvalio.st.kernel;

import com.ixvalio.ibus.aggregation.MarketDataEntryImpl;
import com.ixvalio.messages.codecs.ObjectFactorySTImplementation;
import com.ixvalio.messages.structures.MarketDataEntry;

/**
 * This class represent an object allocator for the Core
 */
public class CoreObjectFactory extends ObjectFactorySTImplementation
{

    public MarketDataEntry newMarketDataEntry()
    {
        // Overrides the default allocation so market data entries use the aggregation
        // implementation.
        return  new MarketDataEntryImpl();
    }

}
