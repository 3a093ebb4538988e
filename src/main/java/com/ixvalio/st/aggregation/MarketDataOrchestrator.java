package com.ixvalio.st.aggregation;

import com.ixvalio.ibus.aggregation.AggregationController;
import com.ixvalio.ibus.aggregation.MarketDataDestinationProvider;
import com.ixvalio.ibus.aggregation.MarketDataWorkflowController;
import com.ixvalio.ibus.aggregation.MarketDataWorkflowException;
import com.ixvalio.ibus.aggregation.MarketDataWorkflowListener;
import com.ixvalio.messages.Message;
import com.ixvalio.messages.STMessageFactory;
import com.ixvalio.messages.fields.MDReqID;
import com.ixvalio.messages.fields.SecurityID;
import com.ixvalio.messages.fields.UserID;
import com.ixvalio.messages.structures.CancelMarketDataRequest;
import com.ixvalio.messages.structures.MarketDataReport;
import com.ixvalio.messages.structures.MarketDataRequest;
import com.ixvalio.messages.structures.MarketDataSnapshot;
import com.ixvalio.messages.structures.User;
import com.ixvalio.services.BaseInvokationService;
import com.ixvalio.st.common.data.utils.MDSThrottlingMultiSessionBlockingQueue;
import com.ixvalio.st.kernel.AbstractTransaction;
import com.ixvalio.util.STTPThreadFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes market data messages either to the next service or to a custom
 * MarketDataWorkflowListener, depending on the destination provider and on the TargetSubID.
 */
public class MarketDataOrchestrator implements BaseInvokationService, MarketDataWorkflowController {

	/**
	 * A MDSOutputThrottlingMultiSessionBlockingQueue is a queue processor for MDS messages coming from external market data distribution source
	 * (as opposed to the Aggregated MDS emited by the aggregation engine). These routed MDS are destined to be delivered to the "user customs"
	 * {@link MarketDataWorkflowListener}.
	 *
	 */
	private final class MDSOutputThrottlingMultiSessionBlockingQueue extends MDSThrottlingMultiSessionBlockingQueue<MDReqID>
	{
		protected MDSOutputThrottlingMultiSessionBlockingQueue(final String title, final String jmxRoot, final boolean enabled)
		{
			super(title, jmxRoot, enabled);
		}

		/**
		 * routed MDS stuffs are sent to user custom (aka {@link MarketDataWorkflowListener}) 
		 */
		@Override
		protected void process(MarketDataSnapshot mds, MDReqID mdReqID) {
			try {
				// Every Throwable is caught and logged so that a listener failure cannot kill a
				// notifier thread.
				marketDataOrchestrationListener.onRoutedMarketDataSnapshot(mds);
			} catch (Throwable e) {
				log.error("Error while processing MDS " + mds, e);
			}
		} //~ process(MarketDataSnapshot, MDReqID)
	} //~ MDSOutputThrottlingMultiSessionBlockingQueue
	
	static final Logger log  = LoggerFactory.getLogger(MarketDataOrchestrator.class);
	private final BaseInvokationService deleguate;
	private final MarketDataDestinationProvider marketDataDestinationProvider;
    final MarketDataWorkflowListener marketDataOrchestrationListener;
    private final BaseInvokationService sttpInvoker;
    private final AggregationController aggregationController;

	
	/**
	 * Messages sent to this ID go only to the workflow listener; messages sent to hybridUserID go
	 * to the listener and also to their original destination.
	 */
	public final static UserID workflowUserID = UserID.createUserID("-2");
	public final static UserID hybridUserID = UserID.createUserID("-3");
	public final static User workflowUser = STMessageFactory.newUser(workflowUserID,"Market Data Workflow");
	
	private final int marketListenerNotifierThreadCount = Runtime.getRuntime().availableProcessors();
	
	private final MarketDataSubscriptionMgr subscriptionMgr =  new MarketDataSubscriptionMgr();
	private final Map<MDReqID, MarketDataRequest> originMdrs = new  ConcurrentHashMap<MDReqID, MarketDataRequest>();

    /** Output queue for routed MDS to the user custom 
     * {@link MarketDataWorkflowListener} */
	protected final MDSOutputThrottlingMultiSessionBlockingQueue mdsQueue;
	private final ThreadPoolExecutor mdsQueueExecutor;
	private boolean throttlingEnabled = true;

	/**
	 * 
	 * Default constructor
	 * 
	 * @param deleguate
	 *            Next service to invoke
	 * @param marketDataDestinationProvider
	 *            The implementation of {@link MarketDataDestinationProvider} to
	 *            allow the routing destination to be provided
	 * @param marketDataOrchestrationListener
	 *            The collection of listeners for the various entry points of
	 *            this service, see {@link MarketDataWorkflowListener}
	 * @param sttpInvoker
	 *            The head of the invocation service stack to destinate to the
	 *            routed message
	 */
	public MarketDataOrchestrator(final BaseInvokationService deleguate,
			final MarketDataDestinationProvider marketDataDestinationProvider,
			final MarketDataWorkflowListener marketDataOrchestrationListener,
			final BaseInvokationService sttpInvoker,
			final AggregationController aggregationController) {
		this.deleguate = deleguate;
		this.marketDataDestinationProvider = marketDataDestinationProvider;
		this.marketDataOrchestrationListener = marketDataOrchestrationListener;
		this.sttpInvoker = sttpInvoker;
		this.aggregationController = aggregationController;

		if(marketDataOrchestrationListener != null){
			mdsQueue = new MDSOutputThrottlingMultiSessionBlockingQueue("MarketDataWorkflow notifier", null, true);
			// The pool has a fixed size of one thread per available processor and no idle timeout.
			// It takes its work from the throttling queue, so routed snapshots are sent to the
			// listener from these threads.
			mdsQueueExecutor = new ThreadPoolExecutor( marketListenerNotifierThreadCount, 
					marketListenerNotifierThreadCount, 0L, TimeUnit.MILLISECONDS, 
					mdsQueue, new STTPThreadFactory("MarketDataworkfloListenerNotifier"));
			// Threads are started up front because work reaches the pool through mdsQueue rather
			// than through submitted tasks.
			mdsQueueExecutor.prestartAllCoreThreads();
		}

		else{//< use case when no custom MarketDataWorkflowListener is provided
			//< thus, market data stuffs are just routed
			mdsQueue = null;
			mdsQueueExecutor = null;
		}
	}
    	
	public void sendMessage(Message message) {
		
		// Without a listener, every message, market data included, goes to the next service
		// unchanged.
		if (marketDataOrchestrationListener == null){
			deleguate.sendMessage(message);
			return;
		}
		
		switch (message.getCodecType()) {
		// Codec types 57 to 60 are request, cancel, snapshot and report; every other type falls
		// through to the next service.
		case 57:
			handleMdr((MarketDataRequest) message);
			break;
		case 58:
			handleCancelMdr((CancelMarketDataRequest)message);
			break;
		case 59:
			handleMds((MarketDataSnapshot) message);
			break;
		case 60:
			handleMarketDataReport((MarketDataReport) message);
			break;
		default:
			deleguate.sendMessage(message);
			break;
		}
	}

	private void handleMdr(MarketDataRequest mdr) {
		try {
			UserID destination = marketDataDestinationProvider.getDestination(mdr);
			UserID targetSubID = mdr.getMessageRouting().getTargetSubID();

			if (destination == null) {
				log.error("Destination can not be null, routing to inital destination " + targetSubID);
				deleguate.sendMessage(mdr);
			}
			else if (destination.equals(workflowUserID)) {//< redirect it to the user custom 
				//< market data orchestration listener
				Message filterOut = subscriptionMgr.filterOut(mdr);
				//< don't notify the customer (aka marketDataOrchestrationListener) if subscription already exists
				if (filterOut !=null){
					marketDataOrchestrationListener.onOriginMarketDataRequest(mdr);
					// The request is recorded only when filterOut returns non-null, so
					// getOriginMarketDataRequests lists each subscription once.
					originMdrs.put(mdr.getMDReqID(),mdr);
				}

			}
			else if (destination.equals(hybridUserID)) {//< redirect it to the user custom 
				//< market data orchestration listener
				//< and to the initial msg destinationID
				MarketDataRequest clonedMdr = mdr.clone();

				Message filterOut = subscriptionMgr.filterOut(mdr);
				//< don't notify the customer (aka marketDataOrchestrationListener) if subscription already exists
				if (filterOut !=null){
					marketDataOrchestrationListener.onOriginMarketDataRequest(mdr);
					originMdrs.put(mdr.getMDReqID(),mdr);
				}
				// resend mdr with initial destination
				deleguate.sendMessage(clonedMdr);
			}
			else{
				deleguate.sendMessage(mdr);
			}
		}
		catch (Exception e) {
			log.error("Failed to route " + mdr, e);
		}
	} //~ handleMdr(MarketDataRequest)

	private void handleCancelMdr(final CancelMarketDataRequest cmdr){
		try {
			UserID destination = marketDataDestinationProvider.getDestination(cmdr);
			UserID targetSubID = cmdr.getMessageRouting().getTargetSubID();

			if (destination == null) {
				log.error("Destination can not be null, routing to inital destination " + targetSubID);
				deleguate.sendMessage(cmdr);
			}
			else if (destination.equals(workflowUserID)) {//< redirect it to the user custom 
				//< market data orchestration listener
				Message filterOut = subscriptionMgr.filterOut(cmdr);
				//< don't notify the customer (aka marketDataOrchestrationListener) if it's an external cancel request
				if (filterOut !=null){
					marketDataOrchestrationListener.onOriginCancelMarketDataRequest(cmdr);
					// This removes the entry that handleMdr added under the same MDReqID.
					originMdrs.remove(cmdr.getMDReqID());
				}

			}
			else if (destination.equals(hybridUserID)) {//< redirect it to the user custom 
				//< market data orchestration listener
				//< and to the initial msg destinationID
				CancelMarketDataRequest clonedCmdr = cmdr.clone();

				Message filterOut = subscriptionMgr.filterOut(cmdr);
				//< don't notify the customer (aka marketDataOrchestrationListener) if subscription already exists
				if (filterOut !=null){
					marketDataOrchestrationListener.onOriginCancelMarketDataRequest(cmdr);
					originMdrs.remove(cmdr.getMDReqID());
				}
				// resend mdr with initial destination
				deleguate.sendMessage(clonedCmdr);
			}
			else{
				deleguate.sendMessage(cmdr);
			}
		}
		catch (Exception e) {
			log.error("Failed to route " + cmdr, e);
		}
	} //~ handleCancelMdr(CancelMarketDataRequest)

	private void handleMds(MarketDataSnapshot mds) {
		try {
			UserID targetSubID = mds.getMessageRouting().getTargetSubID();
			if (workflowUserID.equals(targetSubID)) {//< then routed MDS to be forwarded to the user custom 
				//< market data orchestration listener
				if (throttlingEnabled)
					mdsQueue.execute(mds.clone(), mds.getMDReqID(), null);
				else //< hopefully if no proper MDSThrottlingMultiSessionBlockingQueue supplied, 
					 //< "user custom" implementation assumes no race conditions when dealing simultaneously 
					 //< with 2 MDS related to the same instrument
					marketDataOrchestrationListener.onRoutedMarketDataSnapshot(mds);
			}
			else {//< destined to the para aggregator: forward it to MDM
				deleguate.sendMessage(mds);
			}
		}
		catch (Exception e) {
			log.error("Failed to route " + mds, e);
		}
	}

	private void handleMarketDataReport(MarketDataReport marketDataReport) {
		try {
			UserID targetSubID = marketDataReport.getMessageRouting().getTargetSubID();
			if (workflowUserID.equals(targetSubID)) {//< then routed MDR to be forwarded to the user custom 
				//< market data orchestration listener
				marketDataOrchestrationListener.onRoutedMarketDataReport(marketDataReport);
			}
			else {//< destined to the para aggregator: forward it to MDM
				deleguate.sendMessage(marketDataReport);
			}
		}
		catch (Exception e) {
			log.error("Failed to route " + marketDataReport, e);
		}
	}

	public void sendRoutedMarketDataRequest(MarketDataRequest marketDataRequest)
			throws MarketDataWorkflowException {
		// Setting the SenderSubID to workflowUserID marks the request as routed;
		// getRoutedMarketDataRequests selects requests by this value.
		marketDataRequest.getMessageRouting().setSenderSubID(workflowUserID);
		sttpInvoker.sendMessage(marketDataRequest);
	}

	public void sendRoutedCancelMarketDataRequest(
			CancelMarketDataRequest cancelMarketDataRequest)
			throws MarketDataWorkflowException {
		cancelMarketDataRequest.getMessageRouting().setSenderSubID(workflowUserID);
		sttpInvoker.sendMessage(cancelMarketDataRequest);
	}

	public void sendMarketDataSnapshotToOrigin(
			MarketDataSnapshot marketDataSnapshot)
			throws MarketDataWorkflowException {
		// A snapshot without a SenderSubID is rejected before it is sent.
		if (marketDataSnapshot.getMessageRouting().getSenderSubID() == null)
			throw new MarketDataWorkflowException("SenderSubID can not be null for a MDS " + marketDataSnapshot);
		else
			sttpInvoker.sendMessage(marketDataSnapshot);
	}

	public Collection<MarketDataRequest> getRoutedMarketDataRequests() {
		Collection<MarketDataRequest> allMarketDataRequests = aggregationController
				.getAllMarketDataRequests();

		List<MarketDataRequest> res = new ArrayList<MarketDataRequest>();

		for (MarketDataRequest mdr : allMarketDataRequests) {
			// Only requests whose SenderSubID equals workflowUserID are kept; the result is a new
			// list.
			if (workflowUserID.equals(mdr.getMessageRouting().getSenderSubID())) {
				res.add(mdr);
			}
		}

		return ((res));
	}

	public Collection<MarketDataRequest> getOriginMarketDataRequests() {
		// This returns a view of the live map, not a copy, so it changes as requests arrive and
		// are cancelled.
		return ((originMdrs.values()));
	}

	public void acquireLock(SecurityID secID) {
		// This needs a current transaction on the calling thread; it acts on that transaction.
		AbstractTransaction.getCurrent().acquireInstrument(secID);
	}

	public void releaseLock(SecurityID secID) {
		AbstractTransaction.getCurrent().releaseInstrument(secID);
	}

	public UserID getWorkflowUserID() {
		return workflowUserID;
	}

	/**
	 * Set throttling. When enabled, routed MDS are queued and delivered to the
	 * {@link MarketDataWorkflowListener} by the notifier thread pool; otherwise
	 * the listener is called directly in the caller's thread.
	 * @param throttlingEnabled true by default.
	 */
	public void setThrottlingEnabled(boolean throttlingEnabled) {
		// This is a plain field with no synchronization, so other threads may not see the change
		// straight away.
		this.throttlingEnabled = throttlingEnabled;
	}
	

} //~ MarketDataOrchestrator
