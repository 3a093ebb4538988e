package com.ixvalio.st.order;

import com.ixvalio.ibus.InitializingEngine;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A startup listener which is able to dump in logs all live orders present in the Order Book
 */
public class DumpLiveOrders implements InitializingEngine {

	private static final Logger log = LoggerFactory.getLogger(DumpLiveOrders.class);
	
	/**
	 * Asks the OrderBook MBean on the platform server to dump orders once the engine is up;
	 * failures are logged only at debug level and never stop startup.
	 */
	@Override
	public void afterEngineStarted() {
		log.info("+++ Dumping live orders");
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			mbs.invoke(new ObjectName("com.ixvalio.sttp:type=OrderBook"), "dumpLiveOrders", null, null);
		} catch (Exception exc) {
			if (log.isDebugEnabled())
				log.debug("An exception occurs when trying to dump live orders", exc);
		}
	}
}
