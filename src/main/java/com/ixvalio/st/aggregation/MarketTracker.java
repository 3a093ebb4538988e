/*
 * Forwards market data snapshots to registered listeners through a static event multicaster. Each
 * dispatch hands listeners a clone of the snapshot and times only the listener call with a latency
 * monitor. Any failure is logged and swallowed.
 */
package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.feed.MarketListener;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.util.EventSupport;
import com.ixvalio.util.NonBlockingEventSupport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MarketTracker {

  private static boolean isActive = false;  
  private static final Logger log = LoggerFactory.getLogger("MarketTracker");
  private static EventSupport<MarketListener> marketTrackerEventSupport =  
    new NonBlockingEventSupport<MarketListener>(MarketListener.class, false);
  private static final LatencyMonitor mdSnapshotLatencyMonitor = Monitor.getLatencyMonitor("MarketListener_onMarketDataSnapshotProcessingLatency");
  
  /**
   * Listeners are added to those already registered, never replaced. isActive reflects only
   * whether this latest list was non-empty.
   */
  public static void setMarketListeners(List<MarketListener> listeners) {  
    for (MarketListener li : listeners) marketTrackerEventSupport.addListener(li);
    isActive = !listeners.isEmpty();
  }
  
  private static MarketListener getMarketListener() {
    return marketTrackerEventSupport.getListenerMulticaster();  
  }
  
  public static MarketDataSnapshot cloneMDS(MarketDataSnapshot mds) {
    return mds.clone();
  }
  
  public static void trackMarketDataSnapshot(MarketDataSnapshot marketDataSnapshot) {
    try {
      MarketListener marketListener = getMarketListener();
      // Listeners get the object returned by clone, not the caller's instance. Cloning happens
      // before the timer starts, so it is not counted in the latency.
      MarketDataSnapshot cloneMDS = cloneMDS(marketDataSnapshot);
      mdSnapshotLatencyMonitor.start();
      try {
        marketListener.onMarketDataSnapshot(cloneMDS);          
      }
      finally {
        mdSnapshotLatencyMonitor.stop();
      }
    } catch (Throwable e) {
      log.error("", e);
    }
  }
  
  public static boolean isActive() {
    return isActive;
  }
}
