/*
 * Tracks whether this node is active and synchronized, and notifies registered listeners when
 * either flag changes or when replicated transaction data arrives. The starting state comes from
 * the backup setting. After that, fireActivation and notifyEndOfSynchronization each set one flag
 * to true once and report the new status through the current transaction; no shown code sets
 * either flag back to false. Replicated data is passed to every transaction data listener in
 * registration order, optionally flushed to backup storage, and counted and timed.
 */
package com.ixvalio.st.replication;

import com.ixvalio.ibus.replication.ActivationListener;
import com.ixvalio.ibus.replication.NodeController;
import com.ixvalio.ibus.replication.ReplicationController;
import com.ixvalio.ibus.replication.SynchronizationListener;
import com.ixvalio.ibus.replication.TransactionDataListener;
import com.ixvalio.ibus.store.TransactionData;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.NodeStatus;
import com.ixvalio.messages.structures.NodeStatusReport;
import com.ixvalio.monitoring.DataMonitor;
import com.ixvalio.monitoring.LatencyMonitor;
import com.ixvalio.monitoring.Monitor;
import com.ixvalio.st.config.engine.Backup;
import com.ixvalio.st.config.engine.EngineConfiguration;
import com.ixvalio.st.kernel.AbstractTransaction;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replication handler
 */
public class ReplicationHandler implements ReplicationController, NodeController {

	private final static Logger log = LoggerFactory.getLogger("ReplicationHandler");

	private final List<TransactionDataListener> transactionDataListeners = new ArrayList<TransactionDataListener>();

	private final List<ActivationListener> activationListeners = new ArrayList<ActivationListener>();

	private final List<SynchronizationListener> synchronizationListeners = new ArrayList<SynchronizationListener>();

	private final String nodeName;

	private boolean isSynchronized;
	private boolean isActive;
	/**
	 * True only when the backup setting is AUTO; fixed at construction.
	 */
	private final boolean isAutoDetectActive;

	private final EngineConfiguration engineConfiguration;

	// monitoring
	private final static LatencyMonitor replicationLatencyMonitor = Monitor.getLatencyMonitor("ReplicationProcessingLatency");
	private final static DataMonitor dataMonitor = Monitor.getDataMonitor("IncomingReplicatedTransactionNumber");

	public ReplicationHandler(EngineConfiguration engineConfiguration, String nodeName) {
		this.engineConfiguration = engineConfiguration;
		this.nodeName = nodeName;
		final Backup backup = engineConfiguration.isBackup();
		isAutoDetectActive = backup == Backup.AUTO;
		// Backup FALSE makes the node active and synchronized from the start; AUTO or any other
		// value leaves both false. For example, AUTO gives isActive false, isSynchronized false
		// and isAutoDetectActive true.
		isSynchronized = isActive = backup == Backup.FALSE;
		traceActiveness();
		
	}

	private void traceActiveness() {
		// An active node logs ACTIVE even when auto-detect is also set.
		log.info("NODE IS " + (isActive ? "ACTIVE" : isAutoDetectActive ? "AUTO-DETECT ACTIVE" : "NOT ACTIVE"));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[nodeName=" + nodeName + ", isActive=" + isActive + ", isAutoDetectActive=" + isAutoDetectActive +
				", isSynchronized=" + isSynchronized + "]";
	}

	public void addSynchronizationListener(SynchronizationListener listener) {
		synchronizationListeners.add(listener);
	}

	public void removeSynchronizationListener(SynchronizationListener listener) {
		synchronizationListeners.remove(listener);
	}

	public void addActivationListener(ActivationListener listener) {
		activationListeners.add(listener);
	}

	public void removeActivationListener(ActivationListener listener) {
		activationListeners.remove(listener);
	}	

	public void addTransactionDataListener(TransactionDataListener listener) {
		transactionDataListeners.add(listener);
		
	}

	public void removeTransactionDataListener(TransactionDataListener listener) {
		transactionDataListeners.remove(listener);
	}

	public void fireActivation() {
		if (isActive) {
			log.warn("Node is already ACTIVE");
			return;
		}

		// Set before any listener runs, so listeners already see isActive() as true; any later
		// call only warns.
		isActive = true;
		traceActiveness();
		
		// A failure in one listener is logged so the remaining listeners are still called.
		for (ActivationListener activationListener : activationListeners) {
			try {

				activationListener.onActivation();
			} catch (Throwable e) {
				log.warn("Failed calling onActivation on ActivationListener: " + activationListener, e);
			}
		}

		// report SERVER_IS_ACTIVE status
		NodeStatusReport isActiveStatusMsg = STMessageFactory.newNodeStatusReport(nodeName, NodeStatus.SERVER_IS_ACTIVE());
		isActiveStatusMsg.setSynchronizedNode(isSynchronized());

		// The status report is sent only after every onActivation call, and onAfterActivation runs
		// only after it has been sent.
		AbstractTransaction.getCurrent().sendMessage(isActiveStatusMsg);

		for (ActivationListener activationListener : activationListeners) {
			try {
				activationListener.onAfterActivation();
			} catch (Throwable e) {
				log.warn("Failed calling onAfterActivation on ActivationListener: " + activationListener, e);
			}
		}
	}

	private void fireOnSynchronizationEnd() {
		for (SynchronizationListener listener : synchronizationListeners) {
			try {
				listener.onSynchronization();
			} catch (Throwable e) {
				log.error("", e);
			}
		}
	}

	public void replicateTransactionData(TransactionData transactionData) {
		
		// Having no listeners only produces a warning; the data is still timed, counted and
		// possibly flushed.
		if (transactionDataListeners.size() == 0) {
			log.warn("Received replicated transaction data, but no listeners for " + transactionData);
		}
		
		replicationLatencyMonitor.start();
		try {
			for (TransactionDataListener transactionDataListener : transactionDataListeners) {
				// Listener exceptions are not caught here, so one failure skips the later
				// listeners and the storage flush, though the finally block still counts and times
				// the call.
				transactionDataListener.onTransactionData(transactionData);
			}
			
			if (engineConfiguration.isBackupStorageEnabled()) {
				try {
					// Storage failures are logged and swallowed, so they do not propagate to the
					// caller.
					AbstractTransaction.getCurrent().getTransactedOperationsStacker().flush(transactionData);
				} catch (Throwable e) {
					log.error("Failure while storing replicated orders on passive node", e);
				}
			}
		} finally {
			// Counts one per call, including calls that threw.
			dataMonitor.increment(1L);
			replicationLatencyMonitor.stop();
		}

	}

	
	public void notifyEndOfSynchronization() {
		if (isSynchronized) {
			log.warn("Node is already SYNCHRONIZED");
			return;
		}

		// Set before the listeners run, so the report below always carries a synchronized flag of
		// true.
		isSynchronized = true;
		fireOnSynchronizationEnd();

		// report SERVER_IS_SYNCHRONIZED status
		NodeStatusReport isActiveStatusMsg = STMessageFactory.newNodeStatusReport(nodeName, NodeStatus.SERVER_IS_SYNCHRONIZED());
		isActiveStatusMsg.setSynchronizedNode(isSynchronized());

		AbstractTransaction.getCurrent().sendMessage(isActiveStatusMsg);
		log.info("This node is SYNCHRONIZED");
	}

	@Override
	public boolean isSynchronized() {
		return isSynchronized;
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	public boolean isAutoDetectActive() {
		return isAutoDetectActive;
	}

	public String getName() {
		return nodeName;
	}
	
	public EngineConfiguration getEngineConfiguration(){
		return this.engineConfiguration;
	}
	
	public boolean isGuaranteedDeliveryEnabled() {
		return engineConfiguration.isGuaranteedDeliveryEnabled();
	}
	
	public boolean isBackupStorageEnabled() { 
		return engineConfiguration.isBackupStorageEnabled();
	}

}
