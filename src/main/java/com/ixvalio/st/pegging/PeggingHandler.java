/*
 * Sits between pegging callers, a price provider and two groups of listeners. Price requests go to
 * the provider given at construction. Key events go through the listener object that an event
 * support returns: one support holds controller listeners and the other holds pegging listeners.
 * Provider calls and new-key notifications are timed by latency monitors shared by every instance.
 */
package com.ixvalio.st.pegging;

import com.ixvalio.ibus.pegging.PeggingController;
import com.ixvalio.ibus.pegging.PeggingListener;
import com.ixvalio.ibus.pegging.PeggingProvider;
import com.ixvalio.messages.fields.PeggingKey;
import com.ixvalio.messages.fields.Price;
import com.ixvalio.messages.structures.Order;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.util.EventSupport;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeggingHandler implements PeggingController {

	private final static Logger log = LoggerFactory.getLogger("PeggingHandler");
	private final PeggingProvider peggingProvider;
	
	private final EventSupport<PeggingControllerListener> peggingControllerEventSupport = new EventSupport<PeggingControllerListener>(
			PeggingControllerListener.class, false);

	private final EventSupport<PeggingListener> peggingListenerEventSupport = new EventSupport<PeggingListener>(
			PeggingListener.class, false);
	
	// monitoring
	private static final LatencyMonitor peggingOnNewKeyLatencyMonitor = Monitor.getLatencyMonitor("PeggingListener_onNewKeyProcessingLatency");
	/**
	 * Static, so timings from all handlers accumulate in the same two monitors.
	 */
	private static final LatencyMonitor peggingPriceLatencyMonitor = Monitor.getLatencyMonitor("PeggingProvider_getPriceProcessingLatency");
	
	public PeggingHandler(PeggingProvider aPeggingProvider) {
		this.peggingProvider = aPeggingProvider;
	}
	
	public void notifyPeggingKeyChange(PeggingKey peggingKey) {
		getPeggingControllerListener().onPeggingKeyChange(peggingKey);
	}
	
	public void addPeggingControllerListener(PeggingControllerListener listener) {
		peggingControllerEventSupport.addListener(listener);
	}
	
	public void removePeggingControllerListener(PeggingControllerListener listener) {
		peggingControllerEventSupport.removeListener(listener);
	}
	
	public PeggingControllerListener getPeggingControllerListener() {
		return peggingControllerEventSupport.getListenerMulticaster();
	}
	

	public Price getPrice(Order order) {
		peggingPriceLatencyMonitor.start();
		try {
			return peggingProvider.getPrice(order);
		} finally {
			peggingPriceLatencyMonitor.stop();
		}
	}

	/**
	 * Adds each listener in list order to those already registered; nothing is cleared first.
	 */
	public void setPeggingListeners(List<PeggingListener> listeners) {
		for(PeggingListener element: listeners){
			peggingListenerEventSupport.addListener(element);
		}
	}

	public void notifyNewKey(PeggingKey peggingKey) {
		// Fetched before the monitor starts, so the lookup is not part of the measured latency.
		PeggingListener peggingListener = getPeggingListener();
		peggingOnNewKeyLatencyMonitor.start();
		try {
			peggingListener.onNewKey(peggingKey);
		} catch(Throwable e){
			log.error("", e);
		} finally {
			peggingOnNewKeyLatencyMonitor.stop();
		}
	}
	
	public PeggingListener getPeggingListener() {
		return peggingListenerEventSupport.getListenerMulticaster();
	}
}
