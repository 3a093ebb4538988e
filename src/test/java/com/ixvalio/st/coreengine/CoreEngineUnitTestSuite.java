/*
 * Gathers seven test classes from the commands and aggregation packages into one JUnit 4 suite,
 * run through the Suite runner.
 */
package com.ixvalio.st.coreengine;

import com.ixvalio.st.aggregation.DefaultDistributorEngineTest;
import com.ixvalio.st.aggregation.MarketDataOrchestratorTest;
import com.ixvalio.st.aggregation.SimpleAggregationEngineTest;
import com.ixvalio.st.aggregation.SimpleDistributionEngineTest;
import com.ixvalio.st.aggregation.ThrottledIncrementalMarketDataSnapshotTest;
import com.ixvalio.st.commands.CommandTest;
import com.ixvalio.st.commands.RPCRequestCommandTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * This is a suite test class for the core engine unit tests.
 *
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({  
    // The Suite runner runs these classes in the order listed; Java allows the comma after the
    // last entry.
    CommandTest.class,
    DefaultDistributorEngineTest.class,
    SimpleAggregationEngineTest.class,
    SimpleDistributionEngineTest.class,
    MarketDataOrchestratorTest.class,
    ThrottledIncrementalMarketDataSnapshotTest.class,
    RPCRequestCommandTest.class,    
})
public class CoreEngineUnitTestSuite
{
}
